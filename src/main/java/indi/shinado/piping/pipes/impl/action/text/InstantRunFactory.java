package indi.shinado.piping.pipes.impl.action.text;

import com.activeandroid.query.Select;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class InstantRunFactory {
    private static final String[][] BUILT_IN = {
            {"Google", "https://www.google.com/search?q="},
            {"YouTube", "https://www.youtube.com/results?search_query="},
            {"Wikipedia", "https://en.wikipedia.org/w/index.php?search="},
    };

    /** The saved instant runs in the user's order; the built-in websites while none is saved. */
    public static List<InstantEntity> getInstantRun() {
        List<InstantEntity> saved = new Select().from(InstantEntity.class).orderBy("idx ASC").execute();
        if (!saved.isEmpty()) return saved;
        List<InstantEntity> list = new ArrayList<>();
        for (String[] site : BUILT_IN) {
            list.add(new InstantEntity(websiteScript(site[1]), site[0], "website"));
        }
        return list;
    }

    private static String websiteScript(String url) {
        try {
            return "pipe://id=4/exe=" + URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

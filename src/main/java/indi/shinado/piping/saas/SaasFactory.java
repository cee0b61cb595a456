/*
 * Creates Query objects by table name; getThemes queries the "Themes" table.
 */
package indi.shinado.piping.saas;

import android.content.Context;

public class SaasFactory {

    public static Query getThemes(Context context) {
        return getQuery(context, "Themes");
    }

    public static Query getQuery(Context context, String table) {
        return new Query(table);
    }
}

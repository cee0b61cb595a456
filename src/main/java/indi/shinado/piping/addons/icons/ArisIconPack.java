/*
 * Lets an icon pack made from one of this app's drawables present the same package-and-title
 * identity as other IIconPack implementations.
 */
package indi.shinado.piping.addons.icons;

import android.content.Context;

/** A built-in icon pack made of one drawable of this app; its name is "<package>:<drawable id>". */
public class ArisIconPack implements IIconPack {
    private final String packageName;
    private final String title;

    public ArisIconPack(Context context, int iconRes, String title) {
        // E.g. package a.b with iconRes 7 gives "a.b:7", so each drawable gets its own name.
        this.packageName = context.getPackageName() + ":" + iconRes;
        this.title = title;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public String getTitle() {
        return title;
    }
}

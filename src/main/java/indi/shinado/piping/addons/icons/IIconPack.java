/*
 * Names an icon pack by a package identifier and a display title.
 */
package indi.shinado.piping.addons.icons;

public interface IIconPack {
    String getPackageName();

    String getTitle();
}

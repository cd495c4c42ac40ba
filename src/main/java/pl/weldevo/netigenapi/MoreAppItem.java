package pl.weldevo.netigenapi;

import android.graphics.Bitmap;

/**
 * An app shown on the more-apps page. The bundled ones are read from moreapps.json, whose icon
 * names a file beside it; the fetched ones get their downloaded icon.
 */
public class MoreAppItem {
    public String packageName;
    public String name;
    public String icon;
    private transient Bitmap iconBitmap;

    public MoreAppItem(AppInfo appInfo) {
        packageName = appInfo.packageName;
        name = appInfo.name;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }
}

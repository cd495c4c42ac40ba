/*
 * Stores ad pictures and icons as PNG files in one folder, telling them apart by an ad_ or icon_
 * prefix before the package name. A read returns null when no file of that name exists. A save
 * creates the folder first, and logs a failed write instead of throwing.
 */
package pl.weldevo.netigenapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the ad and icon bitmaps as PNG files in the app's files folder, named by package, so a
 * later start shows them without downloading.
 */
class BitmapFileManager {
    private final File folder;

    BitmapFileManager(Context context) {
        // This is only a path; the folder is made on the first save, not here.
        folder = new File(context.getFilesDir(), "weldevo");
    }

    Bitmap tryLoadAdBitmap(String packageName) {
        return load("ad_" + packageName);
    }

    Bitmap tryLoadIconBitmap(String packageName) {
        return load("icon_" + packageName);
    }

    void saveAdBitmap(Bitmap bitmap, String packageName) {
        save(bitmap, "ad_" + packageName);
    }

    void saveIconBitmap(Bitmap bitmap, String packageName) {
        save(bitmap, "icon_" + packageName);
    }

    private Bitmap load(String name) {
        File file = new File(folder, name + ".png");
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    private void save(Bitmap bitmap, String name) {
        folder.mkdirs();
        // Quality 100 is ignored for PNG, which is lossless, so a saved bitmap reads back with the
        // same size, e.g. 40 by 30.
        try (FileOutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            AnalyticsManager.logError(this, e.getMessage());
        }
    }
}

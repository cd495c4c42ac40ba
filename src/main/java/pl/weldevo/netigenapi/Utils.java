/*
 * showDialog builds an AlertDialog from the app's own resources and shows it. Any dialog number
 * other than 0 or 1 returns without showing anything. openMarketLink serves the rating dialog here
 * and the more-apps list of the pager.
 */
package pl.weldevo.netigenapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

/**
 * Dialogs and store links shared by the apps. Dialog 0 is About, 1 asks the user to rate the app.
 */
public class Utils {

    public static void showDialog(int dialog, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        switch (dialog) {
            case 0:
                // Stays empty when the package manager cannot find the app's own package, so the
                // About text then shows no version.
                String version = "";
                try {
                    version = activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException ignore) {
                }
                // The title is the app's label as the package manager loads it, not a fixed
                // string.
                builder.setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                        .setMessage(activity.getString(R.string.about_version, version))
                        .setPositiveButton(R.string.ok, null);
                break;
            case 1:
                builder.setTitle(R.string.rate_us_title)
                        .setMessage(R.string.rate_us_message)
                        .setPositiveButton(R.string.rate_us_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Rating opens the store page of this very app, found by its own
                                // package name.
                                openMarketLink(activity, activity.getPackageName());
                            }
                        })
                        .setNegativeButton(R.string.cancel, null);
                break;
            default:
                return;
        }
        builder.create().show();
    }

    /**
     * Opens the store page of the package, or the same page on the web when no store app is there.
     */
    public static void openMarketLink(Activity activity, String packageName) {
        // The market scheme resolves only when a store app is installed. Without one,
        // startActivity throws ActivityNotFoundException and the https address of the same page is
        // opened instead.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}

/*
 * Fixed numbers shared across the app: dialog indexes into the disabled-dialogs array, and that
 * array's length.
 */
package pl.weldevo.newsoundmeter;

class Const {
    public static final int ABOUT_DIALOG = 0;
    public static final int RATE_US_DIALOG = 1;
    public static final int CALIBRATE_DIALOG = 2;
    public static final int HELP_DIALOG = 3;
    public static final int ROCKET_DIALOG = 6;
    public static final int DIALOGS_COUNTER = 4;
    public static final boolean isSamsung = false;
}

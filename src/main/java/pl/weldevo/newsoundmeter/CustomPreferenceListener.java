/*
 * Callback by preference key for changes and clicks on the settings screen.
 */
package pl.weldevo.newsoundmeter;

interface CustomPreferenceListener {
    void onPreferenceChange(String key);

    boolean onPreferenceClick(String key);
}

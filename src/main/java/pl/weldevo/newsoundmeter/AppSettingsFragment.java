/*
 * Shows the settings screen from an XML resource and turns edits into stored settings. Each
 * changed value arrives as a string, is parsed according to its key and saved through the shared
 * settings object. The key is then passed on to an optional listener, while clicks go to that
 * listener alone.
 */
package pl.weldevo.newsoundmeter;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;

public class AppSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    /**
     * Optional; it is set through the setter, and every use checks it for null first.
     */
    private CustomPreferenceListener customPreferenceListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.user_settings_soundmeter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.BLACK);

        // Only the screen's direct children get the two listeners, so a preference nested inside a
        // group would get neither.
        PreferenceScreen preferenceScreen = getPreferenceScreen();

        for(int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
            preferenceScreen.getPreference(i).setOnPreferenceChangeListener(this);
            preferenceScreen.getPreference(i).setOnPreferenceClickListener(this);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (preference.getKey()) {
            case "chart_refresh_rate" : {
                try {
                    // The string is an index into the refresh rate constants in declaration order,
                    // e.g. "1" picks the second one; text that is not a number is ignored, yet the
                    // change is still accepted.
                    int value = Integer.parseInt((String) newValue);
                    AppSettings.getInstance().setGraphRefreshRate(GraphViewManager.GraphRefreshRate.values()[value]);
                } catch (NumberFormatException ignore) {
                }
                break;
            }
            case "chart_max_points" : {
                try {
                    // Text that is not a number is refused, and the old value is kept.
                    int value = Integer.parseInt((String) newValue);
                    AppSettings.getInstance().setGraphMaxPoints(value);
                } catch (NumberFormatException ignore) {
                    return false;
                }
                break;
            }
            case "filters" : {
                try {
                    int value = Integer.parseInt((String) newValue);
                    // Any number other than zero turns the A filter on, e.g. "2" turns it on and
                    // "0" turns it off.
                    if(value == 0) {
                        AppSettings.getInstance().setAFilter(false);
                    } else {
                        AppSettings.getInstance().setAFilter(true);
                    }
                } catch (NumberFormatException ignore) {
                }
                break;
            }
        }

        // The listener is told about every key, even when parsing failed and nothing was stored,
        // except for chart points that were refused above.
        if(customPreferenceListener != null) {
            customPreferenceListener.onPreferenceChange(preference.getKey());
        }

        // Returning true lets the preference keep the new value.
        return true;
    }

    public void setCustomPreferenceListener(CustomPreferenceListener customPreferenceListener) {
        this.customPreferenceListener = customPreferenceListener;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // With no listener, or one that declines the key, false lets the preference do its default
        // click handling.
        return customPreferenceListener != null && customPreferenceListener.onPreferenceClick(preference.getKey());
    }
}

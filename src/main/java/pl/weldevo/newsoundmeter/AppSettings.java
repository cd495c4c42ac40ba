/*
 * Keeps the meter's user settings in one shared object. The object is read from Paper storage
 * under a fixed key the first time it is asked for, and written back whole after every setter.
 * Getters only read the cached data, so callers see a change at once without reloading.
 */
package pl.weldevo.newsoundmeter;

import io.paperdb.Paper;

public class AppSettings {
    private static final String SETTINGS_KEY = "settingsSoundMeter";

    private AppSettingsData appSettingsData;

    private static AppSettings instance;

    /**
     * Created lazily, and load runs right after construction, so every later caller shares the
     * same loaded data.
     */
    public static AppSettings getInstance(){
        if(instance == null) {
            instance = new AppSettings();
            instance.load();
        }
        return instance;
    }

    private void load(){
        // Paper returns the given default object when nothing has been stored yet, so a first run
        // starts with the data class's field defaults.
        appSettingsData = Paper.book().read(SETTINGS_KEY, new AppSettingsData());
    }

    private void save(){
        Paper.book().write(SETTINGS_KEY, appSettingsData);
    }

    public int getGraphMaxPoints() {
        return appSettingsData.maxPointsChart;
    }

    public void setGraphMaxPoints(int graphMaxPoints) {
        this.appSettingsData.maxPointsChart = graphMaxPoints;
        save();
    }

    public long getGraphRefreshRateValue() {
        return appSettingsData.graphRefreshRate.refreshRateValue;
    }

    public void setGraphRefreshRate(GraphViewManager.GraphRefreshRate graphRefreshRate) {
        this.appSettingsData.graphRefreshRate = graphRefreshRate;
        save();
    }

    public GraphViewManager.GraphMode getGraphMode() {
        return appSettingsData.graphMode;
    }

    public boolean isDialogEnabled(int dialogNo) {
        // An index past the array end counts as enabled, e.g. dialog 6 with a four-slot array
        // gives true; otherwise a stored true disables that dialog.
        return appSettingsData.disableDialogs.length <= dialogNo || !appSettingsData.disableDialogs[dialogNo];
    }

    public void setCalibrationArg(int calibrationArg) {
        appSettingsData.calibrationArg = calibrationArg;
        save();
    }

    public int getCalibrationArg() {
        return appSettingsData.calibrationArg;
    }

    public boolean getServiceActive()
    {
        return appSettingsData.serviceActive;
    }

    public void setServiceActive(boolean service)
    {
        appSettingsData.serviceActive = service;
        save();
    }

    public void setAFilter(boolean value)
    {
        appSettingsData.AFilter = value;
        save();
    }

    public boolean getAFilter()
    {
        return appSettingsData.AFilter;
    }
}

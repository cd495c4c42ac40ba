/*
 * Plain holder of every stored setting, whose field initializers are the defaults used when
 * storage has no entry; other classes read and write its fields directly.
 */
package pl.weldevo.newsoundmeter;

class AppSettingsData {
    public GraphViewManager.GraphRefreshRate graphRefreshRate = GraphViewManager.GraphRefreshRate.NORMAL;
    public GraphViewManager.GraphMode graphMode = GraphViewManager.GraphMode.MAGNETIC_FIELD_VALUE;
    public int maxPointsChart = 33;
    public final boolean[] disableDialogs = new boolean[Const.DIALOGS_COUNTER];
    public int calibrationArg = 0;
    public boolean serviceActive = false;
    public boolean AFilter = false;
}

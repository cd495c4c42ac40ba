package pl.weldevo.netigenapi;

/**
 * Told whether the full-screen ad was shown and closed, or was not loaded and so not shown.
 */
public interface OnAddClosedCallback {
    void addClosed();

    void notLoaded();
}

package pl.weldevo.netigenapi;

/**
 * Told by the app's loader how its loading goes.
 */
public interface LoadProgressListener {
    void onLoadProgress(String loadingText);

    void onFinishLoading();
}

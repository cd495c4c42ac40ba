/*
 * Connects the main activity to the meter display. It builds the surface and graph managers,
 * passes each sound level reading to both, reacts to chart setting changes and handles clicks on
 * the contact, info and more-apps entries. initSurfaceView must run before any reading, setting
 * change or onDestroy arrives, since those use the managers it creates.
 */
package pl.weldevo.newsoundmeter;

import android.content.Intent;
import android.view.SurfaceView;

public class DetectorManager implements DetectorEventsListener, CustomPreferenceListener {

    private final MainActivity activity;
    private DetectorSurfaceManager detectorSurfaceManager;
    private GraphViewManager graphViewManager;

    public DetectorSurfaceManager getDetectorSurfaceManager() {
        return detectorSurfaceManager;
    }

    public DetectorManager(MainActivity activity) {
        this.activity = activity;
    }

    //region Surface Lifecycle methods

    void initSurfaceView(SurfaceView surfaceView) {
        detectorSurfaceManager = new DetectorSurfaceManager(activity);
        graphViewManager = new GraphViewManager(activity);
        // The surface manager gets the holder's created, changed and destroyed callbacks.
        surfaceView.getHolder().addCallback(detectorSurfaceManager);
    }

    //endregion

    //region fragment lifecycle methods
    public void onResume() {
    }

    public void onPause() {
    }
    //endregion

    //region Preference changes

    @Override
    public void onPreferenceChange(String key) {

        // Both chart keys lead to the same graph refresh; other keys, such as filters, do nothing
        // here.
        switch (key) {
            case "chart_refresh_rate" : {
                graphViewManager.refreshGraphMode();
                break;
            }
            case "chart_max_points" : {
                graphViewManager.refreshGraphMode();
                break;
            }
        }
    }

    //endregion

    //region  user interactions
    @Override
    public boolean onPreferenceClick(String key) {
        boolean handled = true;
        try {

            switch (key) {
                case "contact_developer" : {
                    Intent mailTo = new Intent(Intent.ACTION_SEND) ;
                    // The rfc822 type limits the chooser to apps that handle email.
                    mailTo.setType("message/rfc822");
                    mailTo.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@developer.example"}) ;
                    mailTo.putExtra(Intent.EXTRA_SUBJECT, "Sound Meter");
                    activity.startActivity(Intent.createChooser(mailTo, "Select email application."));

                    break;
                }
                case "info" : {
                    activity.openAbout();
                    break;
                }
                case "more_apps" :{
                    activity.openMoreApps();
                    break;
                }
                default:
                    // Unknown keys return false, so the preference keeps its default click
                    // behaviour.
                    handled = false;
            }

        } catch (Exception ignore) {
        }

        return handled;
    }

    //region surface interactions
    @Override
    public void onSPLDataChanged(float SPLValue) {

        detectorSurfaceManager.onSPLDataChanged(SPLValue);

        graphViewManager.onSPLDataChanged(SPLValue);
    }

    public void onDestroy() {
        detectorSurfaceManager.onDestroy();
    }
    //endregion
}

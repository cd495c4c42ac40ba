/*
 * Builds and shows a calibration dialog. Its seek bar edits the calibration offset kept in
 * AppSettings, and pressing OK broadcasts the saved value to RecordingService.
 */
package pl.weldevo.newsoundmeter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import pl.weldevo.newsoundmeter.services.RecordingService;

/**
 * Dialog helper. Only CALIBRATE_DIALOG is handled; any other id does nothing.
 */
class SoundMeterUtils {
    public static void showDialog(int dialog, Activity activity) {
        switch (dialog) {


            case Const.CALIBRATE_DIALOG:
                showCalibrateDialog(activity);
                break;
        }

    }

    private static void showCalibrateDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_CustomAlertDialog);

        // Get the layout inflater
        View view = LayoutInflater.from(activity).inflate(R.layout.calibrate_dialog, null);
        builder.setView(view);
        String message = activity.getString(R.string.calibrate_info);

        builder.setTitle(R.string.calibrate_title);
        final SeekBar calibrationSeekbar = view.findViewById(R.id.calibrate_seekbar);
        final TextView calibrationValue = view.findViewById(R.id.calibrate_textView);
        calibrationValue.setText(String.format("%d dB", AppSettings.getInstance().getCalibrationArg()));

        // Progress 0 to 10 maps to an offset of -5 to +5 dB by subtracting 5. For example, a
        // stored -2 starts the bar at 3, and dragging it to 7 shows "2 dB" and stores 2.
        calibrationSeekbar.setMax(10);
        calibrationSeekbar.setProgress(AppSettings.getInstance().getCalibrationArg() + 5);
        calibrationSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                calibrationValue.setText(String.format("%s dB", String.valueOf(progress - 5)));
                // Every move is saved at once, so closing the dialog without OK keeps the new
                // value but sends no broadcast.
                AppSettings.getInstance().setCalibrationArg(progress - 5);


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        builder.setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();

                // Sends the saved offset to RecordingService as an extra of the calibration
                // action.
                Intent calibrationIntent = new Intent(RecordingService.ACTION_CALIBRATION);
                calibrationIntent.putExtra(RecordingService.CALIBRATION_ARG, AppSettings.getInstance().getCalibrationArg());
                activity.sendBroadcast(calibrationIntent);


            }
        });
        builder.create().show();
    }


}

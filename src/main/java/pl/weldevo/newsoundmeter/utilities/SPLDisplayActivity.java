/*
 * Passes SPL values that arrive by broadcast to subclasses: while the activity is resumed, a
 * receiver for the LEP_SENT_ACTION action reads the double stored under LEP_ARG and hands it to
 * SPLReady. The receiver is registered in onResume and unregistered in onPause, so values
 * broadcast while paused are not received.
 */
package pl.weldevo.newsoundmeter.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AppCompatActivity;

/**
 * An activity fetching the recorded SPL value and configuring itself with it
 */
public abstract class SPLDisplayActivity extends AppCompatActivity {

    public static final String LEP_ARG = "lepArg";
    public static final String LEP_SENT_ACTION = "lepSent";
    public BroadcastReceiver lepBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case LEP_SENT_ACTION:
                    if(intent.getExtras().containsKey(LEP_ARG))
                    {
                        // The 0.0 default is never returned here, because the key's presence was
                        // checked first.
                        SPLReady(intent.getDoubleExtra(LEP_ARG, 0.0));
                    }
                    break;
                default:
                    // The filter holds only LEP_SENT_ACTION, so any other action just prints a
                    // stack trace.
                    new Exception().printStackTrace();
                    break;
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(LEP_SENT_ACTION);
        registerReceiver(lepBroadcastReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(lepBroadcastReceiver);
    }

    protected abstract void SPLReady(double SPL);
}

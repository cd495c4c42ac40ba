/*
 * Startup screen that initializes Paper storage with the application context and names
 * MainActivity as the activity to launch next. Its two flag overrides return false and true to the
 * base splash class.
 */
package pl.weldevo.newsoundmeter;

import android.content.Intent;
import android.os.Bundle;

import io.paperdb.Paper;

import pl.weldevo.netigenapi.BaseSplashActivity;

public class SplashActivity extends BaseSplashActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        Paper.init(getApplicationContext());

    }


    @Override
    public boolean setUpLoaderClass() {
        return false;
    }

    @Override
    public Intent getIntentToLaunch() {
          return new Intent(this, MainActivity.class);
    }


    @Override
    public boolean loadNewInterstitial() {
        return true;
    }

}

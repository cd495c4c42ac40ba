package pl.weldevo.netigenapi;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Splash screen that plays a frame-by-frame logo animation while the subclass loads, then hands
 * over to the full-screen ad flow.
 */
public abstract class BaseSplashActivity extends AppCompatActivity implements ISplashActivity,
        LoadProgressListener {

    /**
     * Frames come from drawables loader_logo1 to loader_logo10. The factors below are fractions of
     * the screen width.
     */
    private static final int ANIM_FRAMES = 10;
    private static final float LOGO_DIM_X_LANDSCAPE = 0.232f;
    private static final float LOGO_DIM_X_PORTRAIT = 0.330f;
    private static final float TEXT_DIM_X_LANDSCAPE = 0.329f;
    private static final float TEXT_DIM_X_PORTRAIT = 0.550f;
    // 	- do wielkosci ekranu,
    private int screenWidth;
    private int screenHeight;
    // obrazek, ktory ma byc animowany
    private ImageView logo;
    // bitmapy realizujace klatki animacji
    private Bitmap[] logoBitmaps;

    // napis z info
    private TextView infoTextView;
    // posts the animation's frame changes, so that onDestroy can remove those still pending
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        // AdsFragment and AnalyticsManager reach the engine through getInstance(), which returns
        // null until this call has run.
        WeldevoApiEngine.initialize(getApplicationContext());
        infoTextView = findViewById(R.id.info_text);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        setUpLogoAnimation();
        AnalyticsTrackers.getInstance(getApplicationContext());

        AdmobManager admobManager = AdmobManager.getInstance(this);
        admobManager.splashScreenOnCreate(getApplicationContext());

        // When setUpLoaderClass reports nothing was created, loading finishes at once so the
        // splash still moves on.
        boolean loaderCreated = setUpLoaderClass();
        if (!loaderCreated) {
            onFinishLoading();
        }
    }

    private void setUpLogoAnimation() {
        setUpLayout();
        startLogoAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // przed oddaniem sterowania ekranu recyklujemy bitmapy
        if (logoBitmaps != null) {
            for (Bitmap bitmap : logoBitmaps) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        // Walks the whole view tree under loader_root, so the background and text images are
        // released too.
        clearMemory(findViewById(R.id.loader_root));
    }

    // metoda wczytuje bitmape z podanego source z wyskalowaniem do danej wielkosci
    private Bitmap getScaledBitmap(int source, int requiredWidth, int requiredHeight) {
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // First pass reads only the size, so calculateInSampleSize can pick a subsample before any
        // pixels are decoded.
        bmOptions.inJustDecodeBounds = true;
        // zwraca info o boundach

        BitmapFactory.decodeResource(getResources(), source, bmOptions);
        // Determine how much to scale down the image
        bmOptions.inSampleSize = calculateInSampleSize(bmOptions, requiredWidth, requiredHeight);
        // pobiera bitmape o scalonej wielkosci
        bmOptions.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), source, bmOptions);

        // Used only when width 0 asks the width to follow the aspect ratio, e.g. 600 high scaled
        // to 300 gives 2, so 800 wide becomes 400.
        double ratio = (double) bitmap.getHeight() / (double) requiredHeight;

        int newWidth;

        if (requiredWidth == 0) {
            newWidth = (int) (bitmap.getWidth() / ratio);
        } else {
            newWidth = requiredWidth;
        }

        // Result is always exactly the requested height, and the requested width unless that is 0.
        bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, requiredHeight, true);

        return bitmap;

    }

    /**
     * Largest power of two keeping both halved sides above the target, e.g. 2000x1600 for 300x300:
     * halves 1000 and 800 pass at 1 and 2, fail at 4, giving 4 and a 500x400 decode.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int requiredWidth,
                                      int requiredHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > requiredHeight || width > requiredWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > requiredHeight
                    && (halfWidth / inSampleSize) > requiredWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    // metoda usuwajaca z pamieci wszystkie obrazki
    private void clearMemory(ViewGroup g) {
        // Recurses depth-first so images in nested layouts are released too.
        for (int i = 0; i < g.getChildCount(); i++) {

            View v = g.getChildAt(i);

            if (v instanceof ImageView) {
                releaseBitmap((ImageView) v);
            }

            if (v instanceof ViewGroup) {
                clearMemory((ViewGroup) v);
            }
        }

    }

    // metoda zwalnia bitmape
    private void releaseBitmap(ImageView imageView) {
        if (imageView != null) {
            // Precondition: every ImageView under the root holds a BitmapDrawable or nothing.
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            if (drawable != null) {
                Bitmap bitmap = drawable.getBitmap();
                // Detached from the view before recycling so it is not drawn after release.
                imageView.setImageBitmap(null);
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
    }


    // metoda ktora ladue wszytkie klatki animacji
    private void loadLogos(float widthFactor) {
        // Each frame is scaled into a square of screenWidth times widthFactor, e.g. 1080 px
        // portrait gives 356x356.
        logoBitmaps = new Bitmap[ANIM_FRAMES];
        for (int i = 0; i < ANIM_FRAMES; i++) {
            // zapisuje id obrazka klasy R do zmiennej
            int pict = getResources().getIdentifier("loader_logo" + (i + 1), "drawable",
                    getPackageName());
            // pobiera bitmape o okreslonych wymiarach
            logoBitmaps[i] =
                    getScaledBitmap(pict, (int) (screenWidth * widthFactor),
                            (int) (screenWidth * widthFactor));
        }
    }

    private void setUpLayout() {
        final ImageView loaderBg = findViewById(R.id.loader_bg);
        float textWidthFactor;
        // Orientation picks both the text and the logo width factors.
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            textWidthFactor = TEXT_DIM_X_LANDSCAPE;
            loadLogos(LOGO_DIM_X_LANDSCAPE);
        } else {
            textWidthFactor = TEXT_DIM_X_PORTRAIT;
            loadLogos(LOGO_DIM_X_PORTRAIT);
        }
        // ustawia tlo
        loaderBg.setImageBitmap(getScaledBitmap(R.drawable.loader_bg, screenWidth, screenHeight));

        final ImageView loaderWeldevo = findViewById(R.id.loader_weldevo);
        // pobiera parametry widoku
        RelativeLayout.LayoutParams modParams =
                (RelativeLayout.LayoutParams) loaderWeldevo.getLayoutParams();
        // Sets the view's layout parameters.
        loaderWeldevo.setLayoutParams(modParams);
        // Height is width times 193/693, e.g. 1080 px portrait gives 594 wide and 165 high.
        loaderWeldevo.setImageBitmap(
                getScaledBitmap(R.drawable.loader_weldevo, (int) (screenWidth * textWidthFactor),
                        (int) (screenWidth * textWidthFactor * 193.0f / 693.0f)));

        logo = findViewById(R.id.loader_logo);

        // pobiera parametry widoku
        modParams = (RelativeLayout.LayoutParams) logo.getLayoutParams();
        // Sets the view's layout parameters.
        logo.setLayoutParams(modParams);
        // Shows the first frame until the first scheduled change fires at 2000 ms.
        logo.setImageBitmap(logoBitmaps[0]);

    }

    // metoda realizuje animacje
    private void startLogoAnimation() {
        // zmienna ustalajaca czestotliwosc zmiany obrazkow
        final int ANIM_FREQ = 100;
        // zmienna ustalajaca przestoj przed kolejnym krokiem animacji
        final int ANIM_PAUSE = 2000;
        // opoznienie wyswietlenia kolejnej klatki animacji
        int time = 0;
        // ustalamy dlugosc animacji na 950 klatek
        for (int i = 0; i < 950; i++) {

            // All 950 changes are posted up front. Each cycle of 10 frames waits an extra 2000 ms,
            // then steps every 100 ms, so a cycle takes 3000 ms and the last change posts at
            // 95*2000+949*100 = 284900 ms.
            final int j = i % ANIM_FRAMES;
            // ustalamy odstepy regularne
            if (j == 0) {
                time += ANIM_PAUSE;
            }

            // The runnable captures j, so each shows its own frame index.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // forma minimalistyczna petli - wybieramy klatke
                    logo.setImageBitmap(logoBitmaps[j]);
                }
            };
            handler.postDelayed(r, time);
            time += ANIM_FREQ;
        }
    }

    @Override
    public void onLoadProgress(String loadingText) {
        infoTextView.setText(loadingText);
    }

    @Override
    public void onFinishLoading() {
        // Passes the next screen's intent and the interstitial choice to AdmobManager.
        AdmobManager manager = AdmobManager.getInstance(this);
        manager.waitOrShowFullScreen(getIntentToLaunch(),
                loadNewInterstitial(), true);
    }
}

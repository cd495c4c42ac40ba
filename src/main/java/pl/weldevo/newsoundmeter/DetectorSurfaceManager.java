/*
 * Draws an animated sound level meter onto a SurfaceView surface from a background thread.
 * surfaceChanged first shrinks the surface to a square three quarters of its width. On the next
 * call at that size it loads and scales the bitmaps, sets the arc and text geometry, and starts
 * DrawThread. DrawThread keeps locking the canvas into the shared canvas field and calls onDraw,
 * which draws the background, the rotating ring, the level number, the arc indicator and a sliding
 * strip of sound examples, all from the running average that onSPLDataChanged feeds.
 * surfaceDestroyed stops and joins the thread before recycling the bitmaps.
 */
package pl.weldevo.newsoundmeter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.Arrays;

class DetectorSurfaceManager implements SurfaceHolder.Callback {

    //arc of the indicator
    private static final float ARC_SIZE = 822f;
    /**
     * Reference width of the artwork: scale = canvas size / 1250 maps its pixel sizes onto the
     * canvas, giving 0.8 for a 1000 px canvas.
     */
    private static final float BACKGROUND_WIDTH = 1250f;
    private static final int COLOR_ORANGE = Color.argb(255, 255, 169, 0);
    /**
     * Vertical centre of the background, ring and arc, as a fraction of the canvas height, so all
     * three line up.
     */
    private static final float CIRCLE_CENTER_Y = 0.472f;
    // paints and colors
    private Paint
            mainPaint, whitePaint, colouredPaint,
            dbPaint;
    //canvas and surface
    private final Context context;
    private DrawThread drawThread;
    private Canvas canvas;
    // measure variables
    private final Matrix matrix = new Matrix();
    /**
     * Side of the square canvas in pixels; static, so it is shared by every instance and only
     * onDestroy resets it.
     */
    private static int newCanvasSize;
    private int textX;
    private int textY;
    private int dBX;
    private int dBY;

    private int frames = 0;

    private final AverageValue averageValue = new AverageValue();

    private long lastFrameTime;
    /**
     * Volatile because the UI thread clears it in surfaceDestroyed while DrawThread polls it.
     */
    private volatile boolean threadRunning;
    private float startX, currentX, targetX; // positions
    // velocity
    private static float referencedVelocity;

    private int direction = 1;
    private long elapsedTime;
    private float deltaTime;

    /**
     * X centre of each of the 14 sound examples, in the same order as descriptions and the bitmap
     * arrays; all zeros means the strip is not yet seeded.
     */
    private float[] positions;
    /**
     * lastBoundValue keeps the chosen band between frames so getSoundBounds can apply hysteresis.
     */
    private int lastBoundValue, soundBound;

    // scaling
    private float scale;
    private float scale_description_decreased, scale_description_increased;

    private Bitmap breathing, leaves_rusting, whisper, conversation, rainfall,
            tap_water, vacuums, alarm_clocks, power_tools, rock_concert, car_horns,
            jet_plane, gun_shot, spacecraft, mainBackground, outside_circle;

    // managing descriptions of sounds
    private Bitmap[] descriptionBitmaps;
    private Bitmap[] increasedBitmap;
    private Bitmap[] decreasedBitmap;
    private float[] soundDescriptionBitMapX;
    private float soundDescriptionBitmapY;
    private float soundDescriptionTextY;
    private String[] descriptions;

    private boolean bitmapsPrepared = false;
    private boolean resized;
    // Description colors
    Paint descriptionPaint, colorDescriptionPaint, whiteTextDescriptionPaint;


    private RectF arcRectangle;
    private Path indicatorPath;
    private double jumpAngle;
    private float rightMiddlePosition;

    private BitmapFactory.Options options;


    public DetectorSurfaceManager(Context context) {
        this.context = context;
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        holder.setFormat(PixelFormat.RGBA_8888);

        holder.addCallback(this);

        mainPaint = new Paint();
        mainPaint.setAntiAlias(true);
        mainPaint.setFilterBitmap(true);
        mainPaint.setDither(true);
        mainPaint.setTextAlign(Paint.Align.CENTER);
        mainPaint.setColor(Color.WHITE);

        dbPaint = new Paint();
        dbPaint.setAntiAlias(true);
        dbPaint.setFilterBitmap(true);
        dbPaint.setDither(true);
        dbPaint.setTextAlign(Paint.Align.CENTER);
        dbPaint.setColor(Color.WHITE);

        // A fresh zero array makes drawSlidingObjects reseed the strip on the first frame after
        // each surface creation.
        positions = new float[14];
        // Index i names the same example as descriptionBitmaps[i] in prepareBitmaps, so both lists
        // must keep the same order.
        descriptions = new String[]{"BREATHING", "LEAVES RUSTLING",
                "WHISPERS", "CONVERSATION", "RAINFALL", "TAP WATER",
                "VACUUMS", "ALARM_CLOCK", "POWER TOOLS",
                "ROCK CONCERT", "CAR HORNS", "JET PLANE", "GUN SHOT",
                "SPACECRAFT"};
        descriptionPaint = new Paint();
        colorDescriptionPaint = new Paint();
        whiteTextDescriptionPaint = new Paint();
        // Multiplying RGB by zero and adding 0x77 turns every pixel drawn with this paint, bitmap
        // or text, the same grey while keeping its alpha; the examples away from the centre use
        // it.
        ColorFilter filter = new LightingColorFilter(0xFF000000, 0xFF777777);
        descriptionPaint.setColorFilter(filter);
        descriptionPaint.setTextAlign(Paint.Align.CENTER);
        whiteTextDescriptionPaint.setTextAlign(Paint.Align.CENTER);
        Resources resources = context.getResources();
        colorDescriptionPaint.setColor(resources.getColor(R.color.white));
        whiteTextDescriptionPaint.setColor(resources.getColor(R.color.white));
        colorDescriptionPaint.setTextSize(30);

    }

    //This method is invoked always at the begin. Previous measurements of width and height of surface are irrelevant.
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // resize once, when canvas size = surface size.
        if (!resized) {
            // First call only requests a square buffer; the call that reports the new size takes
            // the branch below.
            resized = true;
            //setting size of surface and canvas
            newCanvasSize = (int) (width * 0.75f);
            //size of canvas must be even.
            if (newCanvasSize % 2 == 1) newCanvasSize += 1;
            // Width 1084 gives 813, bumped to 814; width 1083 gives 812 and stays.
            holder.setFixedSize(newCanvasSize, newCanvasSize);

            // This method is invoked for every surface changing. So it is needed to call this method twice !
        } else if (width == newCanvasSize) {
            // A null background means the bitmaps were never loaded or were recycled in
            // surfaceDestroyed, so they are built only then.
            if (mainBackground == null) {
                // Prepare arc for indicator.
                initArc();
                // Prepare bitmaps for description
                prepareBitmaps();
            }
            // Resize texts
            resizeTexts();
            // Launch thread
            if (!threadRunning) {
                // The guard keeps a single draw thread even if surfaceChanged repeats at the final
                // size.
                drawThread = new DrawThread(holder);
                threadRunning = true;
                drawThread.start();
            }
        }
    }

    private void initArc() {
        // For a 1000 px canvas: scale 0.8, stroke 21.6 and arc 657.6, so the rectangle below is
        // (182, 154)-(818, 790), centred on (500, 472). The half-stroke inset keeps the thick
        // stroke inside the arc circle.
        scale = (1f * newCanvasSize) / BACKGROUND_WIDTH;
        DashPathEffect dashPath = new DashPathEffect(new float[]{30 * scale, 9.25f * scale}, 1);
        whitePaint = new Paint(mainPaint);
        whitePaint.setPathEffect(dashPath);
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStyle(Paint.Style.STROKE);
        float strokeWidth = 27 * scale;
        whitePaint.setStrokeWidth(strokeWidth - 1);
        float arcSize = ARC_SIZE * scale;

        float left = strokeWidth / 2f + (newCanvasSize - arcSize) / 2f;
        float top = strokeWidth / 2f + CIRCLE_CENTER_Y * newCanvasSize - arcSize / 2f;
        float right = left + arcSize - strokeWidth;
        float bottom = top + arcSize - strokeWidth;
        arcRectangle = new RectF(left, top, right, bottom);

        colouredPaint = new Paint(whitePaint);
        // The white arc is one pixel narrower than the stroke and this one is one pixel wider, so
        // the coloured part fully covers the dashes under it.
        colouredPaint.setStrokeWidth(strokeWidth + 1);
        colouredPaint.setColor(COLOR_ORANGE);
        indicatorPath = new Path();
    }

    /**
     * Each frame this picks the band, seeds the 14 positions on first use and eases the first
     * example toward the spot that centres the band's example. It then shifts every example by the
     * same amount and draws them.
     */
    private void drawSlidingObjects(float averageSound) {
        soundBound = getSoundBounds(averageSound);
        if (Arrays.equals(positions, new float[14])) {
            for (int i = 0; i < 14; i++) {
                positions[i] = getStartingSlidingObjectsPosition(i);
            }
            currentX = positions[0];
        }
        targetX = getTargetBreathingPosition(soundBound, positions[0]);
        currentX = smoothDamp(currentX, targetX, 0.001f, 30000, deltaTime);
        // Shifting all positions by currentX - positions[0] leaves positions[0] equal to currentX
        // and keeps the spacing unchanged.
        moveBitmaps(currentX - positions[0]);
    }

    /**
     * The example whose x centre lands on the canvas centre is drawn with the enlarged bitmap and
     * white text; the others are drawn small and grey.
     */
    private void moveBitmaps(float moveDistance) {
        float[] bitmapAdjustedPosition = new float[14];
        // Resize is needed because we can set other scale of decreased object
        for (int i = 0; i < 14; i++) {

            positions[i] += moveDistance;
            // Every example is offset by half the width of the small whisper bitmap, so all of
            // them share one offset from their centre.
            bitmapAdjustedPosition[i] = positions[i] - scaleBitmap(whisper, scale_description_decreased).getWidth() / 2f;

            // Math.round returns an int, so /10 is integer division. On a 1000 px canvas the
            // centre gives 500, and a position matches when it lies from 499.95 up to just below
            // 500.95.
            if (Math.round(positions[i] * 10f) / 10 == Math.round(0.5f * newCanvasSize * 10f) / 10) {
                // The enlarged bitmap is drawn 2% of the canvas further up and left than the small
                // one.
                canvas.drawBitmap(increasedBitmap[i],
                        bitmapAdjustedPosition[i] - newCanvasSize * 0.02f,
                        soundDescriptionBitmapY - newCanvasSize * 0.02f, colorDescriptionPaint);
                canvas.drawText(descriptions[i], positions[i], soundDescriptionTextY + 0.01f * newCanvasSize, whiteTextDescriptionPaint);
            } else {
                canvas.drawBitmap(decreasedBitmap[i], bitmapAdjustedPosition[i], soundDescriptionBitmapY, descriptionPaint);
                canvas.drawText(descriptions[i], positions[i], soundDescriptionTextY, descriptionPaint);
            }
        }
    }
    // The sliding objects move like rubber bands.
    private static float smoothDamp(float current,
                                    float target,
                                    float smoothTime,
                                    float maxSpeed,
                                    float deltaTime) {
        // One spring-damper step, with velocity carried in the static referencedVelocity between
        // calls. maxChange = 30000 * 0.001 = 30, so the distance used is clamped to 30 px whatever
        // the frame time.
        smoothTime = Math.max(0.0001F, smoothTime);
        float omega = 2F / smoothTime;
        float x = omega * deltaTime;
        // A cubic approximation of exp(-x). With smoothTime 0.001 and a 16 ms frame, x is
        // 32.
        float exp = 1F / (1F + x + 0.48F * x * x + 0.235F * x * x * x);
        float change = current - target;
        float originalTarget = target;
        float maxChange = maxSpeed * smoothTime;
        if (change <= -maxChange)
            change = -maxChange;
        else if (change >= maxChange)
            change = maxChange;
        target = current - change;
        float temp = (referencedVelocity + omega * change) * deltaTime;
        referencedVelocity = (referencedVelocity - omega * temp) * exp;
        // With exp about 1/8225 at x = 32, output is almost exactly current - change, so a 16 ms
        // frame moves the strip by at most about 30 px.
        float output = target + (change + temp) * exp;
        // If the target lies to the right and output passes it, or the target does not lie to the
        // right and output is at or left of it, the result snaps to the target and the velocity
        // becomes zero.
        if ((originalTarget - current > 0.0F ? 1 : 0) == (output > originalTarget ? 1 : 0)) {
            output = originalTarget;
            referencedVelocity = (output - originalTarget) / deltaTime;
        }
        return output;
    }

    /**
     * Example i sits 0.3 * size * i to the right of the first one, so this x puts example
     * soundBound at the centre; delta cancels, leaving rightBreathing. Band 3 on a 1000 px canvas
     * gives -400, which puts example 3 at 500.
     */
    private float getTargetBreathingPosition(int soundBound, float breathingPosition) {
        float rightBreathing = (0.5f - soundBound * 0.3f) * newCanvasSize;
        float delta = rightBreathing - breathingPosition;
        return breathingPosition + delta;
    }

    /**
     * Example i starts at (0.5 + 0.3 * i) of the canvas width, so example 0 is centred and the
     * rest lie to the right.
     */
    private float getStartingSlidingObjectsPosition(int x) {
        float[] startingPositions = new float[14];
        for (int i = 0; i < 14; i++) {
            startingPositions[i] = (float) (newCanvasSize * (0.5 + 0.3 * i));
        }
        return startingPositions[x];
    }


    //Assures that sliding objects can reach the end of their journey.
    private int getSoundBounds(float sound) {
        // The band changes only when the level is more than 6 from the band's reference (band + 1)
        // * 10, after truncation. From band 3 (reference 40), 46.9 keeps band 3, while 55 gives
        // round(55) / 10 - 1 = 4. Levels below 9.5 give band -1.
        if ((int) Math.abs(sound - ((lastBoundValue + 1) * 10)) > 6) {
            lastBoundValue = Math.round(sound) / 10 - 1;
        }
        return lastBoundValue;
    }


    /**
     * Draws the full 118 degree dashed track from 211.5 degrees in white, then an arc from the
     * same start with the computed sweep in the level colour on top. The path is reset before each
     * arc so the two stay separate.
     */
    private void drawIndicator(float calculatedRotationAngle) {
        indicatorPath.reset();
        indicatorPath.arcTo(arcRectangle, 211.5f, 118, true);
        canvas.drawPath(indicatorPath, whitePaint);
        indicatorPath.reset();
        // Levels under 10 give a negative sweep, which draws the coloured part counter-clockwise
        // from the track's start.
        indicatorPath.arcTo(arcRectangle, 211.5f, calculatedRotationAngle, true);
        checkIndicatorColor();
        canvas.drawPath(indicatorPath, colouredPaint);
    }

    private void checkIndicatorColor() {
        // Green falls by 2.55 per unit of the average: 0 gives yellow, 50 gives green 127
        // (orange), and 100 or more is clamped to red.
        int green = (int) (255 - averageValue.getAverage() * 2.55);
        if (green < 0) green = 0;
        colouredPaint.setColor(Color.argb(255, 255, green, 0));

    }

    /**
     * Every text size and position is a fraction of the canvas; on a 1000 px canvas the level
     * number is drawn at (500, 520) in 240 px type.
     */
    private void resizeTexts() {
        mainPaint.setTextSize(newCanvasSize * 0.24f);
        textX = (int) (newCanvasSize * 0.5f);
        textY = (int) (newCanvasSize * 0.52f);
        dBX = (int) (newCanvasSize * 0.5f);
        dBY = (int) (newCanvasSize * 0.6f);
        dbPaint.setTextSize(newCanvasSize * 0.07f);
        // Set here, once the canvas size is known, like the texts above.
        descriptionPaint.setTextSize(newCanvasSize * 0.03f);
        whiteTextDescriptionPaint.setTextSize(newCanvasSize * 0.04f);
        soundDescriptionBitmapY = newCanvasSize * 0.84f;
        soundDescriptionTextY = newCanvasSize * 0.97f;
    }

    private void prepareBitmaps() {
        options = new BitmapFactory.Options();
        // Without density scaling, decoded pixels match the artwork units that scale is computed
        // against.
        options.inScaled = false;
        options.inDither = true;
        options.inSampleSize = 1;
        // Canvases under 625 px decode at half resolution, and scaleBitmap multiplies by
        // inSampleSize to make up for it. A 400 px image on a 500 px canvas decodes to 200 px,
        // then scales by 0.4 * 2 to 160 px, the same as 400 * 0.4.
        if (newCanvasSize < 625) options.inSampleSize = 2;
        options.inPreferQualityOverSpeed = true;

        scale = (newCanvasSize * 1f) / BACKGROUND_WIDTH;
        Resources resources = context.getResources();

        // Examples are drawn at 0.4 of artwork size when small and at 0.55 when centred.
        scale_description_decreased = (newCanvasSize * 1f) / BACKGROUND_WIDTH * 0.4f;
        scale_description_increased = (newCanvasSize * 1f) / BACKGROUND_WIDTH * 0.55f;
        soundDescriptionBitMapX = new float[3];

        // resources
        breathing = BitmapFactory.decodeResource(resources, R.drawable.breathing, options);
        leaves_rusting = BitmapFactory.decodeResource(resources, R.drawable.leaves_rusting, options);
        whisper = BitmapFactory.decodeResource(resources, R.drawable.whisper, options);
        conversation = BitmapFactory.decodeResource(resources, R.drawable.conversation, options);
        rainfall = BitmapFactory.decodeResource(resources, R.drawable.rainfall, options);
        tap_water = BitmapFactory.decodeResource(resources, R.drawable.tap_water, options);
        vacuums = BitmapFactory.decodeResource(resources, R.drawable.vacuums, options);
        alarm_clocks = BitmapFactory.decodeResource(resources, R.drawable.alarm_clocks, options);
        power_tools = BitmapFactory.decodeResource(resources, R.drawable.power_tools, options);
        rock_concert = BitmapFactory.decodeResource(resources, R.drawable.rock_concert, options);
        car_horns = BitmapFactory.decodeResource(resources, R.drawable.car_horns, options);
        jet_plane = BitmapFactory.decodeResource(resources, R.drawable.jet_plane, options);
        gun_shot = BitmapFactory.decodeResource(resources, R.drawable.gun_shot, options);
        spacecraft = BitmapFactory.decodeResource(resources, R.drawable.spacecraft, options);
        descriptionBitmaps = new Bitmap[]{breathing, leaves_rusting, whisper, conversation, rainfall, tap_water,
                vacuums, alarm_clocks, power_tools,
                rock_concert, car_horns, jet_plane, gun_shot, spacecraft};
        increasedBitmap = new Bitmap[14];
        for (int i = 0; i < 14; i++) {
            increasedBitmap[i] = scaleBitmap(descriptionBitmaps[i], scale_description_increased);
        }
        decreasedBitmap = new Bitmap[14];
        for (int i = 0; i < 14; i++) {
            decreasedBitmap[i] = scaleBitmap(descriptionBitmaps[i], scale_description_decreased);
        }
        // scale background and circle images
        mainBackground = BitmapFactory.decodeResource(resources, R.drawable.background_main_soundmeter, options);
        outside_circle = BitmapFactory.decodeResource(resources, R.drawable.outside_circle_soundmeter, options);
        mainBackground = scaleBitmap(mainBackground, scale);
        outside_circle = scaleBitmap(outside_circle, scale);
        bitmapsPrepared = true;
    }

    /**
     * Reads options set in prepareBitmaps, so it can only run after that.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        // set bitmap size according to scale
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale * options.inSampleSize),
                (int) (bitmap.getHeight() * scale * options.inSampleSize), true);
    }

    /**
     * The draw order sets the layering: background, dB label, ring, number, arc, then the strip on
     * top.
     */
    private void onDraw(Canvas canvas) {

        // draw background
        drawBackgroundUnderTheCenter(canvas, mainBackground);

        drawTextUnit("dB");

        float calculatedRotationAngle = calculateRotationAngle(averageValue.getAverage());

        // draw the rotating circle in the center
        drawCircleOnCircleCenter(canvas, outside_circle, calculatedRotationAngle);

        // Seconds since the previous frame, taken before drawSlidingObjects uses it; the first
        // frame measures from the start of DrawThread.run.
        deltaTime = (SystemClock.elapsedRealtime() - lastFrameTime) / 1000.0F;
        lastFrameTime = SystemClock.elapsedRealtime();

        // sound
        drawText(averageValue.getAverage());

        // indicator
        drawIndicator(calculatedRotationAngle);

        // moving bitmaps
        drawSlidingObjects(averageValue.getAverage());


    }

    /**
     * Draws text dB
     */
    private void drawTextUnit(String dB) {
        canvas.drawText(dB, dBX, dBY, dbPaint);
    }


    /**
     * Draws the current sound level in the center
     *
     * @param soundLevel
     *            - the sound level
     */
    private void drawText(float soundLevel) {
        // text measurements
        canvas.drawText(formatSoundLevel(soundLevel), textX, textY, mainPaint);
    }

    /**
     * @param soundLevel
     * @return soundLevel rounded to an integer, as text
     */
    private String formatSoundLevel(float soundLevel) {
        return Integer.toString(Math.round(soundLevel));
    }

    /**
     * Draws background under the rotating circle
     *
     * @param bitmap  which is drawn
     * @param canvas  -
     *                canvas
     */

    private void drawBackgroundUnderTheCenter(Canvas canvas, Bitmap bitmap) {
        if (bitmap != null) {
            // Centred horizontally, and vertically on CIRCLE_CENTER_Y of the canvas height, so it
            // lines up with the ring and arc.
            canvas.drawBitmap(bitmap, (canvas.getWidth() - bitmap.getWidth()) / 2,
                    (canvas.getHeight() * CIRCLE_CENTER_Y - bitmap.getHeight() / 2),
                    null);
        }
    }

    private void drawCircleOnCircleCenter(Canvas canvas, Bitmap outside_circle, float calculatedRotationAngle) {
        if (outside_circle != null) {
            // rotate the rotating layer
            matrix.reset();
            // center the circle
            matrix.postTranslate(-outside_circle.getWidth() / 2,
                    -outside_circle.getHeight() / 2);
            // rotate the circle
            matrix.postRotate(calculatedRotationAngle - 60);
            // The first translate put the bitmap's centre at the origin, so the rotation turns it
            // about its own centre before this moves it to (size / 2, 0.472 * size). The -60
            // offset means a level of 10 (angle 0) shows the ring turned 60 degrees
            // counter-clockwise.
            matrix.postTranslate(newCanvasSize / 2, newCanvasSize * CIRCLE_CENTER_Y);
            // draw the rotating object
            canvas.drawBitmap(outside_circle, matrix, mainPaint);
        }
    }


    /**
     * @param value - sound level
     * @return rotation angle for rotating circle based on sound level
     */
    private float calculateRotationAngle(float value) {
        double angle;
        // Gives 55 degrees per power of 6 above 10: a level of 60 gives 55 and 360 gives 110.
        // Anything at or below 6 is raised to 6, giving about -15.7.
        angle = (Math.log(Math.max(6,
                value) / 10) / Math.log(6)) * 55;
        return (float) angle;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // the surface has been destroyed, so stop the drawing thread
        if (drawThread != null) {
            boolean retry = true;
            // Clearing the flag ends DrawThread's loop after its current frame. Joining before
            // recycle keeps the thread from drawing recycled bitmaps; an interrupt only retries
            // the join.
            threadRunning = false;
            while (retry) {
                try {
                    drawThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    // retry joining
                }
            }
        }

        // Any exception while recycling is only logged.
        try {
            recycle();
        } catch (Exception e) {
            Log.e("Error", "Can't recycle bitmaps");
        }
    }

    /**
     * Releases the example bitmaps, their scaled copies, the background and the ring, and nulls
     * the fields; the named fields hold the same objects as descriptionBitmaps. A null
     * mainBackground makes surfaceChanged load everything again.
     */
    public void recycle() {
        for (int i = 0; i < 14; i++) {
            if (descriptionBitmaps != null) {
                descriptionBitmaps[i].recycle();
                descriptionBitmaps[i] = null;
                increasedBitmap[i].recycle();
                increasedBitmap[i] = null;
                decreasedBitmap[i].recycle();
                decreasedBitmap[i] = null;
            }
        }
        if (breathing != null){
            breathing.recycle();
            breathing = null;
            leaves_rusting.recycle();
            leaves_rusting = null;
            whisper.recycle();
            whisper = null;
            conversation.recycle();
            conversation = null;
            rainfall.recycle();
            rainfall = null;
            tap_water.recycle();
            tap_water = null;
            vacuums.recycle();
            vacuums = null;
            alarm_clocks.recycle();
            alarm_clocks = null;
            power_tools.recycle();
            power_tools = null;
            rock_concert.recycle();
            rock_concert = null;
            car_horns.recycle();
            car_horns = null;
            jet_plane.recycle();
            jet_plane = null;
            gun_shot.recycle();
            gun_shot = null;
            spacecraft.recycle();
            spacecraft = null;
            mainBackground.recycle();
            mainBackground = null;
            outside_circle.recycle();
            outside_circle = null;
        }
        bitmapsPrepared = false;
    }


    public void onSPLDataChanged(float SPLData) {
        // Zero and negative readings are dropped, so they never reach the average.
        if (SPLData > 0) {
            averageValue.putValue(SPLData);
        }
    }

    public void onDestroy() {
        // Resetting both makes the next surfaceChanged repeat the two-step sizing instead of
        // waiting for the old size.
        resized = false;
        newCanvasSize = 0;
    }


    /**
     * Runs until threadRunning is cleared and draws only when lockCanvas returns a canvas.
     */
    class DrawThread extends Thread {
        private final SurfaceHolder surfaceHolder;

        public DrawThread(SurfaceHolder surfaceHolder) {
            this.surfaceHolder = surfaceHolder;
        }

        @Override
        public void run() {
            // Seeds the frame clock so the first deltaTime is measured from thread start.
            lastFrameTime = SystemClock.elapsedRealtime();
            while (threadRunning) {
                try {
                    synchronized (surfaceHolder) {
                        // The locked canvas goes into the outer canvas field, which onDraw's
                        // helpers use directly.
                        canvas = surfaceHolder.lockCanvas(null);

                    }
                } finally {
                    // do this in a finally so that if an exception is thrown
                    // during the above, we don't leave the Surface in an
                    // inconsistent state

                    if (canvas != null) {
                        // A null canvas skips the frame, and the loop tries again at once.
                        onDraw(canvas);
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    }

}

/*
 * Draws the stream of sound level readings as a scrolling line, with a bitmap marker on each
 * point, in the graphView of the activity passed to the constructor. The two series and the x
 * counter are static, so a later instance adds the same series to its own view and keeps extending
 * them. Callers pass each reading to onSPLDataChanged, which averages the readings of each refresh
 * interval from AppSettings and appends one point per interval. refreshGraphMode restarts the x
 * axis at 0 from the last reading. The y axis is fixed from -10 to 150, and the x window is set by
 * hand.
 */
package pl.weldevo.newsoundmeter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.PointsGraphSeries;

import java.text.NumberFormat;

public class GraphViewManager {

    private static LineGraphSeries<DataPoint> splSeries;
    private final GraphView graphView;
    private static PointsGraphSeries<DataPoint> splPointsSeries;
    /**
     * x position of the newest point; it grows by 1 for each plotted average, not with elapsed
     * time.
     */
    private static float timeValue;
    private final NumberFormat numberFormat;
    private final Viewport graphViewViewport;
    /**
     * In a new instance this is 0, so the elapsed check passes at once: the first reading only
     * starts a sum and the second reading plots it.
     */
    private long lastUpdateTime;
    /**
     * Kept so that refreshGraphMode can restart both series at the current level.
     */
    private float lastSPLValue;
    private final GridLabelRenderer gridLabelRenderer;
    private GraphMode currentGraphMode;
    private float splSum;
    private int splCount;
    private Bitmap spike;

    public GraphViewManager(Activity activity) {
        Resources resources = activity.getResources();
        graphView = activity.findViewById(R.id.graphView);
        graphView.setBackgroundColor(resources.getColor(R.color.graph_bg));

        // The series may already hold points from an earlier instance; each is created only the
        // first time any instance runs this.
        if (splSeries == null) {
            splSeries = new LineGraphSeries<>();
        }

        if (splPointsSeries == null) {
            splPointsSeries = new PointsGraphSeries<>();
        }

        setLinesThickness();

        splSeries.setColor(resources.getColor(R.color.x_series));

        gridLabelRenderer = graphView.getGridLabelRenderer();
        // Eight labels over the fixed -10 to 150 range are spaced 160 / 7 apart, so the second
        // label is 12.9.
        gridLabelRenderer.setNumVerticalLabels(8);
        gridLabelRenderer.setNumHorizontalLabels(0);

        graphView.addSeries(splSeries);
        currentGraphMode = AppSettings.getInstance().getGraphMode();

        graphView.addSeries(splPointsSeries);
        spike = BitmapFactory.decodeResource(resources,R.drawable.graph_spike);
        // The marker is scaled to a fifth of its width and a quarter of the estimated graph
        // height. Example: 1080x1920 px at density 3 gives 1920 - 150 - 1080 - 150 = 540, so the
        // marker is 135 px high. A screen that leaves the graph no room still gets a 1 px marker.
        spike = Bitmap.createScaledBitmap(spike,spike.getWidth()/5,Math.max(1,(int)(calculateSpikesHeight(activity)/4)),true);
        splPointsSeries.setCustomShape(new PointsGraphSeries.CustomShape() {
            @Override
            public void draw(Canvas canvas, Paint paint, float x, float y, DataPointInterface dataPoint) {
                // Centres the scaled marker bitmap on the data point.
                canvas.drawBitmap(spike,x-spike.getWidth()/2,y-spike.getHeight()/2,paint);
            }
        });
        numberFormat = NumberFormat.getInstance();
        // Axis labels keep at most one decimal, so 72.46 shows as 72.5.
        numberFormat.setMaximumFractionDigits(1);
        gridLabelRenderer.setLabelFormatter(
                new DefaultLabelFormatter(numberFormat, numberFormat));

        gridLabelRenderer.setHighlightZeroLines(false);
        gridLabelRenderer.setHorizontalLabelsVisible(false);

        graphViewViewport = graphView.getViewport();
        // Both axes are manual: y is fixed here, and x is moved in onSPLDataChanged from the
        // oldest point held.
        graphViewViewport.setXAxisBoundsManual(true);
        graphViewViewport.setYAxisBoundsManual(true);
        graphViewViewport.setMinY(-10.0);
        graphViewViewport.setMaxY(150.0);
    }

    private void setLinesThickness() {
        splSeries.setThickness(4);
    }

    private float calculateSpikesHeight(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float topPanelHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50,metrics);
        // The surface view is laid out square at screen width, so its height equals widthPixels;
        // the landscape full-screen graph hides it.
        int surfaceViewHeight = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : 0;
        float adsPanelHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50,metrics);
        float graphViewPx = metrics.heightPixels - topPanelHeight - surfaceViewHeight - adsPanelHeight;
        return graphViewPx;
    }

    public void refreshGraphMode() {
        // With lastUpdateTime at 0, the interval check passes on the next reading, so plotting
        // resumes at once at x = 1 if a sum is running.
        lastUpdateTime = 0;
        timeValue = 0.0F;
        graphView.removeAllSeries();
        numberFormat.setMaximumFractionDigits(1);
        splSeries.resetData(new DataPoint[]{new DataPoint(timeValue, lastSPLValue)});
        splPointsSeries.resetData(new DataPoint[]{new DataPoint(timeValue, lastSPLValue)});
        graphView.addSeries(splSeries);
        graphView.addSeries(splPointsSeries);

        gridLabelRenderer.setLabelFormatter(
                new DefaultLabelFormatter(numberFormat, numberFormat));
    }

    public void onSPLDataChanged(float SPLValue) {
        lastSPLValue = SPLValue;
        // Readings are summed until the refresh interval has passed. splSum is nonzero only after
        // at least one sum, so splCount is at least 1 when dividing. Example: 60, 62 and 64 within
        // 200 ms plot 62. The reading that plots the sum begins the next one.
        if (System.currentTimeMillis() - lastUpdateTime > AppSettings.getInstance().getGraphRefreshRateValue() && splSum != 0) {
            timeValue++;
            lastUpdateTime = System.currentTimeMillis();
            // This is read before the append, so it is the oldest x held before any point over the
            // size limit is dropped.
            graphViewViewport.setMinX(splSeries.getLowestValueX());
            // With scrollToEnd set to true, the view follows the new point, and points beyond
            // getGraphMaxPoints() are dropped from the start.
            splSeries.appendData(new DataPoint(timeValue, splSum / splCount), true, AppSettings.getInstance().getGraphMaxPoints());
            splPointsSeries.appendData(new DataPoint(timeValue, splSum / splCount), true, AppSettings.getInstance().getGraphMaxPoints());
            splCount = 1;
            splSum = SPLValue;
        } else {
            splCount++;
            splSum = splSum + SPLValue;

        }
    }

    public enum GraphMode {
        MAGNETIC_FIELD_VALUE
    }

    public enum GraphRefreshRate {
        /**
         * Intervals in milliseconds. With 0, any reading that arrives at least 1 ms after the last
         * plot adds a new point.
         */
        FASTEST(0), FAST(75), NORMAL(200), SLOW(350);
        public final long refreshRateValue;

        GraphRefreshRate(long rateValue) {
            this.refreshRateValue = rateValue;
        }
    }
}

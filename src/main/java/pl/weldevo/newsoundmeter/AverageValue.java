package pl.weldevo.newsoundmeter;

/**
 * The mean of the last readings, about one second at eight readings a second. Readings are put in
 * from the main thread and the average is read from the draw thread, hence synchronized.
 */
class AverageValue {
    private static final int SIZE = 8;
    private final float[] values = new float[SIZE];
    private int count;
    private int next;

    public synchronized void putValue(float value) {
        values[next] = value;
        next = (next + 1) % SIZE;
        if (count < SIZE) {
            count++;
        }
    }

    /**
     * 0 before the first reading.
     */
    public synchronized float getAverage() {
        float sum = 0;
        for (int i = 0; i < count; i++) {
            sum += values[i];
        }
        return count == 0 ? 0 : sum / count;
    }
}

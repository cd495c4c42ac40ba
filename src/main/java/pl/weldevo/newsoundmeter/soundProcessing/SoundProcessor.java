package pl.weldevo.newsoundmeter.soundProcessing;

import pl.weldevo.newsoundmeter.soundProcessing.interfaces.OnSamplesProcessedCallback;

/**
 * Responsible for calculating appropriate audio values
 */
public class SoundProcessor {

    private AFilter aFilter;

    private boolean aFilterStatus = false;

    private OnSamplesProcessedCallback onSamplesProcessedCallback;

    /**
     * Volatile because calibrate is called from the broadcast receivers while analyseSamples runs
     * on the processing thread.
     */
    private volatile int calibration;

    /**
     * Initialise the {@link AFilter} object and assign the callback to return the calculated values.
     */
    public SoundProcessor(OnSamplesProcessedCallback onSamplesProcessedCallback) {
        try {
            // The filter is built for this sample rate, which must match the one the recorder
            // uses.
            aFilter = AFilter.getAFilter(AudioSettings.SAMPLE_RATE);

        } catch (Exception e) {
            e.printStackTrace();
        }
        this.onSamplesProcessedCallback = onSamplesProcessedCallback;
    }

    /**
     * Set the A filter for {@link SoundProcessor}
     *
     * @param value if true A filter is applied, otherwise not
     */
    public void setFiltration(boolean value) {
        aFilterStatus = value;
    }

    /**
     * Set the calibration
     *
     * @param calibration user defined value
     */
    public void calibrate(int calibration) {
        this.calibration = calibration;
    }

    /**
     * Calculate the Level Equivalent Pressure
     *
     * @param samples array to be calculated
     * @param offset  always 0
     * @param size    always 5512
     * @return level equivalent pressure
     */
    private double calculateSPL(short[] samples, int offset, int size) {
        double rootMeanSquare = 0.0d;

        for (int i = offset; i < offset + size; i++) {
            // The product is computed in int. The largest, (-32768)², is 1073741824 and fits.
            rootMeanSquare += samples[i] * samples[i];
        }
        // size must be positive, since 0 would give NaN.
        rootMeanSquare /= size;
        rootMeanSquare = Math.sqrt(rootMeanSquare);

        // The level is relative to one sample unit. An RMS of 1000 gives 60, and all-zero samples
        // give negative infinity.
        double soundPressureLevel = 20d * Math.log10(rootMeanSquare);

        return calibration + soundPressureLevel;
    }

    /**
     * Apply A filter and <code>calculateSPL</code> and return the result to {@link RecordingService}
     *
     * @param samples array to be calculated
     * @param offset  always 0
     * @param size    always 5512
     */
    public void analyseSamples(short[] samples, int offset, int size) {
        short[] samplesTemp;
        if (aFilterStatus) {
            // apply receives the whole array, and offset and size are applied to its result.
            samplesTemp = aFilter.apply(samples);
        } else {
            samplesTemp = samples;
        }
        double returnedSPL = calculateSPL(samplesTemp, offset, size);
        onSamplesProcessedCallback.SPLProcessed(returnedSPL);
    }
}

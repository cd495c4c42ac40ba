package pl.weldevo.newsoundmeter.soundProcessing;

/**
 * A-weighting filter (IEC 61672): the analog curve's poles at 20.6 Hz (twice), 107.7 Hz,
 * 737.9 Hz and 12194 Hz (twice) with four zeros at 0 Hz, made digital by the bilinear transform
 * with pre-warped poles, as three biquad sections, and scaled to 0 dB at 1 kHz. The sections keep
 * their state between blocks, so a stream can be filtered block by block.
 */
public class AFilter {
    private static final double[] POLES_HZ = {20.598997, 20.598997, 107.65265, 737.86223, 12194.217, 12194.217};
    private final double[][] b = new double[3][];
    private final double[][] a = new double[3][];
    private final double[][] state = new double[3][2];
    private final double gain;

    private AFilter(int sampleRate) {
        double c = 2.0 * sampleRate;
        for (int i = 0; i < 3; i++) {
            double p = c * Math.tan(Math.PI * POLES_HZ[2 * i] / sampleRate);
            double q = c * Math.tan(Math.PI * POLES_HZ[2 * i + 1] / sampleRate);
            double d0 = (c + p) * (c + q);
            a[i] = new double[]{1, ((c + p) * (q - c) + (p - c) * (c + q)) / d0, (p - c) * (q - c) / d0};
            // The first two sections hold the four zeros at 0 Hz, the last one is a low pass.
            b[i] = i < 2 ? new double[]{1, -2, 1} : new double[]{1, 2, 1};
        }
        gain = 1 / response(1000.0 / sampleRate);
    }

    public static AFilter getAFilter(int sampleRate) {
        return new AFilter(sampleRate);
    }

    /**
     * Magnitude of the unscaled sections at a frequency given as a fraction of the sample rate.
     */
    private double response(double frequency) {
        double w = 2 * Math.PI * frequency;
        double magnitude = 1;
        for (int i = 0; i < 3; i++) {
            magnitude *= Math.hypot(b[i][0] + b[i][1] * Math.cos(w) + b[i][2] * Math.cos(2 * w),
                    b[i][1] * Math.sin(w) + b[i][2] * Math.sin(2 * w))
                    / Math.hypot(a[i][0] + a[i][1] * Math.cos(w) + a[i][2] * Math.cos(2 * w),
                    a[i][1] * Math.sin(w) + a[i][2] * Math.sin(2 * w));
        }
        return magnitude;
    }

    /**
     * Returns the filtered samples in a new array, clipped to the 16-bit range.
     */
    public short[] apply(short[] samples) {
        short[] filtered = new short[samples.length];
        for (int n = 0; n < samples.length; n++) {
            double x = samples[n] * gain;
            for (int i = 0; i < 3; i++) {
                // Transposed direct form II.
                double y = b[i][0] * x + state[i][0];
                state[i][0] = b[i][1] * x - a[i][1] * y + state[i][1];
                state[i][1] = b[i][2] * x - a[i][2] * y;
                x = y;
            }
            filtered[n] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(x)));
        }
        return filtered;
    }
}

/*
 * Callback that receives a block of read samples as an array range.
 */
package pl.weldevo.newsoundmeter.soundProcessing.interfaces;

public interface OnSamplesReadCallback {
    void samplesRead(short[] samples, int offset, int size);
}

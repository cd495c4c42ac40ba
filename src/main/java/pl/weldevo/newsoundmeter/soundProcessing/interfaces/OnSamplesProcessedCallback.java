package pl.weldevo.newsoundmeter.soundProcessing.interfaces;

/**
 * Listener for classes consuming the SPL processor's last SPL value
 */
public interface OnSamplesProcessedCallback {

    /**
     * Method being called when there is new SPL processor value
     * @param SPL The new SPL value
     */
    void SPLProcessed(double SPL);
}

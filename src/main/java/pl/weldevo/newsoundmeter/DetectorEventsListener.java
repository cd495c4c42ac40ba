/*
 * Callback that receives each new sound pressure level reading.
 */
package pl.weldevo.newsoundmeter;

interface DetectorEventsListener {
    void onSPLDataChanged(float SPLValue);
}

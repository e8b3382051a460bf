/*
 * Callback receiving the encoder and its new value after each tap.
 */
package eu.torrivan.annalisaremote;

interface BCDEncoderListener {
    void bcdValueChanged(BCDEncoder picker, double value);
}

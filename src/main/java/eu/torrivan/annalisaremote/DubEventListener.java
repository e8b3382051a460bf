/*
 * Callbacks for AnnaLisa updates, connection and disconnection.
 */
package eu.torrivan.annalisaremote;

public interface DubEventListener {
	void update(AnnaLisa annaLisa, int arg1);

	void deviceConnected(AnnaLisa annaLisa);

	void deviceDisconnected();
}

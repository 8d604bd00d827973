package de.seldelia.infoman.io.mifare;

/**
 * Listener for the events of a {@link Mifare} card reader: a tag in the field,
 * the reader's keep alive, errors and debug messages.
 */
public interface MifareAdapterListener {

	/**
	 * Called when the card reader has reported that it is alive.
	 */
	public void mifareAlive();

	/**
	 * Called with a debug message from the card reader.
	 * @param msg the debug message
	 */
	public void mifareDebug(String msg);

	/**
	 * Called when the card reader runs into an error (e.g. a missing keep alive).
	 * @param ex the error
	 */
	public void mifareError(Throwable ex);

	/**
	 * Called when a tag has entered the field of the card reader.
	 * @param serialNumber the (converted) serial number of the tag
	 */
	public void mifareTagInTheField(String serialNumber);
}

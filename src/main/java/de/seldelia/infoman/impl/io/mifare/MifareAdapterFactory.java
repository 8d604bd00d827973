/*
 * Chooses a Mifare adapter from configuration properties, checking the CAN adapter first, so CAN
 * wins when both are enabled.
 */
package de.seldelia.infoman.impl.io.mifare;

import java.util.Properties;

public final class MifareAdapterFactory {

	private MifareAdapterFactory() {}
	
	public static MifareAdapter createAdapter(final Properties properties) {
		MifareAdapter adapter = null;
		if (MifareCANAdapter.isEnabled(properties)) {
			adapter = new MifareCANAdapter();
		} else if (MifareUSBAdapter.isEnabled(properties)) {
			adapter = new MifareUSBAdapter();
		}
		// Null when neither adapter is enabled; callers must check.
		return adapter;
	}

}

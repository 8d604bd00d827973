package de.seldelia.infoman.io;

import java.util.Properties;

/**
 * Basis Interface fuer Plattformabhaengige Dienste.
 *
 */
public interface InfomanPlattformService {
	/**
	 * @param parameters Konfiguration des Services
	 * @throws Exception kann unterschiedliche gewerfen.
	 */
	public void initService (Properties parameters) throws Exception;
}

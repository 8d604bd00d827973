/*
 * Builds a platform service from a Properties configuration and may throw any exception.
 */
package de.seldelia.infoman.io;

import java.util.Properties;

public interface InfomanPlattformServiceFactory {
	InfomanPlattformService create(final Properties props) throws Exception;
}

/*
 * Provides two helpers for the status pages: filling MessageFormat templates with parameter
 * arrays, and reading classpath resources into byte arrays. Formatting failures are logged and
 * yield an empty string, while resource problems are thrown to the caller.
 */
package de.seldelia.infoman.impl.status;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Convinience methods for status page templates.
 * 
 */
public final class TemplateUtil {

	/**
	 * The logging instance.
	 */
	private static final Log log = LogFactory.getLog(TemplateUtil.class);

	/**
	 * The default constructor.
	 * 
	 */
	private TemplateUtil() {
		// nothing to do;
	}

	/**
	 * Replaces {0}, {1}, … in the template with the matching array entries; for example "a {0}"
	 * with ["x"] gives "a x". When trace logging is on, params must not be null.
	 */
	public static String fillTemplate(String template, Object[] params) {
		log.trace("fillTemplate()");
		// If formatting throws, this empty string is returned and the error is only logged, so a
		// broken template shows up as missing text.
		String result = "";
		if (log.isTraceEnabled()) {
			StringBuffer paramInfo = new StringBuffer();
			for (int i = 0; i < params.length; i++) {
				paramInfo.append(params[i]);
				paramInfo.append(',');
			}
			log.trace("fillTemplate() template: " + template + " params: "
					+ paramInfo.toString());
		}
		try {
			result = MessageFormat.format(template, params);
			if (log.isTraceEnabled()) {
				log.trace("fillTemplate() - done result: " + result);
			}
		} catch (Exception e) {
			log.error("fillTemplate() runs into:", e);
		}

		return result;
	}

	/**
	 * A blank name is rejected with IllegalArgumentException, and a resource that cannot be found
	 * raises FileNotFoundException instead of returning null.
	 */
	public static byte[] readRessource(String ressourceName) throws IOException {
		if (ressourceName == null || ressourceName.trim().equals("")) {
			throw new IllegalArgumentException(
					"parameter ressourceName cannot be null or empty");
		}
		// A name starting with "/" resolves from the classpath root; otherwise it is resolved
		// relative to this class's package.
		InputStream in = TemplateUtil.class
				.getResourceAsStream(ressourceName);
		if (in == null) {
			throw new FileNotFoundException(
					"ressource not found. ressource: '" + ressourceName + "'");
		}
		try {
			return IOUtils.toByteArray(in);
		} finally {
			// Closing in finally releases the stream even when reading fails.
			IOUtils.closeQuietly(in);
		}
	}
}

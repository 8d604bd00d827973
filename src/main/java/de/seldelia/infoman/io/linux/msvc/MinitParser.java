/*
 * Builds a MinitService from Properties entries that share a key prefix. With prefix "svc" it
 * reads svc.name, then svc.run or svc.runExecutable, svc.respawn, svc.sync, svc.params and
 * svc.depends, plus a nested logging service under svc.log parsed by the same method. All methods
 * are static, and a missing or blank name at any level ends in an IOException.
 */
package de.seldelia.infoman.io.linux.msvc;

import de.seldelia.util.config.ConfigParserUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class MinitParser {
	private static final String MINIT_SERVICE_NAME_KEY = "name";
	private static final String MINIT_SERVICE_RUN_KEY = "run";
	private static final String MINIT_SERVICE_RUN_EXEC_KEY = "runExecutable";
	private static final String MINIT_SERVICE_SYNC_KEY = "sync";
	private static final String MINIT_SERVICE_RESPAWN_KEY = "respawn";
	private static final String MINIT_SERVICE_PARAMS_KEY = "params";
	private static final String MINIT_SERVICE_DEPENDS_KEY = "depends";
	private static final String MINIT_SERVICE_LOG_SERVICE_KEY = "log";
	private static final Log log = LogFactory.getLog(MinitParser.class);
	private static final String RESOURCE_PREFIX = "resource:";
	
	protected MinitParser() {
		super();
	}
	
	public static MinitService parse(final Properties properties, String keyPrefix) throws IOException {
		String key;
		// The dot is appended here, so callers pass the prefix without one; keyPrefix is reused
		// for every key below.
		keyPrefix = new StringBuffer().append(keyPrefix).append(".").toString();
		MinitService minitService = new MinitService();
		
		key = new StringBuffer().append(keyPrefix).append(MINIT_SERVICE_NAME_KEY).toString();
		// The name is mandatory: a missing key goes to the else branch and a blank value is
		// rejected here, both with an IOException after logging.
		if (properties.containsKey(key)) { // parse name
			String name = StringUtils.trimToNull(properties.getProperty(key));
			if (name == null) {
				if (log.isErrorEnabled()) log.error(new StringBuffer("parse() service name is empty for: ").append(keyPrefix).toString());
				throw new IOException(new StringBuffer("parse() invalid service name for: ").append(keyPrefix).toString());
			}
			minitService.setName(name);
			// parse run
			key = new StringBuffer().append(keyPrefix).append(MINIT_SERVICE_RUN_KEY).toString();
			// A run key, even a blank one, takes precedence: runExecutable is only consulted when
			// run is absent, and a blank run just leaves the service without either form.
			if (properties.containsKey(key)) {
				String run = StringUtils.trimToNull(properties.getProperty(key));
				if (run == null) {
					if (log.isWarnEnabled()) log.warn(new StringBuffer("parse() run is empty for: ").append(key).toString());
				} else minitService.setRun(new File(run));
			} else { // try run executable
				key = new StringBuffer().append(keyPrefix).append(MINIT_SERVICE_RUN_EXEC_KEY).toString();
				if (properties.containsKey(key)) {
					String run = StringUtils.trimToNull(properties.getProperty(key));
					InputStream in;
					// With the resource: prefix, the rest is looked up on the classpath relative
					// to this class, with a leading slash meaning the classpath root; otherwise it
					// is opened as a file path, which throws FileNotFoundException if the file is
					// absent.
					if (run.startsWith(RESOURCE_PREFIX)) {
						run = run.substring(RESOURCE_PREFIX.length());
						in = MinitParser.class.getResourceAsStream(run);
					} else {
						in = new FileInputStream(run);
					}
					// The whole stream is read into memory as the executable's bytes, and the
					// finally block closes it even if reading fails.
					try {
						minitService.setRunExecutable(IOUtils.toByteArray(in));
					} finally {
						IOUtils.closeQuietly(in);
					}
				}
			}
			
			// parse respawn
			key = new StringBuffer().append(keyPrefix).append(MINIT_SERVICE_RESPAWN_KEY).toString();
			if (properties.containsKey(key)) {
				// Absent respawn and sync keys leave both flags false.
				boolean respawn = ConfigParserUtil.parseBoolean(properties.getProperty(key));
				minitService.setRespawn(respawn); 
			}
			// parse sync
			key = new StringBuffer().append(keyPrefix).append(MINIT_SERVICE_SYNC_KEY).toString();
			if (properties.containsKey(key)) {
				boolean sync = ConfigParserUtil.parseBoolean(properties.getProperty(key));
				minitService.setSync(sync);
			}
			// parse params
			key = new StringBuffer().append(keyPrefix).append(MINIT_SERVICE_PARAMS_KEY).toString();
			// Params and depends become whitespace-separated token lists, or null when the key is
			// absent or blank.
			minitService.setParams(getValueTokenList(key, properties));
			// parse depends 
			key = new StringBuffer().append(keyPrefix).append(MINIT_SERVICE_DEPENDS_KEY).toString();
			minitService.setDepends(getValueTokenList(key, properties));
			// parse logging service
			key = new StringBuffer().append(keyPrefix).append(MINIT_SERVICE_LOG_SERVICE_KEY).toString();
			// A logging service is recognised only by svc.log.name; recursing with prefix svc.log
			// reads its run, params and further svc.log.log entries the same way.
			final String logServiceNameKey = new StringBuffer().append(key).append(".").append(MINIT_SERVICE_NAME_KEY).toString();
			if (properties.containsKey(logServiceNameKey) && (minitService.getLog() == null)) 
				minitService.setLog(parse(properties, key));
		} else {
			if (log.isErrorEnabled()) log.error(new StringBuffer("parse() no name key found for: ").append(key).toString());
			throw new IOException(new StringBuffer("parse() name key not found in configuration for: ").append(keyPrefix).toString());
		}
		
		return minitService;
	}
	
	protected static List getValueTokenList(final String key, final Properties configuration) {
		final List paramList;
		if (configuration.containsKey(key)) { // parse valueTokenList
			// Example: " a b\tc " yields [a, b, c]; a blank value is logged as a warning and gives
			// null, not an empty list.
			String params = StringUtils.trimToNull(configuration.getProperty(key).trim());
			if (params == null) {
				paramList = null;
				log.warn(new StringBuffer("getValueTokenList() no value tokens found for key: ").append(key).toString());
			} else {
				StringTokenizer tokenizer = new StringTokenizer(params);
				paramList = new ArrayList(tokenizer.countTokens());
				while (tokenizer.hasMoreTokens()) paramList.add(tokenizer.nextToken());
			}
		} else paramList = null;
		return paramList;
	}
	
}

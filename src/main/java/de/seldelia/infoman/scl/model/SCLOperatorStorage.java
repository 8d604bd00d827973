package de.seldelia.infoman.scl.model;

import de.seldelia.infoman.api.user.InfomanUser;
import de.seldelia.util.io.LazyIOUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class for storing SCL-Operatorname.
 */
public class SCLOperatorStorage {
	/** Logger for this class. **/
	private static final Log log = LogFactory.getLog(SCLOperatorStorage.class);
	/** Key under which the last inspectionUser is saved in SCLOperatorStorage. **/
	private static final String LAST_USER_KEY = "lastUser";
	/** File the operator store is kept in. **/
	private final File sclOperatorFile;
	/** Save SCLOperator. **/
	private final Properties operatorStore = new Properties();

	/**
	 * Creates a new SCLOperatorStorage.
	 */
	public SCLOperatorStorage() {
		this(new File(System.getProperty("user.dir") + File.separator + "scl", "operatorStore"));
	}

	/**
	 * Creates a new SCLOperatorStorage.
	 * 
	 * @param sclOperatorFile The file for storing SCLOperator.
	 */
	public SCLOperatorStorage(final File sclOperatorFile) {
		if (sclOperatorFile == null) {
			throw new IllegalArgumentException("parameter sclOperatorFile cannot be null");
		}
		this.sclOperatorFile = sclOperatorFile;
	}

	/**
	 * Removes entries from the store, which are older than the given time.
	 * 
	 * @param keepTime timestamp: do not remove after this time
	 */
	public synchronized void clean(final long keepTime) {
		// iterate over usernames except last user
		final Iterator it = operatorStore.keySet().iterator();
		while (it.hasNext()) {
			final String userId = (String)it.next();
			if (!userId.equals(LAST_USER_KEY)) {
				// parse time entry
				final long loginTime = getLastLoginTime(userId);
				if (loginTime != 0 && loginTime < keepTime) {
					it.remove();
				}
			}
		}
		// check last user entry
		final String lastUserId = operatorStore.getProperty(LAST_USER_KEY);
		final long loginTime = lastUserId == null ? 0L : getLastLoginTime(lastUserId);
		if (loginTime == 0) {
			operatorStore.remove(LAST_USER_KEY);
		}
		// save to disk
		save();
	}

	/**
	 * Returns the last inspection time for the given user.
	 * 
	 * @param user
	 * @return 0L if no time is stored
	 */
	public long getLastLoginTime(final InfomanUser user) {
		return getLastLoginTime(user.getId());
	}

	/**
	 * Checks weather the given operator is a different one than the last SCL operator.
	 * 
	 * @param user The current operator
	 * @return <code>true</code> if the current operator is different to the last operator.
	 */
	public synchronized boolean isUserChanged(final InfomanUser user) {
		final String lastUserId = StringUtils.trimToNull(operatorStore.getProperty(LAST_USER_KEY));
		if (lastUserId == null || !lastUserId.equals(user.getId())) {
			return true;
		}
		return false;
	}

	/** Loads SCLOperatorStorage from SCLOperatorFile. */
	public synchronized void load() throws IOException {
		operatorStore.clear();
		if (sclOperatorFile.exists()) {
			final InputStream in = new FileInputStream(sclOperatorFile);
			try {
				operatorStore.load(in);
			}
			finally {
				in.close();
			}
		}
	}

	/**
	 * Store the inspection time for a certain operator.
	 * 
	 * @param user The current operator
	 * @param inspectionTime The inspection time to be stored
	 */
	public synchronized void setLastSCLinspection(final InfomanUser user, final long inspectionTime) {
		operatorStore.setProperty(user.getId(), Long.toString(inspectionTime));
		operatorStore.setProperty(LAST_USER_KEY, user.getId());
		save();
	}

	/**
	 * Reads the last login time for an operator from the store.
	 * 
	 * @param userId The operator id
	 * @return A timestamp for the last inspection
	 */
	protected synchronized long getLastLoginTime(final String userId) {
		final String time = StringUtils.trimToNull(operatorStore.getProperty(userId));
		if (time != null) {
			return Long.parseLong(time);
		}
		return 0L;
	}

	/**
	 * Saves the storage if changed.
	 */
	protected synchronized void save() {
		try {
			if (!sclOperatorFile.exists()) {
				FileUtils.touch(sclOperatorFile);
			}
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			operatorStore.store(out, "");
			LazyIOUtil.writeIfNecessary(sclOperatorFile, out.toByteArray());
		}
		catch (final Exception ex) {
			log.error("save() runs into", ex);
		}
	}
}

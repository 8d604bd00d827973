/*
 * Mirrors MinitService objects to and from a directory tree under a configuration directory,
 * /etc/minit/ by default. Each service gets a directory named after it, holding depends and params
 * with one entry per line, a run file that is either a symbolic link or an executable, empty sync
 * and respawn marker files, and an optional log subdirectory for the nested logging service.
 * create writes a service and reports whether anything on disk changed, get reads one back, and
 * isExisting and remove act on the directory.
 */
package de.seldelia.infoman.io.linux.msvc;

import de.seldelia.infoman.io.linux.file.FilePermissionUtil;
import de.seldelia.infoman.io.linux.file.SymbolicLinkUtil;
import de.seldelia.util.io.LazyIOUtil;
import de.seldelia.util.lang.NotResetableBoolean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MinitUtil {
	private static final String DEFAULT_CONF_DIRECTORY = "/etc/minit/";
	private static final String DEPENDS_FILENAME = "depends";
	private static final String PARAMS_FILENAME = "params";
	private static final String RESPAWN_FILENAME = "respawn";
	private static final String SYNC_FILENAME = "sync";
	private static final String LOG_DIRECTORY = "log";

	private static final String RUN_FILENAME = "run";
	private static final Log log = LogFactory.getLog(MinitUtil.class);
	private String configurationDirectory = DEFAULT_CONF_DIRECTORY;
	
	public MinitUtil() {
		
	}
	
	public MinitUtil(final String configurationDirectory) {
		this.setConfigurationDirectory(configurationDirectory);
	}

	public boolean create(MinitService service) throws IOException {
		if (log.isTraceEnabled()) log.trace(new StringBuffer("create() ").append(service).toString());
		// Every step's change flag is passed to modified, and its final value is what create
		// returns.
		NotResetableBoolean modified = new NotResetableBoolean();
		File serviceDir = this.createServiceDirecotry(service);
		// A plain file occupying the service path is deleted first so forceMkdir can create the
		// directory; forceMkdir throws IOException if it still cannot.
		if (serviceDir.exists() && (! serviceDir.isDirectory())) { 
			modified.setValue(FileUtils.deleteQuietly(serviceDir));
		}
		FileUtils.forceMkdir(serviceDir);
		
		modified.setValue(update(new File(serviceDir, DEPENDS_FILENAME), service.getDepends()));
		modified.setValue(update(new File(serviceDir, PARAMS_FILENAME), service.getParams()));
		
		File run = new File(serviceDir, RUN_FILENAME);
		if (service.isRunSymbolicLink()) {
			modified.setValue(SymbolicLinkUtil.create(run, new File(service.getRun().getAbsolutePath())));
		} else {
			// An existing symbolic link is removed before writing bytes so the write does not land
			// in the link's target, and the run file is deleted when there are no bytes.
			if (SymbolicLinkUtil.isSymbolicLink(run) || (service.getRunExecutable() == null)) 
				modified.setValue(FileUtils.deleteQuietly(run));
			if (service.getRunExecutable() != null)
				modified.setValue(LazyIOUtil.writeIfNecessary(run, service.getRunExecutable()));
		}
		// A run file that is present but cannot be executed is made executable, which counts as a
		// change.
		if (run.exists()) {
			FilePermissionUtil permUtil = new FilePermissionUtil(run);
			if (! permUtil.canExecute()) {
				modified.setValue(true);
				permUtil.setExecutable(true);
			}
		}
		// Sync and respawn are stored by presence alone: true writes an empty file and false
		// deletes it, matching the exists checks in get.
		modified.setValue(update(new File(serviceDir, SYNC_FILENAME), service.isSync() ? Collections.EMPTY_LIST : null));
		modified.setValue(update(new File(serviceDir, RESPAWN_FILENAME), service.isRespawn() ? Collections.EMPTY_LIST : null));
		if (service.getLog() == null) modified.setValue(FileUtils.deleteQuietly(new File(serviceDir, LOG_DIRECTORY)));
		else {
			MinitService logService = service.getLog();
			// Renames the caller's logging service to <name>/log so the recursive call places it
			// inside this service's directory.
			logService.setName(new StringBuffer().append(service.getName()).append(File.separator).append(LOG_DIRECTORY).toString());
			modified.setValue(this.create(logService));
		}
		
		if (log.isTraceEnabled()) log.trace(new StringBuffer("create() modified: ").append(modified.isValue()).toString());
		return modified.isValue();
	}
	
	public MinitService get(final String service) throws IOException {
		if (service == null) throw new IllegalArgumentException("parameter service cannot be null");
		File serviceDir = this.createServiceDirecotry(service);
		if (log.isTraceEnabled()) log.trace(serviceDir);
		if (serviceDir.exists() && serviceDir.isDirectory()) {
			MinitService minitService = new MinitService(service);
			File depends = new File(serviceDir, DEPENDS_FILENAME); 
			// Absent depends or params files leave those lists null; run is read as a link target
			// or as bytes.
			if (depends.exists()) minitService.setDepends(FileUtils.readLines(depends));
			File params = new File(serviceDir, PARAMS_FILENAME);
			if (params.exists()) minitService.setParams(FileUtils.readLines(params));
			File run = new File(serviceDir, RUN_FILENAME);
			if (run.exists()) {
				if (SymbolicLinkUtil.isSymbolicLink(run)) minitService.setRun(SymbolicLinkUtil.readlink(run));
				else minitService.setRunExecutable(FileUtils.readFileToByteArray(run));
			}
			File logServiceDir = new File(serviceDir, LOG_DIRECTORY);
			if (logServiceDir.exists() && logServiceDir.isDirectory())
				minitService.setLog(get(new StringBuffer().append(minitService.getName()).append(File.separator).append(LOG_DIRECTORY).toString()));
			minitService.setSync(new File(serviceDir, SYNC_FILENAME).exists());
			minitService.setRespawn(new File(serviceDir, RESPAWN_FILENAME).exists());
			return minitService;
		} else throw new FileNotFoundException(serviceDir.getName());
	}
	
	/**
	 * @return the configurationDirectory
	 */
	public String getConfigurationDirectory() {
		return configurationDirectory;
	}
	
	public boolean isExisting(final MinitService service) throws IOException {
		return isExisting(service.getName());
	}
	
	public boolean isExisting(final String service) throws IOException {
		final File serviceDir = this.createServiceDirecotry(service);
		return (serviceDir.exists() && serviceDir.isDirectory()); 
	}
	
	public boolean remove(final String service) throws IOException {
		final File dirService = this.createServiceDirecotry(service);
		// Deletes the whole tree, including the log subdirectory, and returns false instead of
		// throwing on failure.
		return FileUtils.deleteQuietly(dirService);
	}
	
	/**
	 * @param configurationDirectory the configurationDirectory to set
	 */
	public void setConfigurationDirectory(final String configurationDirectory) {
		if (configurationDirectory == null) throw new IllegalArgumentException("parameter configurationDirectory can't be null");
		this.configurationDirectory = configurationDirectory;
	}

	protected File createServiceDirecotry(MinitService service) {
		return createServiceDirecotry(service.getName());
	}

	/**
	 * Adds a separator only when one is missing: "/etc/minit" and "getty/log" give
	 * /etc/minit/getty/log, which is how nested log names reach their subdirectories.
	 */
	protected File createServiceDirecotry(String service) {
		if (this.configurationDirectory == null)
			throw new IllegalStateException("configurationDirectory can't be null");
		String directory;
		if (! this.configurationDirectory.endsWith(File.separator)) 
			directory = new StringBuffer(configurationDirectory).append(File.separator).toString();
		else directory = configurationDirectory;
		return new File(new StringBuffer(directory).append(service).toString());
	}

	protected boolean update(File file, List content) throws IOException {
		if (content == null) return FileUtils.deleteQuietly(file);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A null line ending selects the platform separator, so [a, b] becomes a\nb\n on Linux,
		// and an empty list writes zero bytes.
		IOUtils.writeLines(content, null, out);
		return LazyIOUtil.writeIfNecessary(file, out.toByteArray());
	}
}

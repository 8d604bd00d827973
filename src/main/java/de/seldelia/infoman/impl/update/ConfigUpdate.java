package de.seldelia.infoman.impl.update;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigUpdate {

	private final static Log log = LogFactory
			.getLog(ConfigUpdate.class);

	private File configurationFile;
	
	private String configurationChecksum;
	private String configurationChecksumType;
	
	private String configurationFilename;
	
	private String configurationLinkname;
	
	
	private String name;
	
	public String getConfigurationChecksum() {
		return configurationChecksum;
	}
	
	public String getConfigurationChecksumType() {
		return configurationChecksumType;
	}
	
	public File getConfigurationFile() {
		return configurationFile;
	}

	/**
	 * Returns the configuration name, e.g. the relative or absolute filename of the configuration. 
	 * @return The name of the configuration
	 */
	public String getConfigurationFilename() {
		if (log.isTraceEnabled()) {
			log.trace("getConfigurationName(): return '" + configurationFilename + "'");
		}
		return configurationFilename;
	}
	
	public String getConfigurationLinkname (){
		return configurationLinkname;
	}

	/**
	 * Will give the relative name, depending on the absolute (start with /) or relative (no / at start) configuration name.
	 * e.g. if you call with "/etc/logging.xml" you will get "logging.xml"<br> 
	 * but if you call with "logging.xml" you will get the same result.
	 * @return The relative name of the configuration filename
	 */
	public String getConfigurationNameRelative() {
		log.debug("getConfigurationTargetDir()");
		
		if (this.isConfigurationNameAbsolute()) {	
			return  FilenameUtils.getName(this.getConfigurationFilename());
		}
		else {
			return this.getConfigurationFilename();
		}
	}
	
	/**
	 * Will give the path where the configuration should be stored.
	 * @return The path where the configuration should be stored.
	 */
	public String getConfigurationTargetDir() {
		log.debug("getConfigurationTargetDir()");
		if (this.isConfigurationNameAbsolute()) {
			return FilenameUtils.getFullPath(this.getConfigurationFilename());
		}
		else {
			// TODO make this configurable
			return "/home/infoman/";
		}
	}
	
	public String getName() {
		return name;
	}
	
	public boolean isConfigurationNameAbsolute () {
		return new File(this.getConfigurationFilename()).isAbsolute();		
	}
	
	public void setConfigurationChecksum(String configChecksum) {
		configurationChecksum = configChecksum;
	}
	
	public void setConfigurationChecksumType(String configChecksumType) {
		if (log.isTraceEnabled()) {
			log.trace("getConfigurationName(): configurationName = '" + configurationFilename + "'");
		}
		configurationChecksumType = configChecksumType;
	}

	public void setConfigurationFile(File configurationFile) {
		this.configurationFile = configurationFile;
	}

	public void setConfigurationFilename(String configName) {
		if (configName.indexOf(' ') > 0)
			throw new IllegalArgumentException("configname: whitespaces are not allowed");
		this.configurationFilename = configName;
	}
	
	public void setConfigurationLinkname(String configLink) {
		if (configLink.indexOf(' ') > 0)
			throw new IllegalArgumentException("linkname: whitespaces are not allowed");
		this.configurationLinkname = configLink;
	}

	public void setName(String name) {
		this.name = name;
	}

}

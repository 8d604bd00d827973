/*
 * Describes one service as plain mutable data: name, dependency and parameter lists, respawn and
 * sync flags, an optional nested logging service, and a run program given either as a file path or
 * as raw bytes. The two run setters clear each other, so at most one run form is set at a time.
 * equals and hashCode compare all fields, including the nested logging service recursively.
 */
package de.seldelia.infoman.io.linux.msvc;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class MinitService {
	
	private File run;
	private List depends;
	private List params;
	private MinitService logger;
	private String name;
	private byte[] runExecutable;
	private boolean respawn;
	private boolean sync;
	
	public MinitService() {

	}
	
	public MinitService(String name) {
		this.setName(name);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (! (obj instanceof MinitService)) return false;
		if (this == obj) return true;
		MinitService that = (MinitService)obj;
		EqualsBuilder eqBuilder = new EqualsBuilder();
		eqBuilder.append(this.name, that.name);
		eqBuilder.append(this.depends, that.depends);
		eqBuilder.append(this.params, that.params);
		eqBuilder.append(this.respawn, that.respawn);
		eqBuilder.append(this.sync, that.sync);
		eqBuilder.append(this.run, that.run);
		// EqualsBuilder compares byte arrays element by element, so two services holding identical
		// executable bytes are equal.
		eqBuilder.append(this.runExecutable, that.runExecutable);
		eqBuilder.append(this.logger, that.logger);
		return eqBuilder.isEquals();
	}
	
	/**
	 * @return the depends
	 */
	public List getDepends() {
		// Returns the stored list itself, so changes made through it alter this service and its
		// hash code.
		return depends;
	}
	/**
	 * @return the log
	 */
	public MinitService getLog() {
		return logger;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return the params
	 */
	public List getParams() {
		return params;
	}
	/**
	 * @return the run
	 */
	public File getRun() {
		return run;
	}
	
	
	/**
	 * @return the runExecutable
	 */
	public byte[] getRunExecutable() {
		return runExecutable;
	}
	
	public int hashCode() {
		HashCodeBuilder hc = new HashCodeBuilder();
		hc.append(this.getName());
		hc.append(this.getDepends());
		hc.append(this.getParams());
		hc.append(this.isRespawn());
		hc.append(this.isSync());
		hc.append(this.getRun());
		// Derived from run, so it adds no information beyond getRun and keeps equal objects
		// hashing equally.
		hc.append(this.isRunSymbolicLink());
		hc.append(this.getRunExecutable());
		hc.append(this.getLog());
		return hc.toHashCode();
	}
	
	
	/**
	 * @return the respawn
	 */
	public boolean isRespawn() {
		return respawn;
	}
	/**
	 * False means the run program is held as bytes or is not set at all.
	 */
	public boolean isRunSymbolicLink() {
		return (run != null);
	}
	
	
	/**
	 * @return the sync
	 */
	public boolean isSync() {
		return sync;
	}
	
	/**
	 * @param depends the depends to set
	 */
	public void setDepends(List depends) {
		this.depends = depends;
	}
	/**
	 * @param log the log to set
	 */
	public void setLog(MinitService log) {
		this.logger = log;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @param params the params to set
	 */
	public void setParams(List params) {
		this.params = params;
	}
	/**
	 * @param respawn the respawn to set
	 */
	public void setRespawn(boolean respawn) {
		this.respawn = respawn;
	}
	/**
	 * Clears the byte form; setRun(null) therefore leaves neither run form set.
	 */
	public void setRun(File run) {
		this.run = run;
		runExecutable = null;
	}
	
	
	
	/**
	 * @param runExecutable the runExecutable to set
	 */
	public void setRunExecutable(byte[] runExecutable) {
		// Clears the file form, which makes isRunSymbolicLink return false.
		this.runExecutable = runExecutable;
		run = null;
	}
	
	
	/**
	 * @param sync the sync to set
	 */
	public void setSync(boolean sync) {
		this.sync = sync;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// The run path and executable bytes are left out, but the nested logging service is
		// printed in full through its own toString.
		ToStringBuilder toStringBuilder = new ToStringBuilder(this);
		toStringBuilder.append("name", this.getName());
		toStringBuilder.append("isSymbolicLink", this.isRunSymbolicLink());
		toStringBuilder.append("isRespawn", this.isRespawn());
		toStringBuilder.append("isSync", this.isSync());
		toStringBuilder.append("log", this.getLog());
		toStringBuilder.append("depends", this.getDepends());
		toStringBuilder.append("params", this.getParams());
		return toStringBuilder.toString();
	}
	
	
}

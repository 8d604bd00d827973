/*
 * Value object for one upload: an id, a name and metadata set at construction, plus a file or
 * in-memory content attached later through setters. equals, hashCode and toString all cover these
 * five fields.
 */
package de.seldelia.datasync;

import java.io.File;
import java.util.Properties;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class UploadDataSyncResource {

	final long resourceId;

	final String name;
	
	private final Properties properties;
	private File file;
	/**
	 * Either this or file may be set; nothing here requires one or forbids both.
	 */
	private byte[] content;
	
	/**
	 * No argument is checked, so name and meta may be null; the builders treat a null field as
	 * equal only to null.
	 */
	public UploadDataSyncResource(long id, String name, Properties meta){
		
		this.resourceId = id;
		this.properties = meta;
		this.name = name;
	}

	public boolean equals(Object obj) {
		
		if(!(obj instanceof UploadDataSyncResource)) return false;
		if (this == obj) return true;
		
		UploadDataSyncResource rhs = (UploadDataSyncResource) obj;
		
		EqualsBuilder eqBuilder = new EqualsBuilder();
		// EqualsBuilder compares arrays element by element, so two resources with separate but
		// identical content arrays are equal.
		eqBuilder.append(this.content,rhs.content);
		eqBuilder.append(this.file,rhs.file);
		eqBuilder.append(this.name,rhs.name);
		eqBuilder.append(this.getProperties(),rhs.getProperties());
		eqBuilder.append(this.resourceId,rhs.resourceId);
		return eqBuilder.isEquals();
	}

	public byte[] getContent() {
		return content;
	}

	public File getFile() {
		return file;
	}
	
	public Properties getProperties() {
		return properties;
	}

	public int hashCode() {

		HashCodeBuilder hc = new HashCodeBuilder();
		
		// HashCodeBuilder likewise hashes array elements, matching equals; because file and
		// content are mutable, calling a setter after storing an instance in a hash set changes
		// its hash.
		hc.append(this.content);
		hc.append(this.file);
		hc.append(this.name);
		hc.append(this.getProperties());
		hc.append(this.resourceId);
		
		return hc.toHashCode();
	}

	public void setContent(byte[] content) {
		// The array is stored as passed, so later writes to it by the caller show through
		// getContent and change equality.
		this.content = content;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String toString() {
		
		ToStringBuilder builder = new ToStringBuilder(this);
		
		builder.append("id", this.resourceId);
		builder.append("name", this.name);
		builder.append("properties", this.getProperties());
		builder.append("content", this.getContent());
		
		if(this.getFile()!=null) builder.append("file",this.getFile().getAbsolutePath());
		else builder.append("file","notSet");
		
		return builder.toString();
	}
}

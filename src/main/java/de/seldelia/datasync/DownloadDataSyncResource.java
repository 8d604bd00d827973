/*
 * Value object pairing a resource id with a local file and its metadata properties, compared,
 * hashed and printed by all three so instances can serve as map or set keys.
 */
package de.seldelia.datasync;

import java.io.File;
import java.util.Properties;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class DownloadDataSyncResource {

	final long resourceId;
	
	private final File file;
	private final Properties properties;
	
	public DownloadDataSyncResource(long resourceId, File file, Properties meta){
		
		// File and metadata are both required; the id is not checked.
		if(file==null || meta==null) throw new IllegalArgumentException();
		
		this.resourceId = resourceId;
		
		// The Properties object is kept as passed, not copied; since equals and hashCode read it,
		// changing it later changes the hash of an instance already stored in a hash set.
		this.properties = meta;
		this.file = file;
	}

	public boolean equals(Object obj) {
		
		// The instanceof test also returns false for null.
		if(!(obj instanceof DownloadDataSyncResource)) return false;
		if (this == obj) return true;
		
		DownloadDataSyncResource rhs = (DownloadDataSyncResource) obj;
		
		EqualsBuilder eqBuilder = new EqualsBuilder();
		eqBuilder.append(this.getFile(),rhs.getFile());
		eqBuilder.append(this.getProperties(),rhs.getProperties());
		eqBuilder.append(this.resourceId,rhs.resourceId);
		return eqBuilder.isEquals();
	}

	public File getFile() {
		return file;
	}

	public Properties getProperties() {
		return properties;
	}

	public int hashCode() {

		// Uses the same three fields as equals, so equal instances get equal hashes.
		HashCodeBuilder hc = new HashCodeBuilder();
		
		hc.append(this.getFile());
		hc.append(this.getProperties());
		hc.append(this.resourceId);
		
		return hc.toHashCode();
	}

	public String toString() {
		
		ToStringBuilder builder = new ToStringBuilder(this);
		
		builder.append("resourceId", this.resourceId);
		builder.append("properties", this.getProperties());
		
		if(this.getFile()!=null) builder.append("file",this.getFile().getAbsolutePath());
		else builder.append("file","notSet");
		
		return builder.toString();
	}
}

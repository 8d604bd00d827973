/*
 * Holds a user id and a set of permission strings, built either directly or by parsing text of the
 * form "id {p1, p2}". toString writes that same form back. Equality and hashing combine the id and
 * the permissions.
 */
package de.seldelia.infoman.user;

import de.seldelia.infoman.api.user.InfomanUser;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class InfomanUserImpl implements InfomanUser {

	private Set permissions = new HashSet();
	
	private final String id;
	
	public InfomanUserImpl(String id, Set permissions) {
		this.id = id;
		this.permissions = permissions;
	}
	
	/**
	 * Text without a brace becomes the id unchanged; otherwise the id is the trimmed text before
	 * the first brace. Permissions are the comma-separated, trimmed entries up to the last closing
	 * brace, e.g. "abc {read, write}" gives id "abc" with permissions read and write.
	 */
	public InfomanUserImpl(String id) {
		
		if (StringUtils.contains(id, "{")) {

			int index = id.indexOf('{');
			
			this.id = id.substring(0, index).trim();

			// index is moved past the opening brace so the substring starts at the first
			// permission.
			String[] permissionsList = StringUtils.split(id.substring(index += 1, id.lastIndexOf("}")), ",");
			
			for (int i = 0; i < permissionsList.length; ++i) {
				this.permissions.add( permissionsList[i].trim() );
			}
			
		} else {
			
			this.id = id;
					
		}
		
	}
	
	public boolean equals(Object obj) {

		// A null argument fails instanceof, so null compares unequal.
		if (! (obj instanceof InfomanUserImpl)) {
			return false;
		}
		
	    if ( this == obj ) return true;

		InfomanUserImpl that = (InfomanUserImpl) obj;
		
		EqualsBuilder eqBuilder = new EqualsBuilder();
	
		eqBuilder.append(this.id, that.id);
		eqBuilder.append(this.permissions, that.permissions);
	    
		return eqBuilder.isEquals();
	}

	/**
	 * @see de.seldelia.infoman.api.user.InfomanUser#getId()
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * @return the permissions
	 */
	public Set getPermissions() {
		return permissions;
	}

	public boolean hasPermission(String expectedPermission) {
		return permissions.contains(expectedPermission);
	}
	
	/**
	 * Uses the same two fields as equals, so equal users hash alike.
	 */
	public int hashCode() {

		HashCodeBuilder hc = new HashCodeBuilder();
		
		hc.append(this.id);
		hc.append(this.permissions);
		
		return hc.toHashCode();

	}
	
	/**
	 * @param permissions the permissions to set
	 */
	public void setPermissions(Set permissions) {
		this.permissions = permissions;
	}
	

	public String toString() {
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.id);
		
		// Without permissions only the id is written, matching the brace-free parse path.
		if (this.permissions != null && ! this.permissions.isEmpty()) {
			
			buffer.append(" {");
			
			Iterator it = this.permissions.iterator();
			
			// Permission order follows the set's iteration order, which may differ from the parsed
			// input order.
			while (it.hasNext()) {
				
				buffer.append(it.next());
				
				if (it.hasNext()) {
					buffer.append(", ");
				}
				
			}
			
			buffer.append("}");
			
		}
		
		return buffer.toString();
	}

}

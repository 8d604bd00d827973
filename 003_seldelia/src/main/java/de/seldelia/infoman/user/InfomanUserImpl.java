package de.seldelia.infoman.user;

import de.seldelia.infoman.api.user.InfomanUser;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A implementation to hold the user data
 * 
 */
public class InfomanUserImpl implements InfomanUser {

	private String id;

	private Set permissions = new HashSet();

	/**
	 * The given set is stored as-is, not copied.
	 */
	public InfomanUserImpl(String id, Set permissions) {
		super();
		this.id = id;
		this.permissions = permissions;
	}

	/**
	 * Splits an entry like "abc {read, write}" into id "abc" and permissions "read" and "write". A
	 * "}" must follow the "{", or substring throws. A null id stays null.
	 */
	public InfomanUserImpl(String id) {
		if (StringUtils.contains(id, "{")) {
			int index = id.indexOf('{');
			this.id = id.substring(0, index).trim();
			String[] permissionsList = StringUtils.split(id.substring(index + 1,
					id.lastIndexOf("}")), ",");
			for (int i = 0; i < permissionsList.length; i++) {
				permissions.add(permissionsList[i].trim());

			}
		} else {
			this.id = id;
		}

	}

	/**
	 * null safe uses the id and permissions of the users for equality
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof InfomanUserImpl)) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		InfomanUserImpl that = (InfomanUserImpl) obj;
		EqualsBuilder eqBuilder = new EqualsBuilder();
		eqBuilder.append(id, that.id);
		eqBuilder.append(permissions, that.permissions);
		return eqBuilder.isEquals();
	}

	/**
	 * @see de.seldelia.infoman.api.user.InfomanUser#getId()
	 */
	public String getId() {
		return id;
	}

	public Set getPermissions() {
		return permissions;
	}

	public boolean hasPermission(String expectedPermission) {
		return permissions.contains(expectedPermission);
	}

	/**
	 * The id and the permissions are used as hc.
	 */
	public int hashCode() {
		HashCodeBuilder hc = new HashCodeBuilder();
		hc.append(id);
		hc.append(permissions);
		return hc.toHashCode();
	}

	/**
	 * @param id
	 *            The id to set.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @param permissions
	 *            The permissions to set.
	 */
	public void setPermissions(Set permissions) {
		this.permissions = permissions;
	}

	/**
	 * Format like
	 * UserId {permission1, permission2, permission3}
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(id);

		if ((permissions != null) && !permissions.isEmpty()) {
			buffer.append(" {");
			Iterator it = permissions.iterator();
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

/*
 * Checked exception with an optional message, reported when an ACL update cannot proceed.
 */
package de.seldelia.infoman.handler;

public class ACLNotConfiguredException extends Exception {
	public ACLNotConfiguredException() {
	}

	public ACLNotConfiguredException(String msg) {
		super(msg);
	}
}

/*
 * Declares no members; implementing it only tags a type with this name.
 */
package de.seldelia.infoman.io;

public interface PowerMangementStatus {

}

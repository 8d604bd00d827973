package de.seldelia.infoman.io;

/**
 * Marker interface for infoman platform extensions, normally singletons. 
 *
 */
public interface Singleton {

	
	
}

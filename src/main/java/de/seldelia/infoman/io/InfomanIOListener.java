/*
 * Single callback that receives each InfomanIOEvent delivered to a listener.
 */
package de.seldelia.infoman.io;

public interface InfomanIOListener  {

	public void infomanIOEvent(InfomanIOEvent e);
	
}

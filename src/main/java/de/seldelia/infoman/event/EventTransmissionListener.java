package de.seldelia.infoman.event;

import java.util.Properties;

/**Callback interface to notify about event confirmation from server side.
 *
 */
 public interface EventTransmissionListener{

	 /**Called to notify about successful event transmission.
	  * Call of this method can happen within any thread. Implementations have to take care of this.
	  * @param idHashCode hash code of the originally submitted event.
	  * @param transmissted the transmitted event.
	  */
	 void eventTransmitted(int idHashCode, Properties transmissted);
 }

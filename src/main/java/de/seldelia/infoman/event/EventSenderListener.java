package de.seldelia.infoman.event;

/**Interface which defines the methods we need to be notified about eventSender status
 *
 */

 public interface EventSenderListener{


	 /**Called to request the retransmission of pending events without waiting for the retry interval.
	  * 
	  */
	 void eventSenderRetransmitAgain();
 }

package de.seldelia.infoman.impl.io.event;

import de.seldelia.infoman.handler.wwt.BinaryEventPayload;
import de.seldelia.infoman.handler.wwt.EventUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stores / retrieves events in a directory structure
 *
 */
public final class EventStore {
	private static final Log log = LogFactory.getLog(EventStore.class);
	private static final String DEFAULT_EVENT_DIRECTORY = "/home/infoman/";
	protected static final String EVENT_FILENAME_PREFIX="events";
	private static final EventStore sharedInstance = new EventStore();
	/**
	 * Suffix of a binary event payload filename.
	 */
	protected static final String BINARY_SUFFIX = ".bin";
	protected int consumerEventIndex;
	protected int producerEventIndex;
	private String eventDirectory = DEFAULT_EVENT_DIRECTORY;
	private String eventFilepathPrefix = DEFAULT_EVENT_DIRECTORY + File.separator + EVENT_FILENAME_PREFIX;
	
	/**
	 * Protected constructor to avoid direct instantiaton
	 */
	protected EventStore() {
		super();
	}
	
	public static EventStore getSharedInstance() {
		return sharedInstance;
	}
	
	/**
	 * @return the directory the events are stored in
	 */
	public String getEventDirectory() {
		return eventDirectory;
	}
	
	/**
	 * Returns a maximum of the next size persistent events.
	 * An internal event found on the way is removed and stops the retrieval.
	 * @param size number of events to retrieve
	 * @return List&lt;Properties&gt; List of events. Less than size number properties can be returned
	 */
	public synchronized List getNextPersistendEvents(int size) {
		if (!isPersistentEventsAvailable()) {
			return ListUtils.EMPTY_LIST;
		}
		
		int amountOfPersistentEvents = size();
		// cannot retrieve more events than available
		if (amountOfPersistentEvents < size) {
			size = amountOfPersistentEvents;
		}
		List events = new ArrayList(size);

		Properties persistentEvent;
		for (int index=consumerEventIndex; index<(consumerEventIndex+size); index++) {
			try {
				persistentEvent = getPersistentEvent(index);
				
				if (EventUtil.isInternalEvent(persistentEvent)) {
					removePersistentEvent(persistentEvent);
					initialize();				
					break;
				} else {
					events.add(persistentEvent);
				}
			} catch (IOException ex) {
				log.error("getNextPersistendEvents() runs into",ex);
			}
		}
		if (events.isEmpty()) {
			initialize();
		}
		return events;
	}
	
	/**
	 * Returns the oldest persistant properties object.
	 * @return Properties containing all properties including internal  ones.
	 * @throws IOException
	 */
	public synchronized Properties getNextPersistentEvent() throws IOException {
		try {
			return getPersistentEvent(consumerEventIndex);
		} catch (FileNotFoundException ex) {
			// initialize event store from filesystem
			initialize();
			// try to read file again
			return getPersistentEvent(consumerEventIndex);
		}
	}
	
	/**
	 * Initializes this EventStore instance by looking for stored events on the file system. The first found event is 
	 * used as the current event returned by {@link #getNextPersistentEvent()}
	 */
	public synchronized void initialize() {
		Collection eventFilenames = getPersistentEventFilenames(new File(eventDirectory), true);
		if ((eventFilenames != null) && (eventFilenames.iterator().hasNext())) {
			Iterator it = eventFilenames.iterator();
			String firstFilename = (String)it.next();
			consumerEventIndex = Integer.parseInt(firstFilename.substring(EVENT_FILENAME_PREFIX.length()));

			String lastFilename = null;
			while (it.hasNext()) {
				lastFilename = (String)it.next();
			}
			if (lastFilename==null) {
				producerEventIndex = consumerEventIndex + 1;
			} else {
				producerEventIndex = Integer.parseInt(lastFilename.substring(EVENT_FILENAME_PREFIX.length())) + 1;
			}
			if (log.isDebugEnabled()) log.debug("initialize() events loaded: " + size());
		} else {
			log.debug("no persistent events found");
			producerEventIndex = 0;
			consumerEventIndex = 0;
		}
	}

	/**
	 * Are there any persistent scan events waiting for transfer?
	 */
	public synchronized boolean isPersistentEventsAvailable() {
		return (producerEventIndex > 0);
	}
	
	public synchronized void removePersistentEvent(Properties event) {
		String filename = event.getProperty("internal.filename");
		if (filename==null){
			// wrong usage; ignore
			log.warn("cannot delete a non persistent event");
			return;
		}
		
		File file = new File(eventDirectory + filename);
		boolean deleteResult = file.delete();
		
		if (!deleteResult && log.isWarnEnabled()) {
			log.warn("removePersistentEvent() event not deleted filename: '" + file.getName() + "' directory: '" + eventDirectory + "'");
		}
		
		// delete binary payload
		file = new File(eventDirectory + filename + BINARY_SUFFIX);
		file.delete();

		if (log.isTraceEnabled()) log.trace("removePersistentEvent() removed event; filename: " + filename);

		// check whether the removed event was the head of the queue
		String nextEventFilname = EVENT_FILENAME_PREFIX + consumerEventIndex;

		if (log.isTraceEnabled())  log.trace("expected next filename: '" + nextEventFilname + "'");
		if (filename.equals(nextEventFilname)) {
			if (log.isTraceEnabled()) log.trace("update consumer pointer");
			consumerEventIndex++;
			
			// check if queue must be initialized
			if (producerEventIndex == consumerEventIndex) {
				producerEventIndex = 0;
				consumerEventIndex = 0;
				log.trace("removeCurrentPersistentEvent() eventQueue empty");
			}
		} else {
			if (log.isTraceEnabled()) {
				log.trace("event from the middle of the queue removed");
			}
		}
	}
	
	/**
	 * @param eventDirectory The eventDirectory to set.
	 */
	public void setEventDirectory(String eventDirectory) {
		if (!eventDirectory.endsWith(File.separator)) {
			eventDirectory = eventDirectory + File.separator;
		}
		this.eventDirectory = eventDirectory;
		eventFilepathPrefix = this.eventDirectory + EVENT_FILENAME_PREFIX;
	}
	
	/**
	 * Returns the number of stored events 
	 * @return number of stored events
	 */
	public synchronized int size() {
		return producerEventIndex - consumerEventIndex;
	}
	
	/**
	 * Stores the given properties as persistent event.
	 * @param event
	 */
	public synchronized void storeEvent(Properties event) throws IOException {
		FileOutputStream fo;
		if (!event.containsKey("internal.hashCode")) {
			// this event should be sent or stored; hence we have to make a(n unique) hash code available
			event.setProperty("internal.hashCode", Integer.toString(event.hashCode(), 16));
		}
		
		BinaryEventPayload binaryPayload = (BinaryEventPayload)event.get("internal.binaryPayload");
		
		// remove all non persistent properties
		EventUtil.removeAllNonePersistentInternalKeys(event);
		
		// an event with only a single property left is treated as empty
		if (event.size() == 1) {
			log.warn("storeEvent() empty event! (not stored)");
			return;
		}

		File eventFile = new File(eventFilepathPrefix + producerEventIndex);
		
		fo = new FileOutputStream(eventFile);
		// store event properties inside the event file...
		event.store(fo, "");
		fo.flush();
		fo.close();
		
		// ...additionally add the filename for internal usage
		event.put("internal.filename", eventFile.getName());

		if (binaryPayload != null) {
			try {
				fo = new FileOutputStream(eventFile.getAbsolutePath() + BINARY_SUFFIX) ;
				fo.write(binaryPayload.getPayload());
				fo.flush();
				fo.close();				
			} catch (IOException ex) {
				// failed to write the binary payload file
				eventFile.delete();
				// reraise exception
				throw ex;
			}
		}

		producerEventIndex++;
		
		if (log.isTraceEnabled()) {
			// text property payload (excluding binary data)
			log.trace("storeEvent() " + event  + " file:" +eventFile.getAbsolutePath());
		}
	}
	
	/**
	 * Returns the event from the given queue position as a Properties instance.<br>
	 * Internal properties %internal.filename% and %internal.binaryPayload% are added.
	 * 
	 * @param index event index ;the higher the more recent the event is
	 * @return A Properties instance.
	 * @throws IOException  When any error occours.
	 */
	protected Properties getPersistentEvent(int index) throws IOException {
		File file = new File(eventFilepathPrefix + index);
		return getPersistentEvent(file);
	}
	
	/**
	 * Returns the passed file as a Properties instance.<br>
	 * Internal properties %internal.filename% and %internal.binaryPayload% are added.
	 * @param file file to load as Properties
	 * @return A Properties instance.
	 * @throws IOException  When any error occours.
	 */
	protected Properties getPersistentEvent(File file) throws IOException {
		InputStream in;
		Properties event = new Properties();
		in = new FileInputStream(file);
		event.load(in);
		in.close();
		event.put("internal.filename", file.getName());
		
		// look for binary payload
		File binaryPayload = new File(file.getAbsolutePath() + BINARY_SUFFIX);
		if (binaryPayload.exists()) {
			BinaryEventPayload payload = new BinaryEventPayload();
			payload.setPayload(FileUtils.readFileToByteArray(binaryPayload));
			event.put("internal.binaryPayload", payload);
		}

		return event;
	}

	/**
	 * Retrieves all persistent event files from the passed folder
	 * 
	 * @param eventFolder folder to scan for files
	 * @param sorted should the retrieved content be sorted?
	 * 
	 * @return all event filenames inside the passed directory 
	 */
	protected Collection getPersistentEventFilenames(File eventFolder,boolean sorted) {
		String[] eventFilenames = eventFolder.list(new EventFilenameFilter());
		if (eventFilenames != null) {
			if (sorted) {
				return sortEventFilenames(eventFilenames);
			} 
			return Arrays.asList(eventFilenames);
		}
		return null;
	}

	/**
	 * Performs the filename sorting for the passed eventFilenames array
	 * @param eventFilenames
	 * @return SortedSet filled with sorted eventfilenames
	 */
	protected SortedSet sortEventFilenames(String[] eventFilenames) {
		List eventFilenameList;
		SortedSet sortedFilenames;

		log.trace("build filename collection");
		eventFilenameList = Arrays.asList(eventFilenames);

		sortedFilenames = new TreeSet(new EventFilenameComparator());

		log.trace("add to sortedSet");
		sortedFilenames.addAll(eventFilenameList);
		log.trace("after add to sortedSet");
		return sortedFilenames;
	}
}

package de.seldelia.infoman.impl.io;

import de.seldelia.infoman.handler.wwt.BinaryEventPayload;
import de.seldelia.infoman.handler.wwt.EventUtil;
import de.seldelia.infoman.impl.io.event.EventFilenameComparator;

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
 * Single ton class for storages Events on disk. To each event is their an own
 * file creates with the event content in properties format. If the event has a
 * binary payload an additional file is created with the same name as the event
 * file but with a '.bin' suffix and holds the binary payload.
 * 
 * @see BinaryEventPayload
 */
public final class EventStore {

    /***
     * Logger for this class
     */
    private static final Log log = LogFactory.getLog(EventStore.class);

    /**
     * Default directory for store events.
     */
    private static final String DEFAULT_EVENT_DIRECTORY = "/home/infoman/";
    /**
     * File prefix for saving a event to a file
     */
    protected static final String EVENT_FILENAME_PREFIX = "events";
    /**
     * Global shared only instance of the event store.
     */
    private static final EventStore sharedInstance = new EventStore();
    /**
     * Sufix for save a binary payload to a file.
     */
    protected static final String BINARY_SUFFIX = ".bin";

    /**
     * Directory for store events.
     */
    private String eventDirectory = DEFAULT_EVENT_DIRECTORY;

    /**
     * Contains the prefix path and name (without pointer to oldest and youngest
     * event file)
     */
    private String eventFilepathPrefix = new StringBuffer().append(this.eventDirectory).append(File.separator).append(
            EVENT_FILENAME_PREFIX).toString();
    /**
     * Points to the first not send previous saved event
     */
    protected int consumerEventIndex;
    /**
     * Points to first free event index. (greater than the youngest stored event)
     */
    protected int producerEventIndex;

    /**
     * Protected for the prerequisite for the single ton functionality
     */
    protected EventStore() {
        super();
    }

    /**
     * Returns the single shared event store.
     *
     * @return The shared store
     */
    public static EventStore getSharedInstance() {
        return sharedInstance;
    }

    /**
     * Gets the value of eventDirectory
     *
     * @return The eventDirectory value
     */
    public String getEventDirectory() {
        return this.eventDirectory;
    }

    /**
     * Returns the next amount of persistence events to be send.
     * 
     * @param amountToSend
     *            count of event which return a this method
     * 
     * @return list with event to send
     */
    public synchronized List getNextPersistendEvents(int amountToSend) {

        if (!isPersistentEventsAvailable()) {
            return ListUtils.EMPTY_LIST;
        }

        // Reduce it to the size of available events
        int amountOfPersistentEvents = this.size();
        if (amountOfPersistentEvents < amountToSend) {
            amountToSend = amountOfPersistentEvents;
        }

        List events = new ArrayList(amountToSend);
        for (int index = this.consumerEventIndex; index < this.consumerEventIndex + amountToSend; index++) {
            try {
                Properties persistentEvent = this.getPersistentEvent(index);
                if (EventUtil.isInternalEvent(persistentEvent)) {
                    this.removePersistentEvent(persistentEvent);
                    this.initialize();
                    break;
                } else {
                    events.add(persistentEvent);
                }

            } catch (IOException ex) {
                log.error("getNextPersistendEvents() runs into", ex);
            }
        }

        // there was perhaps only a not empty persistence directory...!
        if (events.isEmpty()) {
            // ...therefore reinitialize
            this.initialize();
        }

        return events;
    }

    /**
     * Reads the oldest not send event from the persistences discs.
     *
     * @return Event corresponding
     * @exception IOException
     *                During load the a event in exception
     */
    public synchronized Properties getNextPersistentEvent() throws IOException {
        try {
            return this.getPersistentEvent(this.consumerEventIndex);
        } catch (FileNotFoundException ex) {
            this.initialize();
            return this.getPersistentEvent(this.consumerEventIndex);
        }
    }

    /**
     * Init the index pointer based to the persistence directory. The file with
     * the smallest index is the consumer index and the file with the highest
     * index plus one is the producing index.
     */
    public synchronized void initialize() {

        Collection eventFilenames = this.getPersistentEventFilenames(new File(this.eventDirectory), true);
        if ((eventFilenames != null) && eventFilenames.iterator().hasNext()) {
            Iterator iter = eventFilenames.iterator();

            // first one as consumer index
            String firstFilename = (String) iter.next();
            this.consumerEventIndex = Integer.parseInt(firstFilename.substring(EVENT_FILENAME_PREFIX.length()));

            // get to the end
            String lastFilename = null;
            while (iter.hasNext()) {
                lastFilename = (String) iter.next();
            }

            // last one as producer index
            if (lastFilename == null) {
                this.producerEventIndex = consumerEventIndex + 1;
            } else {
                this.producerEventIndex = Integer.parseInt(lastFilename.substring(EVENT_FILENAME_PREFIX.length())) + 1;
            }

            if (log.isDebugEnabled()) {
                log.debug(new StringBuffer().append("initialize() events loaded: ").append(this.size()).toString());
            }
        } else {
            log.debug("no persistent events found");
            this.producerEventIndex = 0;
            this.consumerEventIndex = 0;
        }
    }

    /**
     * Checks whether there is one or more not send stored event.
     *
     * @return <code>true</code> min ein not send event stored
     */
    public synchronized boolean isPersistentEventsAvailable() {
        return this.producerEventIndex > 0;
    }

    /**
     * Removes event determinate by the <code>internal.filename</code> key as
     * file with payload file as bin file.
     *
     * @param event
     *            The persistence event to removes depending with the payload
     *            files
     */
    public synchronized void removePersistentEvent(Properties event) {
        String filename = event.getProperty("internal.filename");
        if (filename == null) {
            log.warn("cannot delete a non persistent event");
            return;
        }

        File file = new File(new StringBuffer().append(this.eventDirectory).append(filename).toString());
        boolean deleteResult = file.delete();
        if (!deleteResult && log.isWarnEnabled()) {
            log.warn(new StringBuffer().append("removePersistentEvent() event not deleted filename: '").append(
                    file.getName()).append("' directory: '").append(this.eventDirectory).append("'").toString());
        }

        file = new File(new StringBuffer().append(this.eventDirectory).append(filename).append(BINARY_SUFFIX)
                .toString());
        file.delete();

        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer().append("removePersistentEvent() removed event; filename: ").append(filename)
                    .toString());
        }
        String nextEventFilname = new StringBuffer().append(EVENT_FILENAME_PREFIX).append(this.consumerEventIndex)
                .toString();
        log.trace(new StringBuffer().append("expected next filename: '").append(nextEventFilname).append("'")
                .toString());
        if (filename.equals(nextEventFilname)) {
            log.trace("update consumer pointer");
            this.consumerEventIndex++;

            // if all send reset event list
            if (this.producerEventIndex == this.consumerEventIndex) {
                this.producerEventIndex = 0;
                this.consumerEventIndex = 0;
                log.trace("removeCurrentPersistentEvent() eventQueue empty");
            }
        } else {
            log.trace("event from the middle of the queue removed");
        }
    }

    /**
     * Sets the value of eventDirectory
     *
     * @param eventDirectory
     *            Description of the Parameter
     */
    public void setEventDirectory(String eventDirectory) {
        if (!eventDirectory.endsWith(File.separator)) {
            eventDirectory = new StringBuffer().append(eventDirectory).append(File.separator).toString();
        }
        this.eventDirectory = eventDirectory;
        this.eventFilepathPrefix = new StringBuffer().append(this.eventDirectory).append(EVENT_FILENAME_PREFIX).toString();
    }

    /**
     * Calculates the amount of stored but not send event.
     *
     * @return Number of not send event
     */
    public synchronized int size() {
        return this.producerEventIndex - this.consumerEventIndex;
    }

    /**
     * Storesthe event as a single file and if existing the payload as an
     * additional file with the same name and a <code>.bin</code> appendix.
     *
     * @param event
     *            The event to store.
     * 
     * @exception IOException
     *                If file storage not work
     */
    public synchronized void storeEvent(Properties event) throws IOException {
        if (!event.containsKey("internal.hashCode")){
            event.setProperty("internal.hashCode", Integer.toString(event.hashCode(), 16));
        }
        
        // keep binary data
        BinaryEventPayload binaryPayload = (BinaryEventPayload) event.get("internal.binaryPayload");

        // remove event binary data
        EventUtil.removeAllNonePersistentInternalKeys(event);

        // Is a empty event
        if (event.size() == 1) {
            log.warn("storeEvent() empty event! (not stored)");
            return;
        }
        
        
        File eventFile = new File(this.eventFilepathPrefix + this.producerEventIndex);
        FileOutputStream fo = new FileOutputStream(eventFile);
        event.store(fo, "");
        fo.flush();
        fo.close();

        // add filename tag after it is written and before using
        event.put("internal.filename", eventFile.getName());

        // write binary data
        if (binaryPayload != null) {
            try {
                fo = new FileOutputStream(eventFile.getAbsolutePath() + BINARY_SUFFIX);
                fo.write(binaryPayload.getPayload());
                fo.flush();
                fo.close();
            } catch (IOException ex) {
                eventFile.delete();
                throw ex;
            }
        }

        // prepare for next event
        this.producerEventIndex++;
        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer().append("storeEvent() ").append(event).append(" file:").append(
                    eventFile.getAbsolutePath()).toString());
        }
    }

    /**
     * Loads the n event from the persistence directory. The file name is
     * determined by the path prefix and the numeric id of the event. The
     * prefix is defined in the class attribute
     * <code>EVENT_FILENAME_PREFIX</code>
     * 
     * @param nTh
     *            The index of the event to return
     * 
     * @return the event determined by the index
     * 
     * @exception IOException
     *                Given index no file exists or other problems during opening
     */
    protected Properties getPersistentEvent(int nTh) throws IOException {
        File file = new File(this.eventFilepathPrefix + nTh);
        return getPersistentEvent(file);
    }

    /**
     * Loads the n event from the persistence directory.
     * 
     * @param file
     *            the file of the event to return
     * 
     * @return the event determined by the file
     * 
     * @exception IOException
     *                Given index no file exists or other problems during opening
     */
    protected Properties getPersistentEvent(File file) throws IOException {

        Properties event = new Properties();
        InputStream in = new FileInputStream(file);

        event.load(in);
        in.close();
        event.put("internal.filename", file.getName());

        File binaryPayload = new File(file.getAbsolutePath() + BINARY_SUFFIX);
        if (binaryPayload.exists()) {
            BinaryEventPayload payload = new BinaryEventPayload();
            payload.setPayload(FileUtils.readFileToByteArray(binaryPayload));
            event.put("internal.binaryPayload", payload);
        }

        return event;
    }

    /**
     * Lists the event files in the folder and optionally sorts them by their
     * numeric index part of the filename.
     * 
     * @param folder
     *            folder with the event files
     * @param sorted
     *            indicates the sorted part
     * 
     * @return list of the event filenames or <code>null</code> if the folder
     *         cannot be listed
     */
    protected Collection getPersistentEventFilenames(File folder, boolean sorted) {
        String[] eventFilenames = folder.list(new EventFilenameFilter());
        if (eventFilenames != null) {
            if (sorted) {
                return this.sortEventFilenames(eventFilenames);
            } else {
                return Arrays.asList(eventFilenames);
            }
        } else {
            return null;
        }
    }

    /**
     * Sort string as integer values. Only for event filenames.
     * 
     * @param filenames
     *            list of filenames to sort
     * 
     * @return a sorted list of filenames ascending order
     */
    protected SortedSet sortEventFilenames(String[] filenames) {
        log.trace("build filename collection");
        List files = Arrays.asList(filenames);
        SortedSet sortedSet = new TreeSet(new EventFilenameComparator());
        log.trace("add to sortedSet");
        // the list string are interpreted as integer
        sortedSet.addAll(files);
        log.trace("after add to sortedSet");
        return sortedSet;
    }
}

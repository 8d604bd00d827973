package de.seldelia.infoman.impl.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.seldelia.infoman.handler.wwt.BinaryEventPayload;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The event store across a restart of the unit: what one store wrote, a new store over the same folder reads back
 * in the order written (also past events9 -> events10), with the binary payload, and without the events already
 * sent.
 */
public class EventStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call builds a new store over the same folder, the way the unit does after a restart.
     * initialize() reads what is already there.
     */
    private EventStore store() {
        EventStore store = new EventStore();
        store.setEventDirectory(folder.getRoot().getPath());
        store.initialize();
        return store;
    }

    private static Properties event(int i) {
        Properties e = new Properties();
        e.setProperty("t", Long.toString(1000L + i));
        e.setProperty("u", "7");
        e.setProperty("st", "5");
        // A line feed, '=', ':' and a non-ASCII letter must all survive the write and read back
        // unchanged.
        e.setProperty("si1", "line " + i + "\nwith = and : and \u00e4");
        return e;
    }

    @Test
    public void eventsWrittenBeforeARestartAreReadBackInOrderWithBinaryPayload() throws Exception {
        byte[] binary = new byte[300];
        for (int i = 0; i < binary.length; i++) {
            binary[i] = (byte) i;
        }
        EventStore before = store();
        assertFalse(before.isPersistentEventsAvailable());
        // Twelve events push the numbering past events9. Read back by name, "events10" would sort
        // before "events2", so the order check catches that.
        for (int i = 0; i < 12; i++) {
            Properties e = event(i);
            if (i == 10) {
                BinaryEventPayload payload = new BinaryEventPayload();
                payload.setPayload(binary);
                payload.attach(e);
            }
            before.storeEvent(e);
        }
        // Each event gets its own file, and a binary payload gets a separate ".bin" file beside
        // it.
        assertTrue(new File(folder.getRoot(), "events11").isFile());
        assertTrue(new File(folder.getRoot(), "events10.bin").isFile());

        // the unit restarts: a new store over the same folder
        EventStore after = store();
        assertEquals(12, after.size());
        List events = after.getNextPersistendEvents(20);
        assertEquals(12, events.size());
        for (int i = 0; i < 12; i++) {
            Properties e = (Properties) events.get(i);
            assertEquals(event(i).getProperty("t"), e.getProperty("t"));
            assertEquals(event(i).getProperty("si1"), e.getProperty("si1"));
            assertEquals("events" + i, e.getProperty("internal.filename"));
            if (i == 10) {
                assertArrayEquals(binary, BinaryEventPayload.getBinaryPayload(e).getPayload());
            } else {
                assertNull(BinaryEventPayload.getBinaryPayload(e));
            }
        }

        // the first two are sent (removed); after the next restart the third comes first
        after.removePersistentEvent((Properties) events.get(0));
        after.removePersistentEvent((Properties) events.get(1));
        EventStore again = store();
        assertEquals(10, again.size());
        // The first remaining event is 1000 + 2.
        assertEquals("1002", again.getNextPersistentEvent().getProperty("t"));
        List rest = again.getNextPersistendEvents(20);
        assertEquals(10, rest.size());
        assertEquals("1011", ((Properties) rest.get(9)).getProperty("t"));
        // Index 8 of the remaining ten is event 10, the one with the payload.
        assertArrayEquals(binary, BinaryEventPayload.getBinaryPayload((Properties) rest.get(8)).getPayload());

        // all sent: the store is empty (payload file too) and numbers from 0 again
        for (int i = 0; i < rest.size(); i++) {
            again.removePersistentEvent((Properties) rest.get(i));
        }
        assertFalse(again.isPersistentEventsAvailable());
        // No file is left, not even events10.bin.
        assertEquals(0, Files.list(folder.getRoot().toPath()).count());
        again.storeEvent(event(99));
        // Once the store is empty, numbering starts again at events0.
        assertTrue(new File(folder.getRoot(), "events0").isFile());
    }
}

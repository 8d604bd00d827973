package de.seldelia.infoman.handler.wwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.seldelia.infoman.Main;
import de.seldelia.util.blackboard.impl.DefaultBlackboard;
import de.seldelia.util.blackboard.impl.ObservableBlackboardDecorator;

import java.util.Properties;

import org.junit.Test;

/**
 * The options a notification adds to its event (notify handler entry "payload"): the binary payload is the
 * blackboard item's value, and the event is still built while that item has no value yet.
 */
public class NotifyHandlerEntryTest {

    @Test
    public void payloadItemWithoutValueLeavesTheEventWithoutPayload() {
        // The entry reads Main.blackboard, so it has to be set before addOptions.
        Main.blackboard = new ObservableBlackboardDecorator(new DefaultBlackboard());
        NotifyHandlerEntry entry = new NotifyHandlerEntry(4711, "io.alarm", 3);
        entry.setPayloadItem("alarm.text");

        Properties event = new Properties();
        // With no value yet, the event is built without an exception and carries no payload.
        entry.addOptions(event);
        assertFalse(BinaryEventPayload.isBinaryPayloadAttached(event));

        Main.blackboard.put("alarm.text", "door open");
        // The same properties are filled again. Now that the item has a value, the payload is
        // attached.
        entry.addOptions(event);
        assertEquals("door open", new String(BinaryEventPayload.getBinaryPayload(event).getPayload()));
    }
}

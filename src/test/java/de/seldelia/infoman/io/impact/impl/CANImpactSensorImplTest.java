package de.seldelia.infoman.io.impact.impl;

import static org.junit.Assert.assertEquals;

import de.seldelia.infoman.io.can.CANBus;
import de.seldelia.infoman.io.can.CANMessage;
import de.seldelia.infoman.io.impact.ImpactSensorEvent;
import de.seldelia.infoman.io.impact.ImpactSensorListener;
import de.seldelia.infoman.io.impact.MotionSensorEvent;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * The impact sensor on the CAN bus: a crash event makes CANImpactSensorImpl ask the sensor for its crash data.
 */
public class CANImpactSensorImplTest {

    private static final int BASE_ID = 0x100;

    /** a crash data request that cannot be written reaches the listeners as an error, as they else wait in vain */
    @Test
    public void crashDataRequestThatCannotBeWrittenIsReportedToTheListeners() throws Exception {
        final IOException busOff = new IOException("bus off");
        CANBus can = new CANBus() {
            public void write(CANMessage msg) throws IOException {
                if (msg.getId() == BASE_ID + 27) {
                    throw busOff;
                }
            }
        };
        final List errors = new Vector();
        CANImpactSensorImpl sensor = new CANImpactSensorImpl(can, BASE_ID);
        sensor.addListener(new ImpactSensorListener() {
            public void impact(ImpactSensorEvent event) {
            }

            public void impactSensorError(Throwable ex) {
                errors.add(ex);
            }

            public void impactSensorConnectionProblem(Throwable ex) {
            }

            public void motion(MotionSensorEvent ev) {
            }
        });
        sensor.setEnableCollectingData(true);

        sensor.canBusOnMessage(new CANMessage(BASE_ID + CANImpactSensorImpl.CRASH_EVENT_MSG_ID_OFFSET, new int[] {1}));

        assertEquals(1, errors.size());
        assertEquals(busOff, errors.get(0));
    }
}

/*
 * Drives the shared GPSReceiver's geofencing by hand with no serial port: area builds a square
 * Area, at builds an event whose one record is a valid RMC at a point, and
 * positionNativeAreaCallback returns the name of the matching area. The tests require the receiver
 * to remember the last area, so that the event type shows whether the area changed, which makes
 * the order of positions in the first test matter. @After turns geofencing off again.
 */
package de.seldelia.infoman.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.seldelia.infoman.gps.geofencing.Area;
import de.seldelia.infoman.gps.geofencing.Zone;
import de.seldelia.infoman.gps.records.GPSAngle;
import de.seldelia.infoman.gps.records.RMC;

import java.awt.Polygon;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Geofencing of the GPS receiver: the area of a position by priority, outside, and the area change events.
 */
public class GeofencingTest {

    /** a square area (corners in milli arc seconds) */
    static Area area(String name, int priority, int lon0, int lat0, int lon1, int lat1) {
        // Area and zone ids both come from the name's hash.
        Area a = new Area(name, priority, name.hashCode());
        Polygon p = new Polygon();
        // Longitude is x and latitude is y; the four corners go around the square.
        p.addPoint(lon0, lat0);
        p.addPoint(lon1, lat0);
        p.addPoint(lon1, lat1);
        p.addPoint(lon0, lat1);
        a.setAreaPolygon(p);
        a.setZone(new Zone(name.hashCode(), name.toUpperCase(), 1, 2, true, true, null));
        return a;
    }

    static GPSPositionEvent at(final int lon, final int lat) {
        RMC rmc = new RMC() {
            {
                setAngles(new GPSAngle(lat, GPSAngle.LATITUDE), new GPSAngle(lon, GPSAngle.LONGITUDE));
                setStatus('A');
                setRecordName("RMC");
            }
        };
        GPSPositionEvent event = new GPSPositionEvent();
        event.addNMEARecord(rmc);
        return event;
    }

    private final GPSReceiver receiver = GPSReceiver.getSharedInstance();

    @After
    public void geofencingOff() {
        receiver.setGeofencing(false);
    }

    @Test
    public void theAreaOfAPositionIsTheInsideAreaOfHighestPriorityElseOutside() {
        // yard 0..1000 x 0..1000 (priority 5), gate 400..600 x 400..600 inside it (priority 10), outside (0)
        List<Area> areas = new ArrayList<Area>();
        areas.add(area("yard", 5, 0, 0, 1000, 1000));
        Area outside = new Area(Area.AREA_OUTSIDE, 0, 0);
        outside.setZone(new Zone(0, "OUTSIDE", 0, 0, false, false, null));
        areas.add(outside);
        areas.add(area("gate", 10, 400, 400, 600, 600));
        // The receiver expects the list in Area order: highest priority first, outside (priority
        // 0) last.
        Collections.sort(areas);
        assertEquals("sorted by descending priority, outside last", "gate", areas.get(0).getAreaName());
        assertSame(outside, areas.get(2));
        receiver.initGeofencing(areas);
        assertTrue(receiver.isGeofencing());

        GPSPositionEvent e = at(500, 500);
        // Point 500/500 lies in both yard and gate; gate wins on priority.
        assertEquals("gate", receiver.positionNativeAreaCallback(e));
        assertEquals("entering fires an area change", GPSPositionEvent.TYPE_AREA_CHANGE, e.getType());
        assertEquals("gate", e.getArea().getAreaName());

        e = at(510, 490);
        assertEquals("gate", receiver.positionNativeAreaCallback(e));
        // Still in gate, so the event keeps the type TYPE_FORCE.
        assertEquals("no change: no event", GPSPositionEvent.TYPE_FORCE, e.getType());

        e = at(100, 900);
        assertEquals("yard", receiver.positionNativeAreaCallback(e));
        assertEquals(GPSPositionEvent.TYPE_AREA_CHANGE, e.getType());

        e = at(1500, 500);
        // 1500 lies beyond the yard's edge at 1000, so the point gets the outside area itself, not
        // a copy.
        assertEquals(Area.AREA_OUTSIDE, receiver.positionNativeAreaCallback(e));
        assertSame(outside, e.getArea());
        // Still outside, on the negative side this time.
        e = at(-5, 500);
        assertEquals(Area.AREA_OUTSIDE, receiver.positionNativeAreaCallback(e));
        assertEquals("still outside: no event", GPSPositionEvent.TYPE_FORCE, e.getType());
    }

    @Test
    public void geofencingNeedsAnAreaBesideOutside() {
        List<Area> areas = new ArrayList<Area>();
        areas.add(new Area(Area.AREA_OUTSIDE, 0, 0));
        // With outside as the only area, initGeofencing leaves geofencing off.
        receiver.initGeofencing(areas);
        assertFalse(receiver.isGeofencing());
    }

    @Test
    public void aPositionWithoutRMCTurnsGeofencingOff() {
        List<Area> areas = new ArrayList<Area>();
        areas.add(area("yard", 5, 100, 100, 1000, 1000));
        areas.add(new Area(Area.AREA_OUTSIDE, 0, 0));
        receiver.initGeofencing(areas);
        assertTrue(receiver.isGeofencing());
        // A bare event has no RMC: the callback answers outside and turns geofencing off.
        assertEquals("the position counts as 0/0", Area.AREA_OUTSIDE, receiver.positionNativeAreaCallback(new GPSPositionEvent()));
        assertFalse(receiver.isGeofencing());
    }
}

/*
 * Runs java.awt.Polygon.contains against three hand-built polygons and logs each result at trace
 * level, so nothing appears unless trace logging is enabled for this class. The first polygon uses
 * large integer coordinates and is checked both directly and through an Area that wraps it. The
 * other two are small shapes probed at their own vertices. No assertion is made; each outcome is
 * only written to the log.
 */
package de.seldelia.infoman.gps.geofencing.test;

import de.seldelia.infoman.gps.geofencing.Area;

import java.awt.Polygon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * test class to proof geofencing capabilities of JDK AWT
 * 
 */
public class PolygonContainsTest {

    private static final Log log = LogFactory.getLog(PolygonContainsTest.class);

    /**
     * Each probe label is concatenated with a boolean, giving entries such as "1true"; in probes
     * written with !, a false result from contains is logged as "true".
     */
    public static void testAreaPolygonPointIsInside() {
        Polygon area = new Polygon();
        area.addPoint(42571608, 174124616);
        area.addPoint(42573067, 174115226);
        area.addPoint(42574523, 174105889);
        area.addPoint(42349296, 174089592);
        area.addPoint(42346512, 174107533);
        log.trace("Mika Awt  contains:" + area.contains(42442242, 174090642));
        // The same polygon and point go through Area.isInsideArea after setAreaPolygon, so the two
        // log lines can be compared.
        Area areaPolygon = new Area("test", 2, 34);
        areaPolygon.setAreaPolygon(area);
        log.trace("JDK AWT contains:" + areaPolygon.isInsideArea(42442242, 174090642));

        area = new Polygon();
        area.addPoint(0, 0);
        area.addPoint(1, 2);
        area.addPoint(2, 0);

        // Polygon.contains follows the AWT insideness rule: a boundary point counts as inside only
        // if the interior lies just beyond it in the increasing x direction or, on a horizontal
        // edge, in the increasing y direction. This is why vertices of one shape can give
        // different answers.
        log.trace("1" + area.contains(0, 0));
        log.trace("2" + !area.contains(0, 1));
        log.trace("3" + area.contains(1, 0));
        log.trace("4" + area.contains(1, 1));
        log.trace("5" + !area.contains(1, 2));
        log.trace("6" + !area.contains(2, 0));
        log.trace("7" + !area.contains(2, 1));

        // A twelve-vertex non-convex outline, probed below at each of its vertices in order.
        area = new Polygon();
        area.addPoint(0, 0);
        area.addPoint(0, 5);
        area.addPoint(5, 5);
        area.addPoint(5, 1);
        area.addPoint(2, 1);
        area.addPoint(2, 3);
        area.addPoint(3, 3);
        area.addPoint(3, 2);
        area.addPoint(4, 2);
        area.addPoint(4, 4);
        area.addPoint(1, 4);
        area.addPoint(1, 0);

        log.trace("8" + area.contains(0, 0));
        log.trace("9" + !area.contains(0, 5));
        log.trace("10" + !area.contains(5, 5));
        log.trace("11" + !area.contains(5, 1));
        log.trace("12" + area.contains(2, 1));
        log.trace("13" + !area.contains(2, 3));
        log.trace("14" + !area.contains(3, 3));
        log.trace("15" + !area.contains(3, 2));
        log.trace("16" + area.contains(4, 2));
        log.trace("17" + area.contains(4, 4));
        log.trace("18" + area.contains(1, 4));
        log.trace("19" + !area.contains(1, 0));
    }

    /**
     * Logs only when isInsideArea reports the point as outside, adding the vertex count of the
     * area's polygon to the message.
     */
    private void testPoint(Area area, int lng, int lat) {
        if (!area.isInsideArea(lng, lat)) {
            log.trace(" Area Edge lng/lat " + lng + "/" + lat + " of " + area.toString() + " in Polygon, Npoints"
                    + area.getPolygon().npoints);
        }
    }
}

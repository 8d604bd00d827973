package de.seldelia.infoman.gps.geofencing;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Area class is used for geofencing, here an Area object has details like
 * the area name, priority, zone and the polygon describing the area.
 * <UL>
 * <LI>It contains a Rectangle bounding the area polygon, used to quickly
 * reject points outside the area</LI>
 * <LI>It contains a polygon object describing the area with number of points
 * and latitudes & longitudes bounded with x and y</LI>
 * </UL>
 * 
 */
public class Area implements Serializable,Cloneable,Comparable {
    
    /**
     * Constructor
     */
    public Area() {
    	
    }
    
    /**
     * Constructor with the specified arguments
     * @param area
     * @param priority
     * @param zoneId
     */
    public Area(String area, int priority, int zoneId) {
    	setAreaName(area);
    	this.priority = priority;
    	setZoneId(zoneId);
    }
    
    /**
     * Orders areas by descending priority, then by descending area name.
     */
    public int compareTo(Object obj) {
        // Higher priority sorts first, and equal priorities order names from Z to A. Priorities 5
        // and 2 put the 5 area first. A null name on a tie throws NullPointerException.
        try {
            Area inObj = (Area) obj;
            if (inObj.getPriority() < priority) {
                return -1;
            } else if (priority != inObj.getPriority()) {
                return 1;
            } else {
                return inObj.getAreaName().compareTo(getAreaName());
            }
        } catch (ClassCastException e) {
            // A non-Area argument returns -1 instead of throwing.
            log.trace(e.toString());
            return -1;
        }
        
    }
    
    /**
     * equals
     * 
     * @param other
     * @return
     */
    public boolean equals(Object other) {
        if (!(other instanceof Area)) {
            return false;
        }
        // The cast makes overload resolution pick equals(Area).
        return equals((Area) other);
    }
    
    /**
     * equals
     * 
     * @param that
     * @return
     */
    public boolean equals(Area that) {
        // Only the name decides equality; priority, zone and polygon are ignored, and two null
        // names are equal. compareTo looks at priority first, so equal areas can still compare
        // non-zero.
        if (this == that) {
            return true;
        }
        if (null == that) {
            return false;
        }
        // The reference check covers the both-null case before equals is called.
        if (this.areaName != that.areaName) {
            if (this.areaName == null || that.areaName == null) {
                return false;
            }
            if (!this.areaName.equals(that.areaName)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * @return the area name
     */
    public String getAreaName() {
        return areaName;
    }
    
    /**
     * @return the polygon
     */
    public Polygon getPolygon() {
    	return areaPolygon;
    }
    
    /**
     * @return the priority
     */
    public int getPriority() {
        return priority;
    }
    
    /**
     * @return the zone
     */
    public Zone getZone() {
    	return zone;
    }
    
    /**
     * @return the zoneId
     */
    public int getZoneId() {
        return zoneId;
    }
    
    /**
     * hashCode
     * 
     * @return
     */
    public int hashCode() {
        // HashCodeBuilder requires both constants to be odd and non-zero.
        HashCodeBuilder hq = new HashCodeBuilder(17, 203);
        hq.append(areaName);
        hq.append(priority);
        return hq.toHashCode();
    }
    
    /**
     * check if the given coordinates are inside the area polygon
     * 
     * @param lngMsec
     * @param latMsec
     * @return true if the point is inside are area, otherwise false
     */
    public boolean isInsideArea(final int lngMsec, final int latMsec) {
        // Longitude is the x axis and latitude the y axis of the polygon.
        return isInsidePolygon(lngMsec, latMsec);
    }
    
    /**
     * @param area the area name to set
     */
    public void setAreaName(String area) {
        this.areaName = area;
    }
    
    /**
     * @param polygon the polygon describing this area
     */
    public void setAreaPolygon(Polygon polygon) {
        this.areaPolygon = polygon;
    }
    
    /**
     * @param zone The zone to set
     */
    public void setZone(Zone zone) {
        this.zone = zone;
    }
    
    /**
     * @param zoneId the zoneId to set
     */
    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }
    
    /**
     * toString
     * 
     * @return
     */
    public String toString() {
        StringBuffer str = new StringBuffer("{");
        str.append("area=" + this.getAreaName() + "  ZoneID" + this.getZoneId() + " " + "priority="
                + this.getPriority() + " ");
        str.append(zone);
        str.append('}');
        return (str.toString());
    } 
    
    /**
     * Uses the array of X and Y co-ordinates to determine the bounding
     * rectangle. Used by getBoundingBox()
     * 
     * @param xpoints
     *            list of x coordinates
     * @param ypoints
     *            list of y coordinates
     * @param npoints
     *            total number of coordinates
     */
    private void calculateBounds(int[] xpoints, int[] ypoints, int npoints) {
        // Seeds with the extremes so the first point sets both minimum and maximum. For example, x
        // values 2, 8 and 5 give x 2 and width 6.
        int boundsMinX = Integer.MAX_VALUE;
        int boundsMinY = Integer.MAX_VALUE;
        int boundsMaxX = Integer.MIN_VALUE;
        int boundsMaxY = Integer.MIN_VALUE;
        for (int i = 0; i < npoints; i++) {
            int x = xpoints[i];
            boundsMinX = Math.min(boundsMinX, x);
            boundsMaxX = Math.max(boundsMaxX, x);
            int y = ypoints[i];
            boundsMinY = Math.min(boundsMinY, y);
            boundsMaxY = Math.max(boundsMaxY, y);
        }
        boundRect = new Rectangle(boundsMinX, boundsMinY, boundsMaxX - boundsMinX, boundsMaxY - boundsMinY);
    }
    
    /**
     * Returns the bounding rectangle for the current list of coordinates
     * 
     * @return boundRect
     */
    private Rectangle getBoundingBox() {
        // An empty polygon gets an empty rectangle, which contains no point.
        if (areaPolygon.npoints == 0) {
            return new Rectangle();
        }
        // Computed once and reused; setAreaPolygon does not clear it.
        if (boundRect == null) { // if not stored yet, get it from the polygon
            calculateBounds(areaPolygon.xpoints, areaPolygon.ypoints, areaPolygon.npoints);
        }
        // getBounds returns a copy, so callers cannot alter the cached rectangle.
        return boundRect.getBounds();
    }
    
    /**
     * check if the given point is inside the area's polygon
     * 
     * @param x
     *            the X ordinate of the coordinate to be tested
     * @param y
     *            the Y ordinate of the coordinate to be tested
     * @return true if point (x,y) lies inside polygon, otherwise false
     */
    private boolean isInsidePolygon(double x, double y) {
        
        // Needs at least three points. The box check is a fast reject. Rectangle.contains excludes
        // the max-x and max-y edges, so points lying there are rejected.
        if (areaPolygon != null && areaPolygon.npoints > 2 && getBoundingBox().contains((int) x, (int) y)) {
            
            // Even-odd rule: counts the edges crossed by a ray running from the point toward
            // increasing x. For the square (0,0) (10,0) (10,10) (0,10) and the point (5,5), only
            // the edge at x=10 is crossed, giving one crossing, so the point is inside.
            int intersections = 0;
            // take last point as starting point for calculating vectors
            int last = areaPolygon.npoints - 1;
            int previousX = areaPolygon.xpoints[last];
            int previousY = areaPolygon.ypoints[last];
            
            for (int s = 0; s < areaPolygon.npoints; s++) {
                // get next point as end point of vector
                int currentX = areaPolygon.xpoints[s];
                int currentY = areaPolygon.ypoints[s];
                
                // This is a special hack to filter out horizontal lines. When
                // determining
                // the inside/outside of the polygon, assuming that a ray is
                // drawn to the
                // left. If a horizontal line is in the prolongation of this
                // ray, it will
                // lead to an even number of intersections, which would lead the
                // algorithm
                // to classify the point as outside, which is not always the
                // case. So, we
                // take all horizontals off the list and put them directly to
                // the one side
                // or the other.
                
                if (currentY != previousY) {
                    // An edge with both ends at or left of x cannot be crossed and is skipped.
                    int leftXBoundary;
                    if (currentX < previousX) {
                        if (x >= previousX) {
                            previousX = currentX;
                            previousY = currentY;
                            continue;
                        }
                        leftXBoundary = currentX;
                    } else { // currentX >= previousX
                        if (x >= currentX) {
                            previousX = currentX;
                            previousY = currentY;
                            continue;
                        }
                        leftXBoundary = previousX;
                    }
                    double a;
                    double b;
                    if (currentY < previousY) {
                        // Half-open y range: an edge counts only for lowY <= y < highY, so a
                        // vertex shared by two edges is counted once.
                        if (y < currentY || y >= previousY) {
                            previousX = currentX;
                            previousY = currentY;
                            continue;
                        }
                        // An edge lying wholly to the right of the point is crossed without
                        // computing the intersection.
                        if (x < leftXBoundary) {
                            intersections++;
                            previousX = currentX;
                            previousY = currentY;
                            continue;
                        }
                        a = x - currentX;
                        b = y - currentY;
                    } else { // currentY >= previousY
                        if (y < previousY || y >= currentY) {
                            previousX = currentX;
                            previousY = currentY;
                            continue;
                        }
                        if (x < leftXBoundary) {
                            intersections++;
                            previousX = currentX;
                            previousY = currentY;
                            continue;
                        }
                        a = x - previousX;
                        b = y - previousY;
                    }
                    // B is never zero because horizontal edges were excluded. A crossing counts
                    // when x lies left of the edge's x at height y, which is lowX + b * A / B.
                    int A = previousX - currentX;
                    int B = previousY - currentY;
                    // Now calculate if the prolongation of the ray intersects
                    // the line section
                    if (a < (b / B) * A) {
                        intersections++;
                    }
                }
                previousX = currentX;
                previousY = currentY;
            }
            // An odd number of crossings means the point is inside.
            return ((intersections % 2) > 0);
        } // if npoints > 2
        return false;
    }
    
    /*
     * Name of this area.
     */
    private String areaName;
    
    /**
     * cached bounding rectangle of the area polygon
     */
    protected Rectangle boundRect;
    
    /**
     * this attribute contains the polygon object describing the area
     */
    private Polygon areaPolygon;
    
    /*
     * Priority of this area.
     */
    private int priority;
    
    /*
     * Id of the zone this area belongs to.
     */
    private int zoneId;
    
    private static final Log log = LogFactory.getLog(Area.class);
    
    /**
     * Zone for this area
     */
    private Zone zone;
    
    /**
     * Static data member to handle the default area
     */
    public static final String AREA_OUTSIDE = "outside";
    
}

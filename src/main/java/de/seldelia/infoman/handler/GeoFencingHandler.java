/*
 * Loads geofencing areas from a CSV file or from an update list, turns them into prioritised
 * polygon areas and hands them to the GPS receiver. init must run first: it reads the unit id,
 * trusted item and update flag, fetches the GPS service and receiver, applies the speed threshold
 * and file name, and then loads the file. Loading and updating share one path. Raw lines in
 * geofContent are parsed into temporary maps, each area's polygon is built from its linked points,
 * and the sorted static list is copied to the receiver before both buffers are emptied. Failures
 * switch receiver geofencing off and queue error events.
 */
package de.seldelia.infoman.handler;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.gps.GPSReceiver;
import de.seldelia.infoman.gps.geofencing.Area;
import de.seldelia.infoman.gps.geofencing.AreaInvalidException;
import de.seldelia.infoman.gps.geofencing.AreaPoints;
import de.seldelia.infoman.gps.geofencing.AreaPointsPK;
import de.seldelia.infoman.gps.geofencing.Zone;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.io.linux.gps.GPSService;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.config.ConfigParserUtil;

import java.awt.Polygon;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GeoFencingHandler
{

  /** log instance */
  private static final Log log =
    LogFactory.getLog(GeoFencingHandler.class);

  /**
   * Shared by every instance because it is static; buildAreaObjects fills it and it is emptied
   * right after the receiver gets its copy.
   */
  private static Vector prioSortedAreasList = null;
  /**
   * Area lines need at least this many comma-separated fields, and an eighth field is an optional
   * blackboard item; point lines need exactly AREA_POINT_TOKENS.
   */
  public static final int AREA_TOKENS = 7;
  public static final int AREA_POINT_TOKENS = 5;
  private static final String DEFAULT_GEOFENCING_FILENAME =
    "geofencing.csv";
  public static final String RECEIVER_BLACKBOARD_KEY = "GPSReceiver";
  private static final String GEOFENCING_FILENAME_KEY =
    "gps.geofencing.filename";
  private static final String GEOFENCING_IS_ENABLED_KEY =
    "gps.geofencing.isEnabled";
  private static final String GEOFENCING_SPEED_TRESHOLD_KEY =
    "gps.geofencing.speedTreshold";
  private GPSReceiver gpsReceiver = null;
  private GPSService gpsService;
  /**
   * Holds raw CSV lines only between reading or receiving them and building the areas; it is
   * cleared afterwards.
   */
  private List geofContent = new ArrayList();
  private String geoTrustedItem = null;
  private String geofFileName = DEFAULT_GEOFENCING_FILENAME;
  private boolean acceptGeofUpdates;
  private boolean isGeofencing = false;
  private long unitId;

  public void blackboardItemChanged(String key, Object item)
  {

  }

  /**
	 * @return Returns the prioSortedAreasList.
	 */
	public Collection getPrioSortedAreasList()
	{
		// Outside a build this is normally empty, because loading and updating clear the list
		// after passing a copy to the receiver.
		return prioSortedAreasList;
	}

	/**
	 * @return Returns the geoTrustedItem.
	 */
	public String getGeoTrustedItem()
	{
		return geoTrustedItem;
	}

  /**
   * @return Returns the unitId.
   */
  public long getUnitId()
  {
    return unitId;
  }

  public void init(Properties configuration, Properties gpsProperties)
  {

    setUnitId(ConfigParserUtil.getUnitId(configuration, null));

    setGeoTrustedItem(configuration.getProperty("infoman.geo.trustedItem"));
    // acceptUpdates defaults to false, so without it no request event for new areas is queued when
    // loading fails.
    setAcceptGeofUpdates(ConfigParserUtil.parseBoolean(
                           configuration.getProperty("gps.geofencing.acceptUpdates",
                                                     Boolean.FALSE.
                                                     toString())));

    // Any failure here, including a non-numeric speed threshold, ends init before any file is
    // loaded.
    try
    {
      this.gpsService = (GPSService)InfomanIOUtil.getSharedInstance().
        getServiceImpl("infoman.service.gps");
      this.gpsReceiver = this.gpsService.getGPSReceiver();
      configureGPSGeofencing(this.gpsReceiver, gpsProperties);
    }
    catch (Exception ex)
    {
      log.error("configuring GPSReceiver for geofencing runs into ", ex);
      return;
    }

    try
    {
      // A parse error switches geofencing off on the receiver, requests new areas when updates are
      // accepted, and queues a message event carrying the exception text.
      loadGeofAreasFromFile();
    }
    catch (Exception ex)
    {
      log.error("runs during loading and Parsing geof Areas into", ex);
      this.gpsReceiver.setGeofencing(false);

      if (isAcceptGeofUpdates())
      {
        Main.eventQueue.add(WwtEventBuilder.getSharedInstance().
                            createGEOFRequestEvent());
      }

      String[] params = new String[] {
        "GPSGeofencingError", ex.getMessage()};
      Main.eventQueue.add(WwtEventBuilder.getSharedInstance().
                          createScanmanMsgEvent(
                            5, params));
    }
  }

  /**
   * @return Returns the acceptGeofUpdates.
   */
  public boolean isAcceptGeofUpdates()
  {
    return acceptGeofUpdates;
  }

  /**
   * Needs the gpsReceiver obtained in init, because it hands the built areas to it.
   */
  public void loadGeofAreasFromFile() throws Exception
  {
    final File file = new File(this.geofFileName);

    // A missing file is not an error. The content becomes empty and the same request and message
    // events are queued, but the receiver keeps whatever geofencing state it already had.
    if (!file.exists())
    {
      this.geofContent = Collections.EMPTY_LIST;
      log.debug("no Geofencing.csv file found");

      if (isAcceptGeofUpdates())
      {
        Main.eventQueue.add(WwtEventBuilder.getSharedInstance().
                            createGEOFRequestEvent());
      }

      final String[] params = new String[] {
        "GPSGeofencingError", "FileNotFound"};
      Main.eventQueue.add(WwtEventBuilder.getSharedInstance().
                          createScanmanMsgEvent(
                            5, params));

      return;
    }

    final FileInputStream geofContentStream = new FileInputStream(file);
    try
    {
      // Lines are read with the platform default encoding, and the stream is closed even if
      // reading fails.
      this.geofContent = new ArrayList(IOUtils.readLines(
                                                geofContentStream));
    }
    finally
    {
      IOUtils.closeQuietly(geofContentStream);
    }

    buildAreaObjects();
    // The receiver gets its own Vector copy, so clearing the shared list and the raw lines right
    // afterwards does not affect it.
    this.gpsReceiver.initGeofencing(new Vector(prioSortedAreasList));
    prioSortedAreasList.clear();
    this.geofContent.clear();
  }

  /**
   * @param acceptGeofUpdates
   *               The acceptGeofUpdates to set.
   */
  public void setAcceptGeofUpdates(boolean acceptGeofUpdates)
  {
    this.acceptGeofUpdates = acceptGeofUpdates;
  }

  /**
   * @param geoTrustedItem
   *               The geoTrustedItem to set.
   */
  public void setGeoTrustedItem(String geoTrustedItem)
  {
    this.geoTrustedItem = geoTrustedItem;
  }

  public void setGeofFilename(String fileName)
  {
    this.geofFileName = fileName;
  }

  /**
   * @param unitId
   *               The unitId to set.
   */
  public void setUnitId(long unitId)
  {
    this.unitId = unitId;
  }

  public synchronized void updateGeofAreas(List geofAreas)
    throws Exception
  {
    log.trace("updateGeofAreas()");

    synchronized (this.geofContent)
    {
      this.geofContent = Collections.EMPTY_LIST;
      this.geofContent = new ArrayList();
      // The given lines are copied, so clearing geofContent later leaves the caller's list
      // unchanged.
      this.geofContent.addAll(geofAreas);

      try
      {
        // The file is written first, so it holds the new lines even when building the areas then
        // fails. On failure, geofencing is switched off, the content is emptied and the exception
        // is rethrown to the caller.
        saveGeofencingAreasToFile();
        buildAreaObjects();
        this.gpsReceiver.initGeofencing(new Vector(prioSortedAreasList));
        prioSortedAreasList.clear();
        this.geofContent.clear();
      }
      catch (Exception ex)
      {
        log.error("runs during save geof areas list into", ex);
        this.gpsReceiver.setGeofencing(false);
        this.geofContent = Collections.EMPTY_LIST;
        throw ex;
      }
    }

    log.trace("updateGeofAreas() - done");
  }

  protected void configureGPSGeofencing(
    GPSReceiver				gpsReceiver,
    Properties				configuration)
    throws IOException
  {
    // The threshold is applied only when the key exists and its value is not blank; a non-numeric
    // value throws NumberFormatException out to init.
    if (configuration.
      containsKey(GeoFencingHandler.GEOFENCING_SPEED_TRESHOLD_KEY))
    {
      final String value =
        configuration.getProperty(GeoFencingHandler.
                            GEOFENCING_SPEED_TRESHOLD_KEY);

      if (value != null && !value.trim().equals(""))
      {
        final float geofencingSpeedTreshold = Float.parseFloat(value.trim());
        gpsReceiver.setGeofencingSpeedThreshold(geofencingSpeedTreshold);
      }
    }

    final String value =
      configuration.getProperty(GeoFencingHandler.GEOFENCING_FILENAME_KEY,
                          GeoFencingHandler.DEFAULT_GEOFENCING_FILENAME);

    final String geofencingFilename = value.trim();

    // A missing key falls back to geofencing.csv, while a blank value keeps the file name already
    // set.
    if (!geofencingFilename.equals(""))
    {
      setGeofFilename(geofencingFilename);
    }
  }

  /*
   * parse the datastore and built the corresponding area objects.
   *
   */
  private void buildAreaObjects() throws AreaInvalidException, IOException
  {
    log.trace("buildAreaObjects");

    final long start = System.currentTimeMillis();
    prioSortedAreasList = new Vector();

    HashMap areasTemp = new HashMap();
    HashMap areaPointsTemp = new HashMap();
    HashMap zonesTemp = new HashMap();
    parseGeofAreas(areasTemp, areaPointsTemp, zonesTemp);

    // Each area gets its polygon and the zone stored under the hash of its zone name. Any failure
    // is rewrapped as AreaInvalidException.
    final Set areaKeys = areasTemp.keySet();
    final Iterator it = areaKeys.iterator();

    try
    {
      while (it.hasNext())
      {
        final Area area = (Area)areasTemp.get(it.next());
        final Polygon polygon = getAreaPolygon(area.getAreaName(),
                                         areasTemp, areaPointsTemp);
        area.setAreaPolygon(polygon);
        final Zone zone = (Zone)zonesTemp.get(new Integer(area.
          getZoneId()));
        area.setZone(zone);

        prioSortedAreasList.add(area);
      }
    }
    catch (Exception ex)
    {
      log.trace("buildAreaObjects runs into", ex);
      throw new AreaInvalidException("buildAreaObjects runs into " +
                                     ex);
    }

    // Sorting relies on Area's natural ordering, so all elements must be mutually Comparable.
    Collections.sort(prioSortedAreasList);
    areasTemp = null;
    areaPointsTemp = null;

    final long end = System.currentTimeMillis();

    if (log.isTraceEnabled())
    {
      log.trace(prioSortedAreasList.size() +
                " Areas in prioSortedAreaList / List");
      log.trace("buildAreaObjects finished in " + (end - start) +
                "(ms)");
    }
  }

  /**
   * Walks the area's points as a ring, starting at point 1 and following each nextPoint until it
   * leads back to 1, with longitude as x and latitude as y. For points 1→2, 2→3 and 3→1 this
   * yields a triangle. A missing point raises AreaInvalidException, and so does a ring of fewer
   * than three points.
   */
  private Polygon getAreaPolygon(String area,
                                 HashMap areas,
                                 HashMap areaPoints) throws
    AreaInvalidException
  {
    Polygon polygon = new Polygon();
    final int firstPoint = 1;

    // The area named outside, in any letter case, has no polygon and gets null.
    if ("outside".equalsIgnoreCase(area)) { return null; }

    try
    {
      AreaPointsPK pk = new AreaPointsPK(area, firstPoint);
      AreaPoints apv = (AreaPoints)areaPoints.get(pk);

      polygon.addPoint(apv.getLongMsec(), apv.getLatMsec());
      int nextPoint = apv.getNextPoint();

      while (nextPoint != firstPoint)
      {
        pk = new AreaPointsPK(area, nextPoint);
        apv = (AreaPoints)areaPoints.get(pk);
        polygon.addPoint(apv.getLongMsec(), apv.getLatMsec());
        nextPoint = apv.getNextPoint();
      }
    }
    catch (Exception ex)
    {
      log.trace("getAreaPolygon runs into", ex);
      throw new AreaInvalidException("error creating Polygon: " +
                                     area);
    }

    if (polygon.npoints < 3)
    {
      throw new AreaInvalidException(
        "error creating Polygon, not enough points: " + area);
    }

    return polygon;
  }

  /**
   * Quotes are stripped and each line is split on commas. StringTokenizer skips empty fields, so
   * a,,b counts as two tokens. Lines with neither seven or more nor exactly five tokens, such as
   * blank lines, are ignored without error.
   */
  private void parseGeofAreas(HashMap areasTemp,
                              HashMap areaPointsTemp,
                              HashMap zonesTemp) throws
    AreaInvalidException
  {
    final long start = System.currentTimeMillis();

    log.trace("parseGeofAreas() started");

    final Iterator it = this.geofContent.iterator();

    while (it.hasNext())
    {
      final String currentRecord = (String)it.next();
      final String areaLine =
        StringUtils.replace(currentRecord, "\"", "");

      final StringTokenizer tokenizer = new StringTokenizer(areaLine,
        ",");
      final int tokens = tokenizer.countTokens();

      // Example: "A1","Z1",2,10,11,1,0 gives area A1 with priority 2 in zone Z1, entry notify id
      // 10, exit notify id 11, entry flag on and exit flag off.
      if (tokens >= AREA_TOKENS)
      {
        try
        {
          final String area = tokenizer.nextToken().trim();
          final String zone = tokenizer.nextToken().trim();
          final int priority =
            Integer.parseInt(tokenizer.nextToken().trim());

          final int entry_notifyId =
            Integer.parseInt(tokenizer.nextToken().trim());
          final int exit_notifyId =
            Integer.parseInt(tokenizer.nextToken().trim());

          // Each flag counts as set only when its field is exactly 1.
          final int entry =
            Integer.parseInt(tokenizer.nextToken().trim());
          final int exit =
            Integer.parseInt(tokenizer.nextToken().trim());

          // Area and zone are linked through the hashCode of the zone name. A repeated zone name
          // replaces the earlier zone entry, just as a repeated area name replaces the earlier
          // area.
          final int zoneId = zone.hashCode();

          String blackBoardItem = null;

          if (tokenizer.hasMoreTokens())
            blackBoardItem =
              tokenizer.nextToken().trim();

          final Area areaValue = new Area(area, priority, zoneId);
          areasTemp.put(area, areaValue);
          final Zone zoneTmp = new Zone(zoneId, zone, entry_notifyId,
            exit_notifyId, entry == 1, exit == 1,
            blackBoardItem);
          zonesTemp.put(new Integer(zoneId), zoneTmp);
        }
        catch (Exception ex)
        {
          log.error("parseGeofAreas runs into exception reading " +
                    currentRecord, ex);
          throw new AreaInvalidException(
            "Error parsing Area CSV line:");
        }
      }
      else if (tokens == AREA_POINT_TOKENS)
      {
        try
        {
          // A point line holds the area, point number, next point number, longMsec and latMsec.
          // The AreaPoints constructor takes latMsec before longMsec, the reverse of their order
          // in the line.
          final String area = tokenizer.nextToken();
          final int point =
            Integer.parseInt(tokenizer.nextToken().trim());
          final int nextPoint =
            Integer.parseInt(tokenizer.nextToken().trim());
          final int longMsec =
            Integer.parseInt(tokenizer.nextToken().trim());
          final int latMsec =
            Integer.parseInt(tokenizer.nextToken().trim());
          final AreaPoints myValue = new AreaPoints(area, latMsec,
            longMsec, nextPoint, point);
          // getAreaPolygon finds these points again with an AreaPointsPK built from the area name
          // and point number.
          areaPointsTemp.put(myValue.getPrimaryKey(), myValue);
        }
        catch (Exception ex)
        {
          log.error(
            "parseGeofAreas runs into exception reading: " +
            currentRecord, ex);
          throw new AreaInvalidException(
            "Error parsing Area Point CSV line");
        }
      }
    }

    final long end = System.currentTimeMillis();

    if (log.isTraceEnabled())
    {
      log.trace(areasTemp.size() + "Areas  and " +
                areaPointsTemp.size() + " AreaPoints parsed.");
      log.trace("CSV AreaPoints Reader finished in " +
                (end - start) + "(ms)");
    }
  }

  /**
   * Overwrites the file with each line followed by a newline, encoded with the platform default
   * charset.
   */
  private void saveGeofencingAreasToFile() throws IOException
  {
    log.trace("saveGeofencingAreas()");
    FileOutputStream out = new FileOutputStream(this.geofFileName);
    final Iterator it = this.geofContent.iterator();
    String line = null;

    while (it.hasNext())
    {
      line = (String)it.next();
      out.write(line.getBytes());
      out.write('\n');
    }

    out.close();
    log.trace("saveGeofencingAreas() - done");
  }
}

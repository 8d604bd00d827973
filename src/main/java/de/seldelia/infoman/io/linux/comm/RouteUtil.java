/*
 * Reads the Linux kernel routing table and replaces the default route by running the route
 * command. getRoutingTable reads /proc/net/route (or any stream in that format), skips its header
 * line and hands each row to parseRoute, which turns the little-endian hex fields into addresses
 * through getByHexAddr. findDefaultRoute uses find to pick the routes whose mask is 0.0.0.0.
 * setDefaultRoute chains these: it reads the table, deletes surplus default routes and adds the
 * new gateway unless it is already set. The static execService is shared by every caller and must
 * be set, by initExecService or directly, before removeDefaultRouteQuietly or the route add runs.
 */
package de.seldelia.infoman.io.linux.comm;

import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.net.MikaInetAddressHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//**********************************************************************************************************************
public class RouteUtil {
  /**
   * The class is looked up by name through loadClass; a missing class surfaces as
   * NoClassDefFoundError during class initialisation.
   */
  private static final Log log               = LogFactory
                                                 .getLog(loadClass("de.seldelia.infoman.io.linux.comm.RouteUtil"));
  
  /**
   * Package-private and static, so code in this package can assign an instance beforehand;
   * initExecService only fills it while it is still null.
   */
  static ExecService       execService;
  
  /**
   * The kernel's IPv4 routing table, one header line followed by one line per route.
   */
  private static final String DEFAULT_ROUTING_TABLE = "/proc/net/route";
  
  
//**********************************************************************************************************************
//**********************************************************************************************************************
  public static Route findDefaultRoute(final List routes) throws MultipleDefaultRouteException
  {
    Route defaultRoute = null;
    try {
      // Passing null as the device makes find ignore it and match on the mask alone.
      final List defaultRoutes = find(routes, null, InetAddress.getByName("0.0.0.0"));
      if (defaultRoutes.isEmpty()) {
        defaultRoute = null;
      }
      else {
        // The exception carries every matching route so that setDefaultRoute can see how many
        // there are.
        if (defaultRoutes.size() != 1) {
          // found more than one default route
          throw new MultipleDefaultRouteException(defaultRoutes);
        }
        defaultRoute = (Route) defaultRoutes.get(0);
      }
    }
    catch (final UnknownHostException ex) {
      // The error is only logged, and the method then returns null as if no default route existed.
      log.fatal("findDefaultRoute", ex);
    }
    return defaultRoute;
  }

  
//**********************************************************************************************************************
//**********************************************************************************************************************
  public static List getRoutingTable() throws IOException
  {
    // The stream is closed in the finally block whether parsing succeeds or throws.
    final InputStream in = new FileInputStream(DEFAULT_ROUTING_TABLE);
    try {
      return getRoutingTable(in);
    }
    finally {
      IOUtils.closeQuietly(in);
    }
  }

  
//**********************************************************************************************************************
//**********************************************************************************************************************
  public static List getRoutingTable(final InputStream routingTable) throws IOException
  {
    // The first line read is the column header, not a route.
    final List lines = IOUtils.readLines(routingTable);
    // Sized for every line except the header.
    final List routes = new ArrayList(lines.size() - 1);
    Route route;
    // Starting at 1 skips the header line.
    for (int i = 1; i < lines.size(); i++) {
      final String s = (String) lines.get(i);
      try {
        route = parseRoute(s);
        routes.add(route);
      }
      catch (final Exception ex) {
        log.error(new StringBuffer("getRoutingTable() runs during parsing of '").append(s).append("' into")
            .toString(), ex);
      }
    }
    return routes;
  }

  
//**********************************************************************************************************************
//**********************************************************************************************************************
  public static boolean setDefaultRoute(final InetAddress gateway) throws IOException
  {
    if (gateway == null) {
      throw new IllegalArgumentException("parameter gateway cannot be null");
    }
    if (log.isTraceEnabled()) {
      log.trace(new StringBuffer("setDefaultRoute() ").append(gateway).toString());
    }
    try {
      // Must come before removeDefaultRouteQuietly and the route add below, which both use
      // execService.
      initExecService();
      Route defaultRoute = null;
      try {
        // With exactly one default route it is kept for the comparison below; with none it stays
        // null.
        defaultRoute = findDefaultRoute(getRoutingTable());
      }
      catch (final MultipleDefaultRouteException ex) {
        // The loop deletes size minus one routes, e.g. three default routes give two deletions and
        // leave one. defaultRoute stays null on this path, so the remaining route is deleted below
        // and the new one is added.
        final List defaultRoutes = ex.getDefaultRoutes();
        for (int i = defaultRoutes.size() - 1; i > 0; i--) {
          removeDefaultRouteQuietly();
        }
      }
      if (defaultRoute != null) {
        // A false result tells the caller that nothing was changed.
        if (gateway.equals(defaultRoute.getGateway())) {
          // default route already set to what the caller or requirement want
          return false;
        }
      }
      // The old default route is deleted before the new one is added; if there is none, the
      // failure is only traced.
      removeDefaultRouteQuietly();
      execService
          .executeBlocking(new String[] { "route", "add", "-net", "0.0.0.0", "gw", gateway.getHostAddress() });
      return true;
    }
    catch (final IOException ex) {
      // IOExceptions pass through unchanged; any other failure, such as one from initExecService,
      // is wrapped in an IOException.
      throw ex;
    }
    catch (final Exception ex) {
      throw new IOException(ex);
    }
  }

  
//**********************************************************************************************************************
//**********************************************************************************************************************
  /**
   * search within routes for route with device dev and mask mask. If null is
   * used as search value the element is ignored
   * 
   * @param routes
   * @param dev
   * @param mask
   * @return
   */
  protected static List find(final List routes, final String dev, final InetAddress mask)
  {
    // With both filters null every route is copied into the result; a route has to pass both
    // filters that are given.
    final List routesFound = new ArrayList();
    final Iterator it = routes.iterator();
    Route r;
    while (it.hasNext()) {
      r = (Route) it.next();
      boolean found = true;
      if (dev != null) {
        // Calls getDevice on each route, so a route with a null device makes a non-null dev filter
        // throw.
        found = r.getDevice().equals(dev);
      }
      if (found) {
        if (mask != null) {
          found = r.getMask().equals(mask);
        }
        if (found) {
          routesFound.add(r);
        }
      }
    }
    return routesFound;
  }

  
//**********************************************************************************************************************
//**********************************************************************************************************************
  protected static InetAddress getByHexAddr(final String address) throws IOException
  {
    // The kernel writes each IPv4 address as eight hex digits in little-endian byte order, so the
    // first pair is the last octet. For example "0100A8C0" gives bytes C0 A8 00 01, which is
    // 192.168.0.1.
    if (log.isTraceEnabled()) {
      log.trace(new StringBuffer("getByHexAddr() '").append(address).append("'").toString());
    }
    // A string shorter than eight characters throws StringIndexOutOfBoundsException, and a non-hex
    // pair throws NumberFormatException. Values above 127, such as C0, are stored as negative
    // bytes, which keep the same bit pattern.
    final byte[] b = new byte[4];
    b[3] = (byte) Integer.parseInt(address.substring(0, 2), 16);
    b[2] = (byte) Integer.parseInt(address.substring(2, 4), 16);
    b[1] = (byte) Integer.parseInt(address.substring(4, 6), 16);
    b[0] = (byte) Integer.parseInt(address.substring(6, 8), 16);
    // The four bytes in network order are turned into an InetAddress by
    // MikaInetAddressHelper.getByAddress.
    final InetAddress addr = MikaInetAddressHelper.getByAddress(b);
    if (log.isTraceEnabled()) {
      log.trace(new StringBuffer("getByHexAddr() ").append(addr).toString());
    }
    return addr;
  }

  
//**********************************************************************************************************************
//**********************************************************************************************************************
  protected static void initExecService() throws Exception
  {
    // Looked up once from the shared InfomanIOUtil under the key infoman.service.exec; after that,
    // or when already assigned, the existing instance is used.
    if (execService == null) {
      execService = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl(
          "infoman.service.exec");
    }
  }

  
//**********************************************************************************************************************
//**********************************************************************************************************************
  /**
   * parse the route string <br>
   * 
   * <pre>
   *   	sample: 	route:  eth0    0000640B        00000000        0001    0       0       0       00FFFFFF                   0 0 0
   *   	result:     wlan0   000016AC        00000000        0001    0       0       0       00FCFFFF   0     0             0
   *
   *  this routine parses the string to create a Route
   *  with the following attributes taken from the columns:
   *  
   *  1:	the devicesname of this route entry
   *  2: 	the destination host of this route entry
   *  3: 	the gateway of this route entry
   *  8: 	the mask of this route entry
   * </pre>
   * 
   * @param route
   * @return
   * @throws IOException
   */
  protected static Route parseRoute(final String route) throws IOException
  {
    final Route r = new Route();
    // Splits on whitespace. In /proc/net/route the columns are Iface, Destination, Gateway, Flags,
    // RefCnt, Use, Metric, Mask and so on, which is why the mask is parts[7]. A row with fewer
    // than eight columns throws ArrayIndexOutOfBoundsException, which getRoutingTable catches and
    // logs.
    final String[] parts = StringUtils.split(route);
    r.setDevice(parts[0]);
    r.setDestination(getByHexAddr(parts[1]));
    r.setGateway(getByHexAddr(parts[2]));
    r.setMask(getByHexAddr(parts[7]));
    if (log.isTraceEnabled()) {
      log.trace(new StringBuffer(route).append("->").append(r).toString());
    }
    return r;
  }

  
//**********************************************************************************************************************
//**********************************************************************************************************************
  protected static void removeDefaultRouteQuietly()
  {
    try {
      // Each call deletes at most one default route. The IOException is taken to mean that no
      // default route was left.
      execService.executeBlocking(new String[] { "route", "del", "-net", "0.0.0.0" });
    }
    catch (final IOException ex) {
      log.trace("no default route set");
    }
  }

  
  //************************************************************************************************
  //************************************************************************************************
  static Class loadClass(final String className) {
    try {
      // A missing class is rethrown as an Error, so callers need not handle a checked exception.
      return Class.forName(className);
    } catch (final ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}

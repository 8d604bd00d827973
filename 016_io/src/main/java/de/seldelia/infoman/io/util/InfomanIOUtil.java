/*
 * Resolves platform service implementations by name from classpath properties files and
 * instantiates them. On the first lookup it loads a required defaults resource, then overlays an
 * optional user resource. It then maps the service key to a class name, preferring a key qualified
 * with the os.version system property. It creates the class directly or through a factory, passes
 * the given configuration to initService, and caches the result only when the class implements
 * Singleton. The properties and cache live on each instance, and the shared instance is the usual
 * entry point.
 */
package de.seldelia.infoman.io.util;

import de.seldelia.infoman.io.InfomanIO;
import de.seldelia.infoman.io.InfomanPlattformService;
import de.seldelia.infoman.io.InfomanPlattformServiceFactory;
import de.seldelia.infoman.io.Singleton;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class InfomanIOUtil {

    private static final Log log = LogFactory.getLog(InfomanIOUtil.class);
    private static final String IO_SERVICE = "infoman.service.io";

    protected static final String SERVICE_RES_NAME = "/infoman-services.properties";
    protected static final String SERVICE_DEFAULT_RES_NAME = "/default-infoman-services.properties";

    private static final InfomanIOUtil sharedInstance  = new InfomanIOUtil();

    /**
     * Null until init() runs; afterwards it holds the defaults overlaid by user entries, so user
     * values win on duplicate keys.
     */
    protected Properties properties;
    /**
     * Keyed by service name, this holds only Singleton implementations and explicitly registered
     * ones, so every other service yields a fresh instance on each call.
     */
    private final Map serviceImplCache = new HashMap();

    protected InfomanIOUtil() {
    }

    public static InfomanIOUtil getSharedInstance() {
        return sharedInstance;
    }

    public InfomanIO getInfomanIOImpl() throws Exception {
        return (InfomanIO)getServiceImpl(IO_SERVICE);
    }

    public InfomanPlattformService getServiceImpl(String service) throws Exception {
        return getServiceImpl(service, new Properties());
    }

    public InfomanPlattformService getServiceImpl(String service, Properties configuration) throws Exception {
        InfomanPlattformService serviceImpl;

        // A cached entry is returned as is, so the configuration passed in is ignored for it.
        if (serviceImplCache.containsKey(service)) {
            serviceImpl = (InfomanPlattformService)serviceImplCache.get(service);
        } else {
            if (log.isTraceEnabled()) {
                log.trace("getServiceImpl() try to create " + service);
            }
            // Loading is lazy and happens once, because init() returns at once when properties is
            // already set.
            init();
            String className = getClassName(service);

            if (className == null) {
                throw new IllegalArgumentException("service not found '" + service + "'");
            }
            Class serviceClass = Class.forName(className);
            serviceImpl = createServiceInstance(serviceClass, configuration);
            serviceImpl.initService(configuration);
            // getAllInterfaces also includes interfaces inherited through superclasses and
            // superinterfaces, so an indirect Singleton still qualifies.
            if (ClassUtils.getAllInterfaces(serviceClass)
                .contains(Singleton.class)) {
                serviceImplCache.put(service, serviceImpl);
            }
            if (log.isDebugEnabled()) {
                log.debug("getServiceImpl() created (" + service + ") " + serviceImpl);
            }
        }
        return serviceImpl;
    }

    /**
     * Registers a specific service implementation directly, without a config file.
     *
     * @param service
     * @param serviceImpl
     */
    public void setSericeImpl(String service, InfomanPlattformService serviceImpl) {
        // Registering here overrides or preempts any class configured in the properties files for
        // the same name.
        serviceImplCache.put(service, serviceImpl);
    }

    protected InfomanPlattformService createServiceInstance(Class serviceClass, Properties configuration) throws Exception {
        // This requires an accessible no-argument constructor.
        Object instance = serviceClass.newInstance();

        if (instance instanceof InfomanPlattformService) {
            return (InfomanPlattformService)instance;
        }
        // Any instantiated class that is not itself a service must be a factory, otherwise this
        // cast throws ClassCastException.
        InfomanPlattformServiceFactory factory = (InfomanPlattformServiceFactory)instance;

        return factory.create(configuration);
    }

    protected String getClassName(String service) {
        // For example, service "a.b" with os.version "6.1" tries key "a.b.6.1" first, then falls
        // back to "a.b"; the result is null when neither key exists.
        String key = service + "." + System.getProperty("os.version");

        if (properties.containsKey(key)) {
            return properties.getProperty(key);
        } else {
            return properties.getProperty(service);
        }
    }

    protected static Properties loadFromResource(String resource) throws IOException {
        Properties properties = new Properties();

        // The leading slash makes the name resolve from the classpath root rather than this
        // class's package.
        InputStream in = InfomanIOUtil.class.getResourceAsStream(resource);

        if (in == null) {
            throw new FileNotFoundException(resource + " ressource not found");
        }

        try {
            properties.load(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
        return properties;
    }

    protected void init() throws IOException {
        if (properties == null) {
            log.trace("init()");
            properties = new Properties();

            // The defaults are mandatory, so their FileNotFoundException propagates, while the
            // user file is optional and loaded second so it overrides.
            properties.putAll(loadFromResource(SERVICE_DEFAULT_RES_NAME));
            try {
                properties.putAll(loadFromResource(SERVICE_RES_NAME));
            } catch (FileNotFoundException ex) {
                log.debug("no user infoman-services.properties found");
            }
            log.trace("init() - done");
        }
    }
}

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

/**
 * Library for creation of infoman plattform service implementations.
 * <p>The config resource <code>/infoman-services.properties</code> can be
 * used to configure alternative implementations. Default values are based on <code>/default-infoman-services.properties</code>.</p>  
 */
public final class InfomanIOUtil 
{
	/**
	 * The logger.
	 */
	private static final Log log = LogFactory.getLog(InfomanIOUtil.class);

	/**
	 * Alias for inman io service.
	 */
	private static final String IO_SERVICE = "infoman.service.io";

	/**
	 * Name of service mapping resource.
	 */
	protected static final String SERVICE_RES_NAME = "/infoman-services.properties";
	/**
	 * Name of default service mapping resource.
	 */
	protected static final String SERVICE_DEFAULT_RES_NAME = "/default-infoman-services.properties";
	/**
	 * Shared instance.
	 */
	private static final InfomanIOUtil sharedInstance = new InfomanIOUtil();
	
	/**
	 * Resources of service mapping.
	 */
	protected Properties properties;
	/**
	 * Cache of service implementations.
	 */
	private final Map serviceImplCache = new HashMap();

	/**
	 * Default constructor.
	 */
	protected InfomanIOUtil() {
		super();
	}

	/**
	 * Gets the shared instance.
	 * @return shared instance
	 */
	public static InfomanIOUtil getSharedInstance() {
		return InfomanIOUtil.sharedInstance;
	}

	/**
	 * Gets the implementation of {@link InfomanIO InfomanIO} interface.
	 * 
	 * @return infoman IO implementation
	 * @throws Exception
	 */
	public InfomanIO getInfomanIOImpl() throws Exception {
		return (InfomanIO) getServiceImpl(IO_SERVICE);
	}
	/**
	 * Gets the implementated service.
	 * 
	 * @param service 		name of the the servie
	 * @return	implementated servivce 
	 * @throws Exception	
	 * 			when an error is occured
	 * @throws IllegalArgumentException
	 * 			when requested service is unknwon
	 */
	public InfomanPlattformService getServiceImpl(final String service) throws Exception {
		return getServiceImpl(service, new Properties());
	}
	
	public void setSericeImpl(final String service, final InfomanPlattformService serviceImpl) {
		serviceImplCache.put(service, serviceImpl);
	}
	
	
	public InfomanPlattformService getServiceImpl(final String service, final Properties config) throws Exception {
		InfomanPlattformService serviceImpl;
		if (serviceImplCache.containsKey(service)) {
			serviceImpl = (InfomanPlattformService) serviceImplCache.get(service);
		} else {
			if (log.isTraceEnabled()) {
				log.trace(new StringBuffer().
					append("getServiceImpl() try to create ").
					append(service).toString());
			}
			init();
			final String className = getClassName(service);
			if (className == null) {
				throw new IllegalArgumentException(new StringBuffer().
						append("service not found '").
						append(service).
						append("'").toString());
			}
			Class serviceClass = Class.forName(className);
			serviceImpl = createServiceInstance(serviceClass, config);
			serviceImpl.initService(config);
			// only singleton services are cached
			if (ClassUtils.getAllInterfaces(serviceImpl.getClass()).
			 	contains(Singleton.class)) {
				serviceImplCache.put(service, serviceImpl);
			}
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer().
					append("getServiceImpl() created (").
					append(service).
					append(") ").
					append(serviceImpl).toString());
			}
		}
		return serviceImpl;
	}
	
	protected InfomanPlattformService createServiceInstance(final Class serviceClass, final Properties props) 
			throws Exception {
		final Object instance = serviceClass.newInstance();
		if (instance instanceof InfomanPlattformService) {
			return (InfomanPlattformService) instance;
		} else {
			InfomanPlattformServiceFactory factory = (InfomanPlattformServiceFactory) instance;
			return factory.create(props);
		}
	}
	
	/**
	 * Gets the implementation class name of the specified service alias.
	 * <p>Two mappings for service aliases are supported. If there is an entry 
	 * <code>[service-name].[os-version]</code> its value will be used. Otherwise the entry 
	 * <code>[service-name]</code> will be used.</p>
	 * <p>Example 1 (Linux)</p>
	 * <code>
	 * use.cases.fqdc.user=my.company.model.impl.UseCaseFacadeImpl0<br>
	 * use.cases.fqdc.user.2.4.17=my.company.model.impl.UseCaseFacadeImpl1<br>
	 * </code>
	 * <p>A call on Linux Kenel 2.4.20 will return <code>my.company.model.impl.UseCaseFacadeImpl0</code>
	 * and a call on Linux Kenel 2.4.17 will return <code>my.company.model.impl.UseCaseFacadeImpl1</code></p>
	 * <p>Example 2 (Windows)</p>
	 * <code>
	 * use.cases.fqdc.user=my.company.model.impl.UseCaseFacadeImpl0<br>
	 * use.cases.fqdc.user.5.0=my.company.model.impl.UseCaseFacadeImpl1<br>
	 * use.cases.fqdc.user.5.1=my.company.model.impl.UseCaseFacadeImpl2<br>
	 * </code>
	 * <p>A call on Windows 2000 (Version 5.0) will return <code>my.company.model.impl.UseCaseFacadeImpl1</code> and
	 * a call on Windows XP (Version 5.1) will return <code>my.company.model.impl.UseCaseFacadeImpl2</code></p>
	 * @param service		name (or alias) of the service 
	 * @return	implementation class name of the specified service
	 */
	protected String getClassName(final String service) {
		final String key = new StringBuffer().
			append(service).
			append(".").
			append(System.getProperty("os.version")).toString();
		if (properties.containsKey(key)) {
			return properties.getProperty(key);
		} else {
			return properties.getProperty(service);
		}
	}
	
	/**
     * Gets property info from the specified resource.
     * @param resource		name of the resource
     * @return				properties of the resource
     * @throws IOException	
     */
    protected static Properties loadFromResource(final String resource)
		throws IOException {
		final Properties properties = new Properties();
		final InputStream in = InfomanIOUtil.class.getResourceAsStream(resource);
		if (in == null) {
			throw new FileNotFoundException(new StringBuffer().
				append(resource).
				append(" ressource not found").toString());
		}
		try {
			properties.load(in);
		} finally {
			IOUtils.closeQuietly(in);
		}
		return properties;
	}
	
    /**
     * Initializes this object.
     * @throws IOException
     */
    protected void init() throws IOException {
        if (properties == null) {
            log.trace("init()");
            properties = new Properties();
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

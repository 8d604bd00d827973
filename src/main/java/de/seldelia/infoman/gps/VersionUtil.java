package de.seldelia.infoman.gps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class to retrieve the version information from the properties file.
 */
class VersionUtil extends Properties {
    
    private static final Log log = LogFactory.getLog(VersionUtil.versionUtilClass == null ? (VersionUtil.versionUtilClass = classForName("de.seldelia.infoman.gps.VersionUtil")) : VersionUtil.versionUtilClass);

    protected static final String REPO_PROPS = "/gps-repository-version.properties";
    
    /**
     * It defines the date & time when the repository build was started.
     */
    public static final String REPO_BUILD_DATE_PROP = "repository.builddate";
    
    /**
     * It defines the version of the Revision Controll System
     */
    public static final String REPO_VERSION_PROP = "repository.version";
    
    /**
     * It defines the implementation version.
     */
    public static final String IMPL_VERSION_PROP = "implVersion";

    public String getBuildDate() {
        return getProperty(REPO_BUILD_DATE_PROP);
    }

    public String getImplVersion() {
        return getProperty(IMPL_VERSION_PROP);
    }

    public String getRepositoryVersion() {
        return getProperty(REPO_VERSION_PROP);
    }

    public void load(Class clazz) throws IOException {
        load(clazz, REPO_PROPS);
    }
    
    public void load(Class clazz, String resname) throws IOException {
         InputStream is = clazz.getResourceAsStream(resname);
         if (is == null) throw new IOException("Version Ressource not found");
         load(is);
    }
    

    /**
     * cached class reference and its lookup
     */         
    static Class versionUtilClass;      
    static Class classForName(String className)
    {
        try
        {   
            return Class.forName(className);
        }
        catch(ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }    
}

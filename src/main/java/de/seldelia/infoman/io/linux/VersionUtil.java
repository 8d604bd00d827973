package de.seldelia.infoman.io.linux;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class VersionUtil extends Properties {

    private static final Log log =
            LogFactory.getLog(
                    VersionUtil.versionUtilClass == null ?
                    (VersionUtil.versionUtilClass = loadClass("de.seldelia.infoman.io.linux.VersionUtil")) :
                        VersionUtil.versionUtilClass);

    protected static final String REPO_PROPS =
        "/env-repository-version.properties";

    public static final String REPO_BUILD_DATE_PROP = "repository.builddate";

    public static final String REPO_VERSION_PROP = "repository.version";

    public static final String IMPL_VERSION_PROP = "implVersion";

    /**
     * Reads the build date property.
     * @return build date or <code>null</code> if not provided
     */
    public String getBuildDate() {
        return getProperty(REPO_BUILD_DATE_PROP);
    }

    /**
     * Reads the implementation version.
     * @return implementation version or <code>null</code> if not provided
     */
    public String getImplVersion() {
        return getProperty(IMPL_VERSION_PROP);
    }


    /**
     * Reads the repository version.
     * @return repository version
     */
    public String getRepositoryVersion() {
        return getProperty(REPO_VERSION_PROP);
    }

    /**
     * Loads the repository version properties.
     * @param clazz class holding the <code>/env-repository-version.properties</code> resource
     * @throws IOException if loading fails
     */
    public void load(Class clazz) throws IOException {
        load(clazz, REPO_PROPS);
    }

    /**
     * Loads the repository version properties.
     * @param clazz class holding the <code>/env-repository-version.properties</code> resource
     * @param resname resource name
     * @throws IOException if loading fails
     */
    public void load(Class clazz, String resname) throws IOException {
        InputStream is = clazz.getResourceAsStream(resname);
        if(is == null) {
            throw new IOException("Version Ressource not found");
        }
        try {
            load(is);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    static Class versionUtilClass;
    /**
     * Loads a class.
     * @param className classname to load
     * @return loaded class
     * @throws NoClassDefFoundError if classes are not exists in the system
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

/*
 * Loads version metadata from a properties resource on the classpath and reads three of its keys
 * through getters. A load overload must run first; until then, or when a key is absent, each
 * getter returns null, as Properties.getProperty does. The default path starts with a slash, so
 * Class.getResourceAsStream treats it as absolute, not relative to the package.
 */
package de.seldelia.infoman.io.phytec;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class VersionUtil extends Properties {

    /**
     * Logging.
     */
    private static final Log log = LogFactory.getLog(VersionUtil.class);

    protected static final String REPO_PROPS = "/coproc-repository-version.properties";

    public static final String REPO_BUILD_DATE_PROP = "repository.builddate";

    public static final String REPO_VERSION_PROP = "repository.version";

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

    public void load(Class clazz, final String resname) throws IOException {
        // A missing resource is reported as IOException instead of passing null to load. The
        // stream is closed quietly afterwards, whether loading succeeds or not.
        InputStream is = clazz.getResourceAsStream(resname);
        if (is == null) {
            throw new IOException("Version Ressource not found");
        }

        try {
            load(is);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

}

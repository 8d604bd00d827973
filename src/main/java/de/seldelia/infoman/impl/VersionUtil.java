package de.seldelia.infoman.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * Helper class to retrieve the version information of Infoman from its
 * properties resource.
 */
public class VersionUtil extends Properties {

    protected static final String REPO_PROPS = "/infoman-repository-version.properties";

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

    /**
     * Loads the version properties <code>/infoman-repository-version.properties</code>.
     *
     * @param clazz class holding the resource
     * @throws IOException if the resource is missing or can't be read
     */
    public void load(Class clazz) throws IOException {
        load(clazz, REPO_PROPS);
    }

    /**
     * Loads the version properties.
     *
     * @param clazz class holding the resource
     * @param resname resource name
     * @throws IOException if the resource is missing or can't be read
     */
    public void load(Class clazz, String resname) throws IOException {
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

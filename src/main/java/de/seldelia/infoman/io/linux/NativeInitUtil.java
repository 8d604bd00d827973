package de.seldelia.infoman.io.linux;

import de.seldelia.util.system.NativeLoadLibraryUtil;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class NativeInitUtil {

    private static final Log log =
            LogFactory.getLog(
                    NativeInitUtil.nativeInitUtilClass == null ?
                    (NativeInitUtil.nativeInitUtilClass = loadClass("de.seldelia.infoman.io.linux.NativeInitUtil")) :
                        NativeInitUtil.nativeInitUtilClass);

    static Class nativeInitUtilClass;


    /**
     * Utility class: private constructor
     */
    private NativeInitUtil() {
    }

    /**
     * is the required platform to run the Linux IO implementation.
     * @return <code>true</code> if required Linux IO implementation is known,
     * otherwise <code>false</code>
     */
    public static boolean isTargetPlatform() {
        final String vmName = System.getProperty("java.vm.name");
        return vmName.equals("Wonka") || vmName.equals("Mika");
    }

    public static void loadLibraries() {
        final VersionUtil versionUtil = new VersionUtil();
        try {
            versionUtil.load(envInfoImplClass == null ?
                (envInfoImplClass = loadClass("de.seldelia.infoman.io.linux.info.EnvInfoImpl")) :
                    envInfoImplClass);
        } catch (IOException ex) {
            log.error("cannot load version ressource file", ex);
            throw new IllegalStateException("cannot load version ressource file");
        }
        String libName = versionUtil.getProperty("nativeLibName").trim();

        NativeLoadLibraryUtil.loadLibrary(libName);
    }

    static Class envInfoImplClass = null;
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

package de.seldelia.infoman.io.linux;

public final class PlatformUtil {


    /**
     * Utility class: private constructor
     */
    private PlatformUtil() {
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


}

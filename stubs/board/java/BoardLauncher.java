/**
 * Stand-in for the board's JVM start: the unit runs on the board under the Mika VM, and its code
 * takes the board's code paths (native libraries, ExecService, power management, ...) only when
 * the system property {@code java.vm.name} says "Mika" (PlatformUtil/NativeInitUtil.isTargetPlatform()).
 * HotSpot does not let {@code -Djava.vm.name=...} override that property, so stubs/board/run.sh starts
 * this class, which sets it (value of the property {@code board.vm.name}, default "Mika"; an empty
 * value leaves the JVM's own name) and then hands over to {@code de.seldelia.infoman.InfomanMain}.
 * Compiled by run.sh into target/board-launcher; not part of the unit's jar.
 */
public final class BoardLauncher {

    private BoardLauncher() {
    }

    /**
     * Sets the board's VM name and starts the unit.
     *
     * @param args passed to InfomanMain.main
     * @throws Throwable whatever InfomanMain.main throws
     */
    public static void main(String[] args) throws Throwable {
        String vmName = System.getProperty("board.vm.name", "Mika");
        if (vmName.length() > 0) {
            System.setProperty("java.vm.name", vmName);
        }
        Class<?> main = Class.forName(System.getProperty("board.main", "de.seldelia.infoman.InfomanMain"));
        try {
            main.getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (java.lang.reflect.InvocationTargetException ex) {
            throw ex.getCause();
        }
    }
}

/*
 * Drives a WLAN PC card through shell commands run by the inherited execService: pccardctl inserts
 * or ejects the card, msvc starts and stops services named under net/<device>, and ifconfig probes
 * the interface. initKernelInfos reads the OS version from the envinfo service to choose the
 * device name and the monolithic or modular command sequence. It runs in the constructor and again
 * after each configureConnection, so both values are set before connect or disconnect use them. A
 * modular-kernel disconnect records whether a dhcp service existed, and the next connect starts
 * dhcp or addr from that flag.
 */
package de.seldelia.infoman.io.linux.comm.wlan;

import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.io.InfomanEnvInformation;
import de.seldelia.infoman.io.Singleton;
import de.seldelia.infoman.io.linux.comm.AbstractCommunicationService;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.linux.exec.StreamReaderRunnable;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WLANService extends AbstractCommunicationService
        implements Singleton {

    private static final Log log = LogFactory.getLog(WLANService.class);

    // wifi0 bei Kernel 2.6.17, sonst eth1
    private String deviceName;

    private boolean dhcpUsed;
    private boolean monolithicKernel;

    public WLANService() {

        super(log);

        try {
            // A failure here is only logged, so deviceName can stay null until a later
            // configureConnection succeeds, and service names then read "net/null".
            initKernelInfos();
        } catch (Exception ex) {
            log.fatal("runs during create into", ex);
        }

    }

    public synchronized void configureConnection(Map connectionConfiguration) throws Exception {

        super.configureConnection(connectionConfiguration);
        // Device name and kernel mode are derived again after the superclass has applied the new
        // configuration.
        initKernelInfos();
    }

    public void connect() throws IOException {

        // A nonzero ifconfig exit for the device makes the card get ejected and reinserted before
        // msvc runs -d and then -o on net/<device>.
        if (monolithicKernel) {
            // ist net device konfiguriert
            if (execService.executeResponse(
                    new String[]{"ifconfig", getDeviceName()}
            ).getExitCode() != 0) {
                execService.executeBlocking(new String[]{"pccardctl", "eject"});
                execService.executeBlocking(new String[]{"pccardctl", "insert"});
            }
            execService.executeBlocking(new String[]{"msvc", "-d", getMSVCName()});
            execService.executeBlocking(new String[]{"msvc", "-o", getMSVCName()});
        } else {
            execService.executeBlocking(new String[]{"pccardctl", "insert"});
            try {
                // Each 10-second pause separates card insertion, link start and address setup; an
                // interrupt is swallowed and the next step starts at once.
                Thread.sleep(10000);
            } catch (InterruptedException ex) {
            }
            execService.executeBlocking(new String[]{"msvc", "-u", getMSVCName() + "/link"});
            try {
                Thread.sleep(10000);
            } catch (InterruptedException ex) {
            }

            // dhcpUsed starts false and is set only by a modular-kernel disconnect, so a first
            // connect uses the addr service.
            if (dhcpUsed) {
                execService.executeBlocking(new String[]{"msvc", "-u", getMSVCName() + "/dhcp"});
            } else {
                execService.executeBlocking(new String[]{"msvc", "-u", getMSVCName() + "/addr"});
            }
        }

    }

    public void disconnect() throws IOException {

        // fireDisconnect is reached only at the end, so an IOException from any command skips it
        // after fireBeforeDisconnect has fired.
        fireBeforeDisconnect();
        if (!monolithicKernel) {
            execService.executeBlocking(new String[]{"msvc", "-d", getMSVCName() + "/link"});
            execService.executeResponse(new String[]{"killall", "-KILL", "wpa_supplicant"});
        }
        execService.executeBlocking(new String[]{"pccardctl", "eject"});
        // If msvc -d throws, -o runs and -d is retried once; a second failure propagates out of
        // disconnect.
        try {
            execService.executeBlocking(new String[]{"msvc", "-d", getMSVCName()});
        } catch (Exception ex) {
            execService.executeBlocking(new String[]{"msvc", "-o", getMSVCName()});
            execService.executeBlocking(new String[]{"msvc", "-d", getMSVCName()});
        }
        if (monolithicKernel) {
            // Firmware-Ladetimeout setzen
            log.trace("set timeout");
            // Writes "1" to the sysfs firmware loading timeout; the stream is closed in finally
            // even if the write throws.
            FileOutputStream out = new FileOutputStream("/sys/class/firmware/timeout");
            try {
                out.write("1".getBytes());
            } finally {
                out.close();
            }
        } else {
            log.trace("stop wpa_supplicant and unload firmware module");
            execService.executeBlocking(new String[]{"rmmod", "libertas_cs"});
            execService.executeResponse(new String[]{"killall", "-KILL", "wpa_supplicant"});
            execService.executeBlocking(new String[]{"msvc", "-C", getMSVCName() + "/link"});
            ExecService.Response response =
                    execService.executeResponse(new String[]{"msvc", "-d", getMSVCName() + "/dhcp"});
            // A zero exit means dhcp was running. On nonzero exit, dhcp counts as used unless
            // stderr holds the exact text, e.g. "msvc: net/eth1/dhcp: no such service", which sets
            // it false.
            if (response.getExitCode() != 0) {
                String str = "msvc: " + getMSVCName() + "/dhcp: no such service";
                log.trace(response);
                log.trace("test for: '" + str + "'");
                dhcpUsed = response.getErr().indexOf(str) == -1;
            } else {
                dhcpUsed = true;
            }
            if (log.isTraceEnabled()) {
                log.trace("dhcp used: " + dhcpUsed);
            }
        }
        log.trace("disconnected");
        fireDisconnect();
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Map getInfos() {

        Map infos = new HashMap();

        try {
            infos.putAll(getInterfaceConfig(getDeviceName()));
            infos.putAll(IWConfigUtil.getWLANParameters(getDeviceName()));
            return infos;
        } catch (Exception ex) {
            log.error("getInfos() runs into", ex);
            // Any failure in either lookup yields the shared empty map instead of partial results.
            return MapUtils.EMPTY_MAP;
        }

    }

    public String getMSVCName() {
        // For example "wifi0" gives "net/wifi0".
        return new StringBuffer().append("net/").append(getDeviceName()).toString();
    }

    public String getType() {
        return "wlan";
    }

    public boolean isConnected() throws IOException {
        if (isNetDevConnected(getDeviceName())) {
            Map infos = getInfos();
            try {
                // A missing "Signal level" entry makes parseInt throw, so isConnected returns
                // false; only a negative level counts as connected.
                int signalStrength = Integer.parseInt((String) infos.get("Signal level"));
                return signalStrength < 0;
            } catch (Exception ex) {
                log.error("isConnected() runs during parse signal strength into", ex);
                return false;
            }

        }

        return false;

    }

    protected void initKernelInfos() throws Exception {

        InfomanEnvInformation envInfo =
                (InfomanEnvInformation) InfomanIOUtil.getSharedInstance().
                        getServiceImpl("infoman.service.envinfo");
        String kernel = envInfo.getOSVersion();

        // A version string containing "2.6.17" selects wifi0 with the monolithic path; any other
        // version selects eth1.
        if (kernel.indexOf("2.6.17") > -1) {
            deviceName = "wifi0";
            monolithicKernel = true;
        } else {
            deviceName = "eth1";
            monolithicKernel = false;
        }

    }

    protected boolean isNetDevConnected(String dev) throws IOException {

        boolean result = false;

        Process process = null;
        try {
            // A separate thread drains ifconfig's stdout while the process runs, then gets up to
            // 30 seconds after exit to finish reading.
            process = execService.execute(new String[]{"ifconfig"});
            StreamReaderRunnable streamReader =
                    new StreamReaderRunnable(process.getInputStream());
            Thread readerThread = new Thread(DefaultThreadGroup.getSharedInstance(),
                    streamReader);
            readerThread.start();

            int exitCode = process.waitFor();
            if (exitCode != 0) {
                if (log.isWarnEnabled()) {
                    log.warn("device not configured " + dev);
                }
                // A nonzero exit returns false, and the finally block still destroys the process.
                return false;
            }

            // max. 30 Sekunden auf die Ausgabe warten
            readerThread.join(30 * 1000);

            if (readerThread.isAlive()) {
                log.warn("ifconfig returns no output");
                throw new IOException("ifconfig returns no output");
            }

            String interfaceDescription = new String(streamReader.getByteArray());
            // True when the configured device name appears anywhere in the full ifconfig listing.
            result = interfaceDescription.indexOf(getDeviceName()) > -1;
            if (log.isTraceEnabled()) {
                log.trace("isNetDevConnected() " + dev + ": " + result);
            }
        } catch (Exception ex) {
            log.error("isNetDevConnected() runs into", ex);
            // Every failure, including the no-output timeout above, is rethrown as a new
            // IOException naming the device.
            throw new IOException("can't test " + dev + " interface");
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        return result;
    }

}

package de.seldelia.infoman.impl.status;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.io.InfomanEnvInformation;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.RuntimeInformation;
import de.seldelia.infoman.io.linux.comm.gprs.GprsPPPService;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A status page that provides the details of the hardware and software of the unit.
 * 
 */
public class UnitDataImpl extends BaseStatusPageImpl implements StatusPageFacotry {

    private static final Log log = LogFactory.getLog(UnitDataImpl.class);

    private String unitDataTemplate;
    private String pageTemplate;
    private String infomanTemplate;
    private String infomanRuntimeTemplate;
    private String modemTemplate;
    private InfomanEnvInformation envInfo;
    private PowerManagement powerManagement;
    private GprsPPPService gprsPPPService;

    private String unitName;
    private String customerUnitName;
    private String unitUser;
    private String unitKind;
    private String unitType;
    private String unitManufator;
    private String unitDescription;
    private String infomanDescription;
    private String infomanSN;
    private String uptimeOS;
    private String uptimeApp;
    private String cpuLoad;

    private Object[] unitDataParams;
    private Object[] infomanParams;
    private Object[] infomanRuntimeParams;
    private Object[] pageParams;

    /**
     * @param props properties provided to initialize page.
     * @throws IOException if the initialization can not be performed.
     */
    public UnitDataImpl(final Properties props) throws IOException {
        super(props);

        try {
            // create components
            envInfo = (InfomanEnvInformation) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.envinfo");
            powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
            gprsPPPService = (GprsPPPService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.ppp");

        } catch (Exception ex) {
            log.error("runs during create components into", ex);
            // Only the message of the cause is kept in the IOException; the full stack trace goes
            // to the log just above.
            throw new IOException(ex.getMessage());
        }

        unitDataTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/unitData/unitdata.xml"));
        pageTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/unitData/page.xml"));
        infomanTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/unitData/infoman.xml"));
        modemTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/unitData/modem.xml"));
        infomanRuntimeTemplate = new String(
            TemplateUtil.readRessource("/statusPage/xmlTemplates/unitData/infomanRuntime.xml"));


        unitName = getPropertyLazy("wwt.unitName");
        customerUnitName = getPropertyLazy("wwt.customerUnitName");
        // The unit list and the names are read once here, so later property changes are not
        // reflected in the page.
        pageParams = new Object[] {getPropertyLazy("statusserver.local"), customerUnitName, unitName, getUnits(), null,
                                   null };

        unitUser = getPropertyLazy("wwt.unitData.unitUser");
        unitKind = getPropertyLazy("wwt.unitData.unitKind");
        unitType = getPropertyLazy("wwt.unitData.unitType");
        unitManufator = getPropertyLazy("wwt.unitData.unitManufator");
        unitDescription = getPropertyLazy("wwt.unitData.unitDescription");
        infomanDescription = getPropertyLazy("wwt.unitData.infomanDescription");
        infomanSN = getPropertyLazy("wwt.unitData.infomanSN");

        final String swVersion = InfomanMain.getVersionStr();
        final Properties cpuInfo = envInfo.getCPUinfo();

        String kernel;
        try {
            kernel = envInfo.getOSVersion();
        } catch (IOException ex) {
            // A failing OS version query does not abort construction; the message is shown in
            // brackets in place of the kernel version.
            kernel = "[ " + ex.getMessage() + " ]";
        }

        final String pmVersion = powerManagement.getVersion();
        final String hw = cpuInfo.getProperty("Hardware");

        final String hwSN = envInfo.getHardware().getProperty("MAC");
        final String rootfs = envInfo.getEnv().getProperty("rootfs.version");

        // The last slot is left null and filled with the infoman fragment on each request.
        unitDataParams = new Object[] {unitUser, unitKind, unitType, unitManufator, unitDescription, null };
        // Slot 8 is a placeholder overwritten by the modem data, and slot 9 is filled with the
        // runtime fragment.
        infomanParams = new Object[] {infomanDescription, hw, kernel, pmVersion, swVersion, infomanSN, hwSN, rootfs,
                                      "[not yet set]", null };
    }


    /**
     * @see de.seldelia.infoman.impl.status.StatusPageFacotry#getPage()
     */
    @Override
    public String getPage() throws IOException {
        return createPage(getUnitData());
    }

    /**
     * add the modem data to a given StringBuffer. The data will be added as independent line for each modem.
     * 
     * @param buffer
     *            the buffer to use - must not be null.
     */
    protected void addModemData(final StringBuffer buffer) {
        // Appends one filled modem template per entry, with the key and the value as its two
        // parameters. An empty map adds nothing.
        final Iterator it = gprsPPPService.getInfos().entrySet().iterator();

        while (it.hasNext()) {
            final Map.Entry entry = (Map.Entry) it.next();
            buffer.append(TemplateUtil.fillTemplate(modemTemplate, new Object[] {entry.getKey(), entry.getValue() }));
            buffer.append('\n');
        }
    }

    /**
     * fill the page with the given body data.
     * 
     * @param content
     *            the content of the unit data page.
     * @return the filled page.
     * @throws IOException
     *             if the page can not be initialized.
     */
    protected String createPage(final String content) throws IOException {
        // Slots 4 and 5 are null from construction and refreshed per request: the last slot takes
        // the body, slot 4 the page creation time.
        pageParams[pageParams.length - 1] = content;
        pageParams[4] = new Date();
        return TemplateUtil.fillTemplate(pageTemplate, pageParams);
    }

    /**
     * create the xml with the detailed unit data. The values will be provided via the {@link InfomanEnvInformation} and {@link PowerManagement} service.
     * 
     * @return the xml part with the unit data.
     * 
     * @throws IOException if the properties can not be received
     * @see UnitDataImpl
     */
    protected String getUnitData() throws IOException {
        // Order matters: the runtime params must be fresh before the runtime template is filled,
        // and each fragment is nested into the last slot of the next outer parameter array.
        initRuntimeParams();
        final StringBuffer buffer = new StringBuffer();
        addModemData(buffer);

        // Overwrites the "[not yet set]" placeholder with the modem lines on every request, so
        // that text never reaches the page. The last slot takes the filled runtime fragment.
        infomanParams[infomanParams.length - 2] = buffer.toString();
        infomanParams[infomanParams.length - 1] = TemplateUtil.fillTemplate(infomanRuntimeTemplate, infomanRuntimeParams);
        unitDataParams[unitDataParams.length - 1] = TemplateUtil.fillTemplate(infomanTemplate, infomanParams);

        return TemplateUtil.fillTemplate(unitDataTemplate, unitDataParams);
    }

    /**
     * converts a list of average load values, that have been multiplied by factor 100, to a String and divides each value by 100.
     * 
     * @param loadValues
     *            the load values to convert - these values must have a length of 3.
     * @return a String representation of the converted load values, that contains the load value for 1 / 5 / 15 minutes.
     */
    private String convertLoadAverageToString(final int[] loadValues) {
        // A wrong length is only logged. Fewer than 3 values then throws
        // ArrayIndexOutOfBoundsException, and values past the third are ignored.
        if (loadValues.length != 3) {
            log.error("incorrect number of load average values: " + loadValues.length);
        }
        final StringBuffer result = new StringBuffer();

        // Each value is divided as a double, so {125, 50, 7} becomes "1.25, 0.5, 0.07 " with a
        // trailing space.
        final double f = 100.0;
        result.append(loadValues[0] / f);

        result.append(", ");
        result.append(loadValues[1] / f);

        result.append(", ");
        result.append(loadValues[2] / f);
        result.append(" ");

        return result.toString();
    }

    /**
     * initializes the values for the runtime params. The values will be requested via the {@link RuntimeInformation} and modified, if needed.
     * @throws IOException if the information can't be retrieved.
     */
    private void initRuntimeParams() throws IOException {
        final RuntimeInformation runtimeInfo = envInfo.getRuntimeInformation();
        final Date actualTime = new Date();

        // The boot time is taken as epoch milliseconds. Hours are not wrapped into days and
        // nothing is zero-padded, so 90061 seconds gives "25:1:1".
        final long uptimeSeconds = (actualTime.getTime() - runtimeInfo.getSystemBootTime()) / 1000L;
        final StringBuffer tmpStr = new StringBuffer();
        tmpStr.append(uptimeSeconds / 3600L);
        tmpStr.append(":");
        tmpStr.append((uptimeSeconds / 60L) % 60L);
        tmpStr.append(":");
        tmpStr.append(uptimeSeconds % 60L);
        uptimeOS = tmpStr.toString();

        final String uptime = runtimeInfo.getUptime();
        // Keeps only the text before the first comma. If the uptime string holds no comma, indexOf
        // returns -1 and substring throws StringIndexOutOfBoundsException.
        uptimeApp = uptime.substring(0, uptime.indexOf(","));

        cpuLoad = String.valueOf(runtimeInfo.getCpuLoad());
        final int[] loads = runtimeInfo.getLoadAverage();
        final long freeMemory = runtimeInfo.getFreeMemory();
        final long totalMemory = runtimeInfo.getMaxMemory();
        final int loadLastSecond = runtimeInfo.getCpuLoadLastSecond();
        final long systemBootTime = runtimeInfo.getSystemBootTime();

        infomanRuntimeParams = new Object[] {uptimeOS, uptimeApp, convertLoadAverageToString(loads),
                                             String.valueOf(loadLastSecond), cpuLoad, String.valueOf(freeMemory),
                                             String.valueOf(totalMemory), new Date(systemBootTime) };
    }


}

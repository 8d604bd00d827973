/*
 * Builds the unit data status page by nesting filled templates. The modem entries and the runtime
 * section go into the infoman section, the infoman section goes into the unitdata section, and
 * that result goes into the page. The constructor looks up the envinfo and power services, loads
 * five templates and fixes the values that do not change. Each getPage call refreshes the runtime
 * figures, the blackboard modem values and the timestamp by overwriting slots in parameter arrays
 * held in instance fields. Because these arrays are shared, the per-call values of concurrent
 * getPage calls can mix.
 */
package de.seldelia.infoman.impl.status;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.io.InfomanEnvInformation;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.RuntimeInformation;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.text.DurationFormat;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements the WWT unit data status page.
 * 
 */
public class UnitDataImpl extends BaseStatusPageImpl implements
		StatusPageFactory {

	/**
	 * The logging instance.
	 */
	private static final Log log = LogFactory.getLog(UnitDataImpl.class);

	/**
	 * The variable parts for show unit data.
	 */
	private static final String[] modemBlackboardItems = { "gsm.IMEI",
			"gsm.IMSI", "gsm.SWVersion", "gsm.ModelID", "gsm.Manufactor", };

	/**
	 * The information of hosted system service.
	 */
	private InfomanEnvInformation envInfo;

	/**
	 * The power management service impl.
	 */
	private PowerManagement powerManagement;

	/**
	 * The template of module main content.
	 */
	private String pageTemplate;

	/**
	 * The parameters for the main page.
	 * 
	 */
	private Object[] pageParams;

	private String unitName;

	private String customerUnitName;

	private String unitUser;

	private String unitKind;

	private String unitType;

	private String unitManufacturer;

	private String unitDescription;

	private String infomanDescription;

	private String infomanSN;

	/**
	 * This field, uptimeOS and cpuLoad are recomputed by initRuntimeParams on every page request,
	 * not set once at construction.
	 */
	private String uptimeApp;

	private String uptimeOS;

	private String cpuLoad;

	/**
	 * The template for the unitdata section.
	 */
	private String unitDataTemplate;

	/**
	 * The template for the infoman section.
	 */
	private String infomanTemplate;

	/**
	 * The template for a single modem data entry.
	 */
	private String modemTemplate;

	/**
	 * The parameters of the unitData section.
	 */
	private Object[] unitDataParams;

	/**
	 * The parameters for the infoman section.
	 */
	private Object[] infomanParams;

	private String infomanRuntimeTemplate;

	private Object[] infomanRuntimeParams;

	/**
	 * A failed service lookup is rethrown as an IOException that carries only the original
	 * message, so construction fails rather than leaving the services null.
	 */
	public UnitDataImpl(Properties props) throws IOException {
		super(props);
		try {
			this.envInfo = (InfomanEnvInformation) InfomanIOUtil
					.getSharedInstance().getServiceImpl(
							"infoman.service.envinfo");
			this.powerManagement = (PowerManagement) InfomanIOUtil
					.getSharedInstance().getServiceImpl("infoman.service.power");
		} catch (Exception ex) {
			log.error("runs during create components into", ex);
			throw new IOException(ex.getMessage());
		}

		// Converts the resource bytes with the platform default charset.
		unitDataTemplate = new String(
				TemplateUtil
						.readRessource("/statusPage/xmlTemplates/unitData/unitdata.xml"));
		pageTemplate = new String(
				TemplateUtil
						.readRessource("/statusPage/xmlTemplates/unitData/page.xml"));
		infomanTemplate = new String(
				TemplateUtil
						.readRessource("/statusPage/xmlTemplates/unitData/infoman.xml"));
		modemTemplate = new String(
				TemplateUtil
						.readRessource("/statusPage/xmlTemplates/unitData/modem.xml"));
		infomanRuntimeTemplate = new String(
				TemplateUtil
						.readRessource("/statusPage/xmlTemplates/unitData/infomanRuntime.xml"));

		unitName = getPropertyLazy("wwt.unitName");
		customerUnitName = getPropertyLazy("wwt.customerUnitName");
		// Slots 4 (timestamp) and 5 (content) stay null until createPage fills them for each
		// request.
		pageParams = new Object[] {
				// 0 - url
				getPropertyLazy("statusserver.local"),
				// 1 - customer unit name
				customerUnitName,
				// 2 - unit name
				unitName,
				// 3 - units
				getUnits(),
				// 4 - timestamp
				null,
				// 5 - content
				null };

		unitUser = getPropertyLazy("wwt.unitData.unitUser");
		unitKind = getPropertyLazy("wwt.unitData.unitKind");
		unitType = getPropertyLazy("wwt.unitData.unitType");
		// The key "wwt.unitData.unitManufator" takes precedence whenever it is present;
		// "wwt.unitData.unitManufacturer" is read only when it is absent.
		if (props.containsKey("wwt.unitData.unitManufator")) {
			unitManufacturer = getPropertyLazy("wwt.unitData.unitManufator");
		} else {
			unitManufacturer = getPropertyLazy("wwt.unitData.unitManufacturer");
		}

		unitDescription = getPropertyLazy("wwt.unitData.unitDescription");
		infomanDescription = getPropertyLazy("wwt.unitData.infomanDescription");
		infomanSN = getPropertyLazy("wwt.unitData.infomanSN");
		String infomanBuild = InfomanMain.getVersionStr();
		Properties cpuInfo = envInfo.getCPUinfo();
		String osVersion;
		try {
			osVersion = envInfo.getOSVersion();
		} catch (IOException ex) {
			// A failed OS version query is put into the page as bracketed error text instead of
			// aborting construction.
			osVersion = "[ " + ex.getMessage() + " ]";
		}
		String powerManagementVersion = powerManagement.getVersion();
		// Values from the environment are XML-escaped because they are inserted into XML
		// templates.
		String unitCPUName = StringEscapeUtils.escapeXml(cpuInfo
				.getProperty("Hardware"));
		String unitNameMAC = StringEscapeUtils.escapeXml(envInfo.getHardware()
				.getProperty("MAC"));
		String rootfsVersion = StringEscapeUtils.escapeXml(envInfo.getEnv()
				.getProperty("rootfs.version"));
		// 0 - unit user
		// 1 - unitKind
		// 2 - unitType
		// 3 - unitManufacturer
		// 4 - unit description
		// 5 - infoman informations
		unitDataParams = new Object[] { unitUser, unitKind, unitType,
				unitManufacturer, unitDescription, null };
		// 0 - infomanDescription
		// 1 - unitCPUName
		// 2 - osVersion
		// 3 - powerManagementVersion
		// 4 - infomanBuild
		// 5 - infomanSN
		// 6 - unitNameMAC
		// 7 - rootfsVersion
		// 8 - detail infoman informations
		// 9 - runtimeInformation
		infomanParams = new Object[] { infomanDescription, unitCPUName,
				osVersion, powerManagementVersion, infomanBuild, infomanSN,
				unitNameMAC, rootfsVersion, "[not yet set]", null };

	}

	/**
	 * Fills the content into page template and return it.
	 * 
	 * @throws IOException
	 * 
	 * @see StatusPageFactory#getPage()
	 */
	public String getPage() throws IOException {
		// Builds the inner content first, then wraps it with the page header values and the
		// current timestamp.
		return createPage(getUnitData());
	}

	/**
	 * Emits one modem entry per blackboard key, in the order of modemBlackboardItems.
	 */
	protected void addModemData(StringBuffer result) {
		for (int i = 0; i < modemBlackboardItems.length; i++) {
			addModemData(result, modemBlackboardItems[i]);
		}
	}

	protected void addModemData(StringBuffer result, String blackboardItem) {
		// A missing blackboard entry stays null and is formatted as such by MessageFormat, not
		// skipped.
		String value = (String) Main.blackboard.get(blackboardItem);
		if (value != null) {
			value = StringEscapeUtils.escapeXml(value);
		}
		result.append(TemplateUtil.fillTemplate(modemTemplate, new Object[] {
				blackboardItem, value }));
		result.append('\n');

	}

	protected String createPage(String content) throws IOException {
		// The content always goes in the last slot, index 5; index 4 gets a fresh Date so each
		// response shows when it was built.
		pageParams[pageParams.length - 1] = content;
		pageParams[4] = new Date();
		return TemplateUtil.fillTemplate(pageTemplate, pageParams);
	}

	/**
	 * The order matters. initRuntimeParams must run before the runtime template is filled, and
	 * each inner template must be filled before the outer one that embeds it. The infoman slots 8
	 * and 9 replace their placeholders on every call.
	 */
	protected String getUnitData() throws IOException {
		initRuntimeParams();

		StringBuffer sb = new StringBuffer();
		addModemData(sb);
		// 0 - infomanDescription
		// 1 - unitCPUName
		// 2 - osVersion
		// 3 - powerManagementVersion
		// 4 - infomanBuild
		// 5 - infomanSN
		// 6 - unitNameMAC
		// 7 - rootfsVersion
		// 8 - detail infoman informations
		// 9 - runtimeInformation
		infomanParams[infomanParams.length - 2] = sb.toString();
		// The runtime section becomes the last infoman slot, index 9.
		infomanParams[infomanParams.length - 1] = TemplateUtil.fillTemplate(
				infomanRuntimeTemplate, infomanRuntimeParams);

		// 0 - unit user
		// 1 - unitKind
		// 2 - unitType
		// 3 - unitManufacturer
		// 4 - unit description
		// 5 - infoman informations
		unitDataParams[unitDataParams.length - 1] = TemplateUtil.fillTemplate(
				infomanTemplate, infomanParams);

		// The unitdata result, with the infoman section in slot 5, is returned to getPage, which
		// embeds it in the page.
		return TemplateUtil.fillTemplate(unitDataTemplate, unitDataParams);
	}

	/**
	 * Load averages come in hundredths. For example, [150, 75, 5] becomes "1.5, 0.75, 0.05 " with
	 * a trailing space. A wrong length is only logged, and an array shorter than three raises
	 * ArrayIndexOutOfBoundsException.
	 */
	private String convertLoadAverageToString(int[] loadAverage) {
		if (loadAverage.length != 3) {
			log.error("incorrect number of load average values: "
					+ loadAverage.length);
		}
		StringBuffer result = new StringBuffer();
		result.append(loadAverage[0] / (double) 100);
		result.append(", ");
		result.append(loadAverage[1] / (double) 100);
		result.append(", ");
		result.append(loadAverage[2] / (double) 100);
		result.append(" ");
		return result.toString();
	}

	private void initRuntimeParams() throws IOException {
		RuntimeInformation runtimeInformation = envInfo
				.getRuntimeInformation();
		// "InfomanBootTime" must be a Date on the blackboard. The application uptime is the
		// current time minus that boot time, formatted as a duration.
		Date infomanBootTime = (Date) Main.blackboard.get("InfomanBootTime");
		this.uptimeApp = DurationFormat
				.formatDuration(System.currentTimeMillis()
						- infomanBootTime.getTime());
		String uptime = runtimeInformation.getUptime();
		// Keeps the OS uptime text before the first comma, so "3 days, 4:05" becomes "3 days".
		// Text without a comma makes substring throw StringIndexOutOfBoundsException.
		this.uptimeOS = uptime.substring(0, uptime.indexOf(","));
		this.cpuLoad = String.valueOf(runtimeInformation.getCpuLoad());
		int[] loadAverage = runtimeInformation.getLoadAverage();
		long freeMemory = runtimeInformation.getFreeMemory();
		long maxMemory = runtimeInformation.getMaxMemory();
		int cpuLoadLastSecond = runtimeInformation.getCpuLoadLastSecond();
		// The system boot time in milliseconds is wrapped in a Date for slot 7, so MessageFormat
		// formats it as a date.
		long systemBootTime = runtimeInformation.getSystemBootTime();
		//
		// 0 - uptimeOS
		// 1 - uptimeApp
		// 2 - loadAverage
		// 3 - cpuLoadLastSecond
		// 4 - cpuLoad
		// 5 - freeMemory
		// 6 - maxMemory
		// 7 - systemBootTime
		infomanRuntimeParams = new Object[] { this.uptimeOS, this.uptimeApp,
				convertLoadAverageToString(loadAverage),
				String.valueOf(cpuLoadLastSecond), this.cpuLoad,
				String.valueOf(freeMemory), String.valueOf(maxMemory),
				new Date(systemBootTime) };

	}
}

package de.seldelia.infoman.io.linux.time;

import de.seldelia.infoman.io.linux.PlatformUtil;
import de.seldelia.infoman.io.linux.TemplateUtil;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.linux.file.FilePermissionUtil;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Basic {@link SystemTime} implementation that only works on Linux systems. It sets the system time
 * by invoking an external script using command line commands.
 */
public class CmdLineSystemTimeImpl implements SystemTime {

	private static final Log log = LogFactory.getLog(CmdLineSystemTimeImpl.class);
	protected static final DateFormat dateFormat = new SimpleDateFormat("MMddHHmmyyyy.ss");
	protected Map config;
	private ExecService execService;
	
	/**
	 * Constructs a default instance.
	 */
	public CmdLineSystemTimeImpl() throws Exception {
		if(PlatformUtil.isTargetPlatform()) {
			execService = (ExecService)InfomanIOUtil.getSharedInstance()
				.getServiceImpl("infoman.service.exec");
		}
	}
	
	/**
	 * Configures the system time implementation. The following keys are supported:
	 * <ul>
	 * <li>linuxIO.time.script - template of the script that sets the time</li>
	 * </ul>
	 */
	public void configure(Properties config) throws Exception {
		this.config = config;
	}

	/**
	 * Adjusts the system time by the given offset: sets it to the current time plus the offset.
	 *
	 * @see de.seldelia.infoman.io.linux.time.SystemTime#adjust(long)
	 */
	public void adjust(long offset) throws Exception {
		setSystemTime(new Date(System.currentTimeMillis() + offset));
	}

	/**
	 * @see de.seldelia.infoman.io.linux.time.SystemTime#setSystemTime(java.util.Date)
	 */
	public void setSystemTime(Date time) throws Exception {
		if(time == null) {
			throw new IllegalArgumentException("parameter time cannot be null");
		}
		String dateStr = dateFormat.format(time);
		if(log.isTraceEnabled()) {
			log.trace("setSystemTime('" + dateStr + "')");
		}
		String[] arguments = new String[] {
			getTimeScript().getPath(),
			dateStr
		};
		execService.executeBlocking(arguments);
	}
	
	/**
	 * Writes the time script template into a temporary folder and makes it executable.
	 */
	protected File getTimeScript() throws IOException {
		String template = null;
		if (config != null) {
			template = (String)config.get("linuxIO.time.script");
		}
		if(template == null) {
			template = "/setTime.sh";
		}
		File tempFolder = TemplateUtil.createTempFolder();
		File file = new File(tempFolder, "setTime.sh");
		OutputStream out = new FileOutputStream(file);
		TemplateUtil.writeTemplate(out, template, null);
		out.flush();
		out.close();
		FilePermissionUtil fileUtil = new FilePermissionUtil(file);
		fileUtil.setExecutable(true);
		return file;
	}
}

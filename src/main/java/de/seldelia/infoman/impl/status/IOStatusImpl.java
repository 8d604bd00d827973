/*
 * Builds an XML status page that shows the unit's I/O hardware state: digital inputs and outputs,
 * counters, analog inputs, temperature, power-management readings and GPS records. getPage reads
 * one IOStatus from the shared InfomanIO, getIOStatus walks connectors 1 to 5, and
 * getConnectorStatus fills the pin template once per row and wraps the rows in the connector
 * template. createPage then places the result in the page template together with unit properties
 * and the current date. The power-management and GPS services are looked up only on the target
 * platform, so elsewhere they stay null. The four templates are read once in the constructor and
 * reused for every request.
 */
package de.seldelia.infoman.impl.status;

import de.seldelia.infoman.gps.records.NMEARecord;
import de.seldelia.infoman.io.CounterConfiguration;
import de.seldelia.infoman.io.DigitalInputConfiguration;
import de.seldelia.infoman.io.DigitalOutputConfiguration;
import de.seldelia.infoman.io.IOStatus;
import de.seldelia.infoman.io.InfomanIO;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.linux.PlatformUtil;
import de.seldelia.infoman.io.linux.gps.GPSService;
import de.seldelia.infoman.io.phytec.PowerManagementEvent;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IOStatusImpl extends BaseStatusPageImpl implements StatusPageFactory {

	private final static Log log = LogFactory.getLog(IOStatusImpl.class);

	/**
	 * Shared by every voltage and temperature row; pattern "#0.00" keeps at least one integer
	 * digit and exactly two decimals, so 3.14159 renders "3.14" and 0.5 renders "0.50".
	 */
	final static private MessageFormat twoDigitFormat = new MessageFormat("{0,number,#0.00}");
	private GPSService gpsService;
	private InfomanIO infomanIO;
	private PowerManagement powerManagement;
	private String connectorTemplate;
	private String iosTemplate;
	private String pageTemplate;
	private String pinTemplate;

	public IOStatusImpl(Properties props) throws Exception {
		super(props);

		// The IO implementation is fetched on every platform, because all connector rows read from
		// it.
		infomanIO = InfomanIOUtil.getSharedInstance().getInfomanIOImpl();
		
		// When not on the target platform, powerManagement and gpsService stay null:
		// fillPowerManagement then writes no rows, and fillGPSRecord ends in its
		// NullPointerException branch and shows "[disabled]".
		if ( ! PlatformUtil.isTargetPlatform() ) {
			log.warn("services only available on target plattform");
		} else {
			
			powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
			gpsService = (GPSService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.gps");
		}
		
		pinTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/pin.xml"));
		connectorTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/connector.xml"));
		iosTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/ios.xml"));
		pageTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/page.xml"));
	}

	/* (non-Javadoc)
	 * @see de.seldelia.infoman.impl.status.StatusPageFactory#getPage()
	 */
	public String getPage() throws IOException {
		log.trace("getPage()");
	
		// Builds the inner content first, so any IOException from reading the hardware status
		// propagates before the page template is touched.
		return createPage(getIOStatus());
	}

	protected String createPage(String content) throws IOException {
		log.trace("createPage()");
		
		final String unitName = getPropertyLazy("wwt.unitName");
		final String customerUnitName = getPropertyLazy("wwt.customerUnitName");
		// The parameters are positional: index 0 is the status server, 1 the customer unit name, 2
		// the unit name, 3 the units, 4 the timestamp and 5 the inner content.
		final Object[] params = {
			getPropertyLazy("statusserver.local"),
			customerUnitName,
			unitName,
			getUnits(),
			new Date(),
			content
		};
		return TemplateUtil.fillTemplate(pageTemplate, params);
	}

	/**
	 * Appends one pin row for each input index from pinOffset up to pinOffset + len - 1. The
	 * description comes from "io.in<i>.description" and falls back to "[in<i>]".
	 */
	protected void fillDigitalInputs(StringBuffer sb, int pinOffset, int len, IOStatus ioStatus) {
		
		for (int i = pinOffset; i < pinOffset + len; i++) {
		
			final String description = 
				getProperties().getProperty("io.in"+i+".description", "[in"+i+"]").trim();
			
			final Boolean logicStatus = 
				ioStatus.getDigitalInput(i) ? Boolean.TRUE : Boolean.FALSE;

			String pinNo;
			
			// Pin labels depend on the position within the connector: offsets 0 to 3 map to pins 1
			// to 4, offsets 4 and 5 map to pins 6 and 7, offset 6 maps to "9/10", offset 7 to
			// "11/12", and anything higher to "[unkown]". For example, connector 2 passes offset
			// 8, so input 13 is offset 5 and gets pin "7".
			switch (i - pinOffset) {
			
				case 0: case 1: case 2: case 3:
					pinNo = Integer.toString((i - pinOffset) + 1);
					break;
					
				case 4: case 5:
					pinNo = Integer.toString((i - pinOffset) + 2);
					break;
					
				case 6:
					pinNo = "9/10";
					break;
					
				case 7:
					pinNo = "11/12";
					break;
					
				default:
					pinNo = "[unkown]";
			}
			
			Boolean electicStatus;
			String configuration;
			
			try {
				
				DigitalInputConfiguration config = infomanIO.getDigitalInputConfiguration(i);
				
				// With negation the electrical level is the inverse of the logic value, so logic
				// TRUE is shown as electrical FALSE.
				if ( config.isNegated() ) {
					electicStatus = logicStatus.booleanValue() ? Boolean.FALSE : Boolean.TRUE;
				} else {
					electicStatus = logicStatus;
				}
				
				configuration = config.formatToString();
			} catch (IOException ex) {
				
				log.error("fillDigitalInputs() runs into", ex);
				// If the configuration cannot be read, the row still appears: the electrical level
				// is shown equal to the logic value, and the configuration column shows the
				// exception message.
				electicStatus = logicStatus;
				configuration = ex.getMessage();
			}
			
			// Six-slot row layout: pin, index, logic value, electrical value, description,
			// configuration. The GPS, power, counter and analog rows reuse this layout with null
			// in the electrical slot.
			final Object[] params = {
				pinNo,
				Integer.valueOf(i),
				logicStatus,
				electicStatus,
				StringEscapeUtils.escapeXml(description),
				StringEscapeUtils.escapeXml(configuration)
			};
			
			sb.append(
				TemplateUtil.fillTemplate(pinTemplate, params)
			);
		}
	}

	/**
	 * Appends exactly one row for the named NMEA record. The value column holds the record text,
	 * "[not available]" when the receiver has no such record, "[disabled]" when the call chain
	 * hits a null, or the IOException message.
	 */
	protected void fillGPSRecord(StringBuffer sb, String recordName) {

		Object[] params;
		
		try {
			NMEARecord record = gpsService.getGPSReceiver().getRecord(recordName);
			
			if ( record != null ) {
				
				params = 
					new Object[] {
						"GPS",
						"",
						StringEscapeUtils.escapeXml(record.getRecordName()),
						null,
						StringEscapeUtils.escapeXml(record.getRecord()),
						""
					};
				
			} else {
				
				params = 
					new Object[] {
						"GPS",
						"",
						StringEscapeUtils.escapeXml(recordName),
						null,
						"[not available]",
						""
					};				
			}
			
		} catch (NullPointerException ex) {
			
			// Reached when gpsService is null (non-target platform) or when anything returned
			// along the receiver call chain is null.
			params = 
				new Object[] {
					"GPS",
					"",
					StringEscapeUtils.escapeXml(recordName),
					null,
					"[disabled]",
					""
				};
				
		} catch (IOException ex) {
			
			// The last column carries the exception class name so the failure kind is visible on
			// the page.
			log.error("runs during fillGPSRecord into", ex);
			
			params = 
				new Object[] {
					"GPS",
					"",
					StringEscapeUtils.escapeXml(recordName),
					null,
					StringEscapeUtils.escapeXml(ex.getMessage()),
					ex.getClass().getName()
				};			
		}
		
		sb.append(
			TemplateUtil.fillTemplate(pinTemplate, params)		
		);		
	}

	/**
	 * Writes no rows at all when there is no power service or when reading its status fails.
	 * Otherwise it writes two AD rows, a time row and four port rows.
	 */
	protected void fillPowerManagement(StringBuffer sb) {

		PowerManagementEvent ev;
		
		if ( powerManagement == null ) {
			return;
		}
		
		try {
			
			// The cast requires getStatus to return a PowerManagementEvent.
			ev = (PowerManagementEvent) powerManagement.getStatus();
			
		} catch (IOException ex) {
			
			log.error("fillPowerManagement() runs into", ex);
			return;
		}

		// AD0
		final StringBuffer hexValue = new StringBuffer();
		hexValue.append(ev.getAd(0));
		hexValue.append(" (");
		// AD0 is converted with analog channel 2 and AD1 with channel 3. The row shows the raw
		// reading followed by the voltage, in the form "<raw> (<x.xx> V)".
		Double actualVoltage = new Double(infomanIO.calculateVoltageOfAnalogInput(2, ev.getAd(0)));
		hexValue.append(twoDigitFormat.format(new Object[] { actualVoltage }));
		hexValue.append(" V)");
		Object[] params = 
			new Object[] {
				"P1.7",
				"0",
				hexValue.toString(),
				null,
				"PM_ANALOG_AD",
				""
			};
			
		sb.append(
				TemplateUtil.fillTemplate(pinTemplate, params)
				);

		// AD1
		hexValue.setLength(0);
		// The buffer was cleared just before this line, so the AD1 text does not carry over the
		// AD0 text.
		hexValue.append(ev.getAd(1));
		hexValue.append(" (");
		actualVoltage = new Double(infomanIO.calculateVoltageOfAnalogInput(3, ev.getAd(1)));
		hexValue.append(twoDigitFormat.format(new Object[] { actualVoltage }));
		hexValue.append(" V)");
		params = 
			new Object[] {
				"P0.0",
				"1",
				hexValue.toString(),
				null,
				"PM_AKKU_AD",
				""
			};
			
		sb.append(
			TemplateUtil.fillTemplate(pinTemplate, params)
		);

		// Time
		params = 
			new Object[] {
				"",
				"",
				Integer.toString(ev.getTime()),
				null,
				"TIME",
				""
			};
			
		sb.append(
			TemplateUtil.fillTemplate(pinTemplate, params)
		);

		// Port 0, 1, 2, 3
		
		for (int i = 0; i < 4; i ++) {
			
			// Each of ports 0 to 3 is shown as lowercase hex, and a single digit gets a leading
			// zero: 10 gives "a" and then "0a", while 255 stays "ff".
			final int portValue = ev.getPort(i);
			
			String hexString = Integer.toHexString(portValue);
			
			if ( hexString.length() == 1 ) {
				hexString = "0" + hexString;
			}
			
			params = new Object[] {
				"P" + i,
				"",
				hexString,
				null,
				PowerManagementEvent.portToString(i, portValue),
				""
			};
			
			sb.append(
				TemplateUtil.fillTemplate(pinTemplate, params)
			);
		}
	}

	/**
	 * Connectors 1 and 2 show digital inputs 0–7 and 8–15, connector 3 shows outputs 0–3,
	 * connector 4 shows counters and analog inputs, and connector 5 shows temperature, power
	 * management and GPS. Any other number throws IllegalArgumentException.
	 */
	protected String getConnectorStatus(int connector, IOStatus ioStatus) {

		if ( log.isTraceEnabled() ) {
			log.trace("getConnectorStatus() connector: "  + connector);
		}

		final StringBuffer sb = new StringBuffer();

		switch (connector) {

			case 1:

				fillDigitalInputs(sb, 0, 8, ioStatus);
				break;

			case 2:

				fillDigitalInputs(sb, 8, 8, ioStatus);
				break;

			case 3:

				for (int i = 0; i < 4; i++) {
				
					final String description = 
						getProperties().getProperty("io.out"+i+".description", "[out"+i+"]").trim();
					
					final Boolean logicStatus = 
						ioStatus.getDigitalOutput(i) ? Boolean.TRUE : Boolean.FALSE;
						
					Boolean electicStatus;
					Object configuration;
					
					try {
						
						DigitalOutputConfiguration config = 
							infomanIO.getDigitalOutputConfiguration(i);
						
						// For outputs, the configuration column only marks negation: it shows
						// "[negated]" or stays empty.
						if ( config.isNegated() ) {
							configuration = "[negated]";
							electicStatus = logicStatus.booleanValue() ? Boolean.FALSE : Boolean.TRUE;
						} else {
							configuration = "";
							electicStatus = logicStatus;
						}
					} catch (IOException ex) {
						
						log.error("getConnectorStatus() runs into", ex);
						electicStatus = logicStatus;
						configuration = ex.getMessage();
					}
					
					// Output pins are numbered i + 1, so outputs 0 to 3 appear as pins 1 to 4.
					final Object[] params = {
						Integer.valueOf(i + 1),
						Integer.valueOf(i),
						logicStatus,
						electicStatus,
						StringEscapeUtils.escapeXml(description),
						configuration
					};
					
					sb.append(
						TemplateUtil.fillTemplate(pinTemplate, params)
					);
				}
				break;

			case 4:

				for (int i = 0; i < 2; i++) {

					final String description = 
						getProperties().getProperty("io.counter" + i + ".description", "[counter" + i + "]").trim();
					final int count = ioStatus.getCounterInput(i);
					
					String pinNo;
					
					// Counter 0 uses pins "5/6" and counter 1 uses pins "7/8".
					switch(i) {
					
						case 0:
							pinNo = "5/6";
							break;
							
						case 1:
							pinNo = "7/8";
							break;
							
						default:
							pinNo = "[unkown]";
					}
					
					String configuration;
					
					try {
						
						CounterConfiguration config = infomanIO.getCounterConfiguration(i);
						configuration = config.formatToString();
						
					} catch (IOException ex) {
						
						log.error("getConnectorStatus() runs into", ex);
						configuration = ex.getMessage();
					}
					
					final Object[] params = {
						pinNo,
						Integer.valueOf(i),
						Integer.valueOf(count),
						null,
						StringEscapeUtils.escapeXml(description),
						StringEscapeUtils.escapeXml(configuration)
					};

					sb.append(
						TemplateUtil.fillTemplate(pinTemplate, params)
					);
				}
				
				for (int i = 0; i < 2; i++) {
					
					// The key "io.ina.<i>.description" (with a dot) takes precedence. If it is
					// missing or blank, the lookup falls back to "io.ina<i>.description" and then
					// to "[ina<i>]".
					String description = 
						StringUtils.trimToNull(
								getProperties().getProperty("io.ina." + i + ".description")
							);

					if ( description == null ) {
						
						description =
							getProperties().getProperty("io.ina" + i + ".description", "[ina" + i + "]").trim();						
					}

					final StringBuffer hexValue = new StringBuffer();
					// A negative reading marks the channel as disabled, so -1 renders "-1
					// [disabled]". A reading of 0 or more gets its converted voltage appended.
					final int actual = ioStatus.getAnalogInput(i);
					
					hexValue.append(actual);
							
					// compute voltage and add to template
					if (actual > -1) {
							
						hexValue.append(" (");

						final Double actualVoltage = new Double(infomanIO.calculateVoltageOfAnalogInput(i, actual));
						final String formatedVoltage = twoDigitFormat.format(new Object[] { actualVoltage });
						
						hexValue.append(formatedVoltage);
						hexValue.append(" V)");
					
					} else {
						hexValue.append(" [disabled]");
					}
					
					// Analog inputs 0 and 1 are labelled as pins 10 and 11.
					final Object[] params = {
						Integer.valueOf(i + 10),
						Integer.valueOf(i),
						hexValue.toString(),
						null,
						StringEscapeUtils.escapeXml(description),
						""
					};
					
					sb.append(
						TemplateUtil.fillTemplate(pinTemplate, params)
					);
				}
				break;
			
			case 5:

				final StringBuffer hexValue = new StringBuffer();
				
				// Temperature sensor 0 is formatted with two decimals and a degree-Celsius sign,
				// so 41.5 renders "41.50 °C".
				final String temp = twoDigitFormat.format(new Object[] { new Float(ioStatus.getTemperature(0)) });

				hexValue.append(temp);
				hexValue.append(" \u00B0C");

				Object[] params = 
					new Object[] {
						"",
						Integer.valueOf(0),
						hexValue.toString(),
						null,
						"temperature (hwmon0)",
						""
					};

				sb.append(
						TemplateUtil.fillTemplate(pinTemplate, params)
						);
					
				// The power and GPS rows are appended to the same buffer, so they appear inside
				// connector 5 after the temperature row.
				fillPowerManagement(sb);
				fillGPSRecord(sb, "RMC");
				fillGPSRecord(sb, "GGA");
				
				break;
			
			default:
				throw new IllegalArgumentException("unkown pin number");
		}

		log.trace("getConnectorStatus() end of pin loop");

		Integer conectorNo = Integer.valueOf(connector);
		// The connector number fills both the first and the third template slot.
		Object[] params = {
			conectorNo,
			sb.toString(),
			conectorNo
		};

		log.trace("getConnectorStatus() before fill template");

		String tmpl = TemplateUtil.fillTemplate(connectorTemplate, params);

		log.trace("getConnectorStatus() after fill template");

		return tmpl;
	}

	protected String getIOStatus() throws IOException {

		log.trace("getIOStatus()");

		log.debug(infomanIO);
		// A single status snapshot is shared by all five connectors, so every row on the page
		// reflects the same reading.
		IOStatus ioStatus = infomanIO.getStatus();

		if ( log.isTraceEnabled() ) {
			log.trace("getIOStatus() status: " + ioStatus);
		}		

		final StringBuffer sb = new StringBuffer();

		// Connectors are numbered 1 to 5; each is a valid case in getConnectorStatus, so this loop
		// never reaches the exception branch.
		for (int i = 1; i <= 5; i++) {
			
			log.trace("getIOStatus() next connector");
			sb.append(getConnectorStatus(i, ioStatus));
		}

		log.trace("getIOStatus() - before fill template");

		final Object[] params = {
			sb.toString()
		};

		return TemplateUtil.fillTemplate(iosTemplate, params);
	}
}

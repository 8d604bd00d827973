/*
 * Builds the I/O status page as XML by filling text templates. getPage fetches one IOStatus from
 * the shared InfomanIO object and passes it to getConnectorStatus for connectors 1 to 5, and
 * getConnectorStatus appends one pin-template row per input, output, counter, analog input,
 * temperature, power-management value or GPS record. The connector sections are joined into the
 * ios template, and createPage wraps that in the page template with the unit names and the current
 * time. The power-management and GPS services are looked up only on the target platform. Elsewhere
 * they stay null and their rows read "[disabled]".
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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents the I/O status page as XML document.
 */
public class IOStatusImpl extends BaseStatusPageImpl
    implements StatusPageFacotry {

    private static final Log log = LogFactory.getLog(IOStatusImpl.class);

    /**
     * Shared by every voltage and temperature value on the page; the pattern "#0.00" always prints
     * two decimals, for example 3.14159 becomes "3.14" and 0.5 becomes "0.50".
     */
    private static final MessageFormat twoDigitFormat = new MessageFormat("{0,number,#0.00}");

    /**
     * Null off the target platform; fillGPSRecord then catches the NullPointerException and shows
     * "[disabled]" instead of checking for null.
     */
    private GPSService gpsService;

    /**
     * Set by the field initializer before the constructor body runs; supplies the status snapshot,
     * the per-pin configurations and the analog-to-voltage conversion.
     */
    private InfomanIO infomanIO =
        InfomanIOUtil.getSharedInstance().getInfomanIOImpl();

    /**
     * Null off the target platform; fillPowerManagement checks this before every use.
     */
    private PowerManagement powerManagement;

    /**
     * Filled with the connector number, the concatenated pin rows, and the connector number again.
     */
    private String connectorTemplate;

    private String iosTemplate;

    private String pageTemplate;

    /**
     * Filled once per row with six positional values: pin label, index, logical value, electrical
     * value, description and configuration text.
     */
    private String pinTemplate;

    /**
     * Create a new instance of this type and load all necessary resources.
     * @param properties the current configuration.
     * @throws Exception if an error occoures.
     */
    public IOStatusImpl(Properties properties) throws Exception {
        super(properties);

        // Both services are fetched by their registered names only on the target platform;
        // otherwise both fields keep their null default.
        if (PlatformUtil.isTargetPlatform()) {
            this.powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
            this.gpsService = (GPSService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.gps");
        } else {
            log.warn("services only available on target plattform");
        }

        // All four templates are read once here, so rendering a page reuses them without touching
        // the resources again.
        this.pinTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/pin.xml"));
        this.connectorTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/connector.xml"));
        this.iosTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/ios.xml"));
        this.pageTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/page.xml"));
    }

    /**
     * Returns the status page.
     * @return the status page a XML string.
     * @throws IOException if an error occoures.
     * @see de.seldelia.infoman.impl.status.StatusPageFacotry#getPage()
     */
    public String getPage() throws IOException {
        log.trace("getPage()");
        return createPage(getIOStatus());
    }

    protected String createPage(String content) throws IOException {
        log.trace("createPage()");
        String unitName = getPropertyLazy("wwt.unitName");
        String customerUnitName = getPropertyLazy("wwt.customerUnitName");
        // The positional order must match page.xml: local server, customer unit name, unit name,
        // units, current date and finally the rendered I/O content.
        Object[] params = { getPropertyLazy("statusserver.local"),
                customerUnitName,
                unitName, getUnits(), new Date(), content };
        return TemplateUtil.fillTemplate(this.pageTemplate, params);
    }

    /**
     * Writes one row for each input from startIndex to startIndex + count - 1, deriving the
     * connector pin label from the offset inside the connector. Offsets 0-3 map to pins 1-4,
     * offsets 4-5 skip to pins 6-7, offset 6 is "9/10", offset 7 is "11/12", and any larger offset
     * is "[unkown]". For example, startIndex 8 and i = 12 gives offset 4 and pin "6".
     */
    protected void fillDigitalInputs(StringBuffer buffer, int startIndex, int count, IOStatus status) {
        for (int i = startIndex; i < (startIndex + count); ++i) {
            // Falls back to "[in<i>]" when no description property exists; the result is trimmed
            // either way.
            String description = this.getProperties().getProperty("io.in" + i + ".description",
                "[in" + i + "]").trim();

            Boolean valueLogic = new Boolean(status.getDigitalInput(i));
            String connectorPinNo;

            switch (i - startIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
                connectorPinNo = Integer.toString((i - startIndex) + 1);
                break;
            case 4:
            case 5:
                connectorPinNo = Integer.toString((i - startIndex) + 2);
                break;
            case 6:
                connectorPinNo = "9/10";
                break;
            case 7:
                connectorPinNo = "11/12";
                break;
            default:
                connectorPinNo = "[unkown]";
                break;
            }

            Boolean valueElectric;
            String config;

            try {
                DigitalInputConfiguration conf = this.infomanIO.getDigitalInputConfiguration(i);
                // A negated input reports the inverted level as the electrical value, so logic
                // true shows electrically false.
                if (conf.isNegated())
                    valueElectric = new Boolean(! valueLogic.booleanValue());
                else
                    valueElectric = valueLogic;

                config = conf.formatToString();
            } catch (IOException ex) {
                log.error("fillDigitalInputs() runs into", ex);
                config = ex.getMessage();
                valueElectric = valueLogic;
            }

            // The connector pin label, not the input index, goes first.
            Object[] params = { connectorPinNo, new Integer(i), valueLogic,
                    valueElectric, description, config };
            buffer.append(TemplateUtil.fillTemplate(this.pinTemplate, params));
        }
    }

    /**
     * A null record gives "[not available]". A NullPointerException anywhere in the service chain,
     * including a null gpsService, gives "[disabled]". In every case exactly one row is appended.
     */
    protected void fillGPSRecord(StringBuffer buffer, String recordType) {
        Object[] params;
        try {
            NMEARecord record = this.gpsService.getGPSReceiver().getRecord(recordType);
            if (record != null) {
                params = new Object[] { "GPS", "", record.getRecordName(), null, record.getRecord(), "" };
            } else {
                params = new Object[] { "GPS", "", recordType, null, "[not available]", "" };
            }

        } catch (NullPointerException ex) {
            // not available ...
            params = new Object[] { "GPS", "", recordType, null, "[disabled]", "" };

        } catch (IOException ex) {
            log.error("runs during fillGPSRecord into", ex);
            // The exception class name fills the config column, so I/O failures can be told apart
            // from missing records.
            params = new Object[] { "GPS", "", recordType, null, ex.getMessage(), ex.getClass().getName() };
        }

        buffer.append(TemplateUtil.fillTemplate(this.pinTemplate, params));
    }

    /**
     * When the status read fails, the method logs and returns without any row, so connector 5 then
     * lacks the power-management lines entirely.
     */
    protected void fillPowerManagement(StringBuffer buffer) {
        PowerManagementEvent event;
        if (this.powerManagement == null) {
            // not available ...
            Object[] params = new Object[] { "PM", "", "", null, "[disabled]", "" };
            buffer.append(TemplateUtil.fillTemplate(this.pinTemplate, params));
            return;
        }
        try {
            event = (PowerManagementEvent) this.powerManagement.getStatus();
        } catch (IOException ex) {
            log.error("fillPowerManagement() runs into", ex);
            return;
        }

        Object[] params;
        StringBuffer value = new StringBuffer();
        value.append(event.getAd(0));
        value.append(" (");
        // AD channel 0 is converted as analog input 2 and AD channel 1 as analog input 3, and each
        // row shows the raw value followed by the voltage, for example "512 (3.30 V)".
        Double voltage = new Double(this.infomanIO.calculateVoltageOfAnalogInput(2, event.getAd(0)));
        value.append(IOStatusImpl.twoDigitFormat.format(new Object[] { voltage }));
        value.append(" V)");

        params = new Object[] { "P1.7", "0", value.toString(), null, "PM_ANALOG_AD", "" };
        buffer.append(TemplateUtil.fillTemplate(this.pinTemplate, params));

        value = new StringBuffer();
        value.append(event.getAd(1));
        value.append(" (");
        voltage = new Double(this.infomanIO.calculateVoltageOfAnalogInput(3, event.getAd(1)));
        value.append(IOStatusImpl.twoDigitFormat.format(new Object[] { voltage }));
        value.append(" V)");

        params = new Object[] { "P0.0", "1", value.toString(), null, "PM_AKKU_AD", "" };
        buffer.append(TemplateUtil.fillTemplate(this.pinTemplate, params));

        params = new Object[] { "", "", Integer.toString(event.getTime()), null, "TIME", "" };
        buffer.append(TemplateUtil.fillTemplate(this.pinTemplate, params));

        // One row per port 0-3, with the value as lowercase hex padded to two digits, for example
        // 10 becomes "a" and then "0a". Three-digit results are left unpadded.
        for (int i = 0; i < 4; ++i) {
            int portValue = event.getPort(i);
            String portValueString = Integer.toHexString(portValue);
            if (portValueString.length() == 1)
                portValueString = "0" + portValueString;
            params = new Object[] { "P" + i, "", portValueString, null, PowerManagementEvent.portToString(i, portValue), "" };
            buffer.append(TemplateUtil.fillTemplate(this.pinTemplate, params));
        }

    }

    /**
     * Connector 1 holds digital inputs 0-7, connector 2 inputs 8-15, connector 3 outputs 0-3,
     * connector 4 counters and analog inputs, and connector 5 temperature, power management and
     * GPS. Any other number throws IllegalArgumentException.
     */
    protected String getConnectorStatus(int connectorNo, IOStatus status) {
        if (log.isTraceEnabled())
            log.trace(new StringBuffer().append("getConnectorStatus() connector: ").append(connectorNo).toString());

        StringBuffer buffer = new StringBuffer();

        switch (connectorNo) {
        case 1:
            this.fillDigitalInputs(buffer, 0, 8, status);
            break;
        case 2:
            this.fillDigitalInputs(buffer, 8, 8, status);
            break;
        case 3:
            for (int i = 0; i < 4; ++i) {
                String description = this.getProperties().getProperty("io.out" + i + ".description",
                    "[out" + i + "]").trim();
                Boolean valueLogic = new Boolean(status.getDigitalOutput(i));

                String config;
                Boolean valueElectric;
                try {
                    DigitalOutputConfiguration dOutConfig = this.infomanIO.getDigitalOutputConfiguration(i);
                    if (dOutConfig.isNegated()) {
                        config = "[negated]";
                        valueElectric = new Boolean(! valueLogic.booleanValue());
                    } else {
                        valueElectric = valueLogic;
                        config = "";
                    }
                } catch (IOException ex) {
                    log.error("getConnectorStatus() runs into", ex);
                    config = ex.getMessage();
                    valueElectric = valueLogic;
                }

                // Output rows use the one-based output number as the pin label and show
                // "[negated]" as config only for inverted outputs.
                Object[] params = { new Integer(i + 1), new Integer(i), valueLogic, valueElectric, description, config };
                buffer.append(TemplateUtil.fillTemplate(this.pinTemplate, params));
            }
            break;
        case 4:
            for (int i = 0; i < 2; ++i) {
                String description = this.getProperties().getProperty("io.counter" + i + ".description",
                    "[counter" + i + "]").trim();
                int value = status.getCounterInput(i);
                String pinConnectorNumbers;
                // Counter 0 sits on pins 5/6 and counter 1 on pins 7/8.
                switch (i) {
                case 0:
                    pinConnectorNumbers = "5/6";
                    break;
                case 1:
                    pinConnectorNumbers = "7/8";
                    break;
                default:
                    pinConnectorNumbers = "[unkown]";
                    break;
                }

                String config;

                try {
                    CounterConfiguration conf = this.infomanIO.getCounterConfiguration(i);
                    config = conf.formatToString();
                } catch (IOException ex) {
                    log.error("getConnectorStatus() runs into", ex);
                    config = ex.getMessage();
                }

                Object[] params = { pinConnectorNumbers, new Integer(i), new Integer(value), null, description, config };
                buffer.append(TemplateUtil.fillTemplate(this.pinTemplate, params));
            }

            for (int i = 0; i < 2; ++i) {
                // A non-blank "io.ina.<i>.description" wins, because trimToNull turns blank into
                // null; otherwise "io.ina<i>.description" is used, defaulting to "[ina<i>]".
                String description = StringUtils.trimToNull(this.getProperties().getProperty("io.ina." + i + ".description"));
                if (description == null)
                     description =
                        this.getProperties().getProperty("io.ina" + i + ".description", "[ina" + i + "]").trim();

                StringBuffer valueStr = new StringBuffer();
                int value = status.getAnalogInput(i);
                valueStr.append(value);

                // A negative reading such as -1 marks the input disabled, and no voltage
                // conversion is attempted.
                if (value > -1) {
                    valueStr.append(" ("); // append voltage value
                    Double voltage = new Double(this.infomanIO.calculateVoltageOfAnalogInput(i, value));
                    String formatedVoltage = IOStatusImpl.twoDigitFormat.format(new Object[] { voltage });
                    valueStr.append(formatedVoltage);
                    valueStr.append(" V)");
                } else { // disabled
                    valueStr.append(" [disabled]");
                }

                // Analog inputs are labelled as pins 10 and 11.
                Object[] params = { new Integer(i + 10), new Integer(i), valueStr.toString(), null, description, "" };
                buffer.append(TemplateUtil.fillTemplate(this.pinTemplate, params));
            }
            break;
        case 5:
            StringBuffer valueStr = new StringBuffer();
            // Only sensor 0 is shown, for example 41.5 renders as "41.50 °C".
            String formatedValue = IOStatusImpl.twoDigitFormat.format(new Object[] { new Float(status.getTemperature(0)) });
            valueStr.append(formatedValue);
            valueStr.append(" \u00B0C");

            Object[] params = {
                    "", new Integer(0), valueStr.toString(), null, "temperature (hwmon0)", ""
            };

            buffer.append(TemplateUtil.fillTemplate(this.pinTemplate, params));
            // Row order within connector 5 is temperature, power management, then the RMC and GGA
            // GPS records.
            this.fillPowerManagement(buffer);

            this.fillGPSRecord(buffer, "RMC");
            this.fillGPSRecord(buffer, "GGA");
            break;

        default:
             throw new IllegalArgumentException("unkown pin number");
        }

        log.trace("getConnectorStatus() end of pin loop");

        Integer conectorNo = new Integer(connectorNo);
        Object[] params = { conectorNo, buffer.toString(), conectorNo };
        log.trace("getConnectorStatus() before fill template");
        String tmpl = TemplateUtil.fillTemplate(this.connectorTemplate, params);
        log.trace("getConnectorStatus() after fill template");
        return tmpl;
    }

    protected String getIOStatus() throws IOException {
        log.trace("getIOStatus()");
        log.debug(this.infomanIO);
        // The status is read once and the same object feeds all five connectors, so every section
        // is rendered from this one read.
        IOStatus status = this.infomanIO.getStatus();

        if (log.isTraceEnabled())
            log.trace(new StringBuffer().append("getIOStatus() status: ").append(status).toString());

        StringBuffer buffer = new StringBuffer();

        // Loops over exactly the connector numbers handled by getConnectorStatus, so its default
        // branch is not reached from here.
        for (int i = 1; i <= 5; ++i) {
            log.trace("getIOStatus() next connector");
            buffer.append(this.getConnectorStatus(i, status));
        }

        log.trace("getIOStatus() - before fill template");
        Object[] params = { buffer.toString() };
        return TemplateUtil.fillTemplate(this.iosTemplate, params);
    }
}

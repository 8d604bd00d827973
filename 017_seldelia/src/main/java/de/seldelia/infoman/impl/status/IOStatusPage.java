/*
 * Renders the IO status page. init loads the page template and resolves the shared IO, power
 * management and GPS services. Each fillMap call then reads a fresh IO status and power management
 * status and writes them as string properties into one replacement map, helper by helper in a
 * fixed order. Keys follow a prefix.name.suffix pattern such as io.in3.value.logic, and the nested
 * template util renders a key that has no value as a bracketed placeholder such as [in3].
 */
package de.seldelia.infoman.impl.status;

import de.seldelia.infoman.gps.records.NMEARecord;
import de.seldelia.infoman.io.CounterConfiguration;
import de.seldelia.infoman.io.DigitalInputConfiguration;
import de.seldelia.infoman.io.DigitalOutputConfiguration;
import de.seldelia.infoman.io.IOStatus;
import de.seldelia.infoman.io.InfomanIO;
import de.seldelia.infoman.io.PowerManagement;
import de.seldelia.infoman.io.linux.gps.GPSService;
import de.seldelia.infoman.io.phytec.PowerManagementEvent;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.text.TextUtil;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Acts both as the page and as its own StatusPageFactory; the services it reads are only resolved
 * in init, so fillMap must not run before init.
 */
public class IOStatusPage extends AbstractStatusPage implements StatusPageFactory {

    /**
     * Logging
     */
    private static final Log log = LogFactory.getLog(IOStatusPage.ioStatusPageClass == null ?
                                                     (IOStatusPage.ioStatusPageClass = loadClass("de.seldelia.infoman.impl.status.IOStatusPage")):IOStatusPage.ioStatusPageClass);

    /**
     * May be null when no GPS service is registered; fillMapGPS checks for that before reading
     * records.
     */
    private GPSService gpsService;
    private InfomanIO infomanIO;
    private PowerManagement powerManagement;


    public IOStatusPage() {
    }

    public void init(Properties configuration) throws Exception {

        // The base class is initialised first, before the template util and template are replaced
        // with this page's own.
        super.init(configuration);

        // Set StatusTemplateUtil
        //
        this.setStatusTemplateUtil(new IOStatusTemplateUtil(this));

        //
        //
        this.infomanIO = InfomanIOUtil.getSharedInstance().getInfomanIOImpl();
        // Both services come from the shared InfomanIOUtil registry by service key and are cast to
        // the expected interface, so a service of another type fails here with a
        // ClassCastException.
        this.powerManagement = (PowerManagement)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
        this.gpsService = (GPSService)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.gps");


        //
        this.setTemplate(IOUtils.toString((unitStatusPageClass == null ?
                                           (unitStatusPageClass = loadClass("de.seldelia.infoman.impl.status.UnitStatusPage")):unitStatusPageClass).getResourceAsStream("/statusPage/xmlTemplates/ioStatusPageTemplate.xml")));
    }


    /**
     * Every helper writes into the same map after the base class entries. If one helper throws an
     * IOException, the exception is only logged and the helpers after it are skipped, so their
     * keys stay unset and later appear as placeholders.
     */
    protected void fillMap(Properties replacementMap) {
        try {

            super.fillMap(replacementMap);

            IOStatus ioStatus = this.infomanIO.getStatus();
            // The power management status is cast to the concrete event type because
            // fillMapPowermanagement needs its AD, time and port accessors.
            PowerManagementEvent pmStatus = (PowerManagementEvent)(Object)this.powerManagement.getStatus();

            this.fillMapDigitalInputs(ioStatus, replacementMap);
            this.fillMapDigitalOutputs(ioStatus, replacementMap);
            this.fillMapCounter(ioStatus, replacementMap);
            this.fillMapAnalogInput(ioStatus, replacementMap);
            this.fillMapTemperature(ioStatus, replacementMap);
            this.fillMapPowermanagement(pmStatus, replacementMap);
            // Only the RMC and GGA records are published, as gps.current.RMC and gps.current.GGA.
            this.fillMapGPS("RMC", replacementMap);
            this.fillMapGPS("GGA", replacementMap);

        } catch (IOException ex) {
            log.error("runs into", ex);
        }
    }

    /**
     * Reads analog inputs 0 and 1. A reading of -1 or below is treated as disabled; otherwise the
     * voltage is computed from the channel index and the raw value.
     */
    protected void fillMapAnalogInput(IOStatus status, Properties replacementMap) throws IOException {
        int value = -1;
        for (int i=0; i < 2; i++) {
            value = status.getAnalogInput(i);
            StringBuffer valueStr = new StringBuffer();
            valueStr.append(value);
            if (value > -1) {
                valueStr.append(" (");
                Double voltage = new Double(this.infomanIO.calculateVoltageOfAnalogInput(i, value));
                String formatedVoltage = TextUtil.toString(voltage);
                valueStr.append(formatedVoltage);
                valueStr.append(" V)");
            } else {
                valueStr.append(" [disabled]");
            }
            // The key holds the raw reading as a decimal string, for example "-1" for a disabled
            // input.
            replacementMap.setProperty(new StringBuffer().append("io.ina")
                                       .append(i)
                                       .append(".value.logic")
                                       .toString(), Integer.toString((value)));
        }
    }

    /**
     * Publishes counters 0 and 1, each as its current count plus the formatted counter
     * configuration.
     */
    protected void fillMapCounter(IOStatus status, Properties replacementMap) throws IOException {
        for (int i=0; i < 2; i++) {
            CounterConfiguration config = this.infomanIO.getCounterConfiguration(i);
            int value = status.getCounterInput(i);
            replacementMap.setProperty(new StringBuffer().append("io.counter")
                                   .append(i)
                                   .append(".value.logic")
                                   .toString(), Integer.toString(value));
            replacementMap.setProperty(new StringBuffer().append("io.counter")
                                   .append(i)
                                   .append(".config")
                                   .toString(), config.formatToString());
        }
    }

    /**
     * Publishes digital inputs 0 to 15 with both a logical and an electrical value. The electrical
     * value is the inverse of the logical one when the input's configuration is negated, so a
     * negated input reading true yields logic "true" and electric "false".
     */
    protected void fillMapDigitalInputs(IOStatus status, Properties replacementMap) throws IOException {
        for (int i=0; i<16; i++) {
            DigitalInputConfiguration config = this.infomanIO.getDigitalInputConfiguration(i);
            Boolean valueLogic = (status.getDigitalInput(i) ? Boolean.TRUE : Boolean.FALSE);
            Boolean valueElectric = valueLogic;

            if (config.isNegated()) {
                valueElectric = (!valueLogic.booleanValue() ? Boolean.TRUE : Boolean.FALSE);
            }

            // The configuration text is rendered once per input and reused for the config key.
            String configStr = config.formatToString();

            replacementMap.setProperty(new StringBuffer().append("io.in")
                                       .append(i)
                                       .append(".value.logic")
                                       .toString(), valueLogic.toString());
            replacementMap.setProperty(new StringBuffer().append("io.in")
                                       .append(i)
                                       .append(".value.electric")
                                       .toString(), valueElectric.toString());

            replacementMap.setProperty(new StringBuffer().append("io.in")
                                       .append(i)
                                       .append(".config")
                                       .toString(), configStr);

        }
    }

    /**
     * Publishes digital outputs 0 to 3 using the same logic/electric inversion rule as the inputs.
     * The config key is "[negated]" for negated outputs and an empty string otherwise.
     */
    protected void fillMapDigitalOutputs(IOStatus status, Properties replacementMap) throws IOException {
        for (int i=0; i<4; i++) {
            DigitalOutputConfiguration dOutConfig = this.infomanIO.getDigitalOutputConfiguration(i);
            String config = "";
            Boolean valueLogic = (status.getDigitalOutput(i) ? Boolean.TRUE : Boolean.FALSE);
            Boolean valueElectric = valueLogic;
            if (dOutConfig.isNegated()) {
                config = "[negated]";
                valueElectric = (!valueLogic.booleanValue() ? Boolean.TRUE:Boolean.FALSE);
            }

            replacementMap.setProperty(new StringBuffer().append("io.out")
                                       .append(i)
                                       .append(".value.logic")
                                       .toString(), valueLogic.toString());
            replacementMap.setProperty(new StringBuffer().append("io.out")
                                       .append(i)
                                       .append(".value.electric")
                                       .toString(), valueElectric.toString());

            replacementMap.setProperty(new StringBuffer().append("io.out")
                                       .append(i)
                                       .append(".config")
                                       .toString(), config);
        }
    }

    protected void fillMapGPS(String recordName, Properties replacementMap) throws IOException {
        // Without a GPS service or receiver no gps keys are set at all, so the template shows its
        // fallback for them.
        if (this.gpsService != null &&
            this.gpsService.getGPSReceiver() != null) {
            NMEARecord record = this.gpsService.getGPSReceiver().getRecord(recordName);
            replacementMap.setProperty(new StringBuffer().append("gps.current.")
                                       .append(recordName)
                                       .toString(), record.getRecord());
        }
    }

    /**
     * Publishes the two power management AD readings with their computed voltages, the event time,
     * and ports 0 to 3 as hex values with a description each.
     */
    protected void fillMapPowermanagement(PowerManagementEvent event, Properties replacementMap) throws IOException {
        StringBuffer value = new StringBuffer();
        value.append(event.getAd(0));
        value.append(" (");
        // The voltage conversion reuses the analog input calculation with channel index 2 for the
        // first AD reading and 3 for the second.
        Double voltage = new Double(this.infomanIO.calculateVoltageOfAnalogInput(2, event.getAd(0)));
        value.append(TextUtil.toString(voltage));
        value.append(" V)");
        replacementMap.setProperty("pm.PM_ANALOG_AD.value", value.toString());

        value = new StringBuffer();
        value.append(event.getAd(1));
        value.append(" (");
        voltage = new Double(this.infomanIO.calculateVoltageOfAnalogInput(3, event.getAd(1)));
        value.append(TextUtil.toString(voltage));
        value.append(" V)");
        replacementMap.setProperty("pm.PM_AKKU_AD.value", value.toString());

        replacementMap.setProperty("pm.TIME.value", Integer.toString(event.getTime()));

        for (int i=0; i<4; i++) {
            int pinValue = event.getPort(i);
            String hexString = Integer.toHexString(pinValue);
            // Pads single-digit hex values to two digits, so 10 becomes "0a" while 255 stays "ff";
            // longer values are left as they are.
            if (hexString.length() == 1) {
                hexString = new StringBuffer().append("0").append(hexString).toString();
            }
            replacementMap.setProperty(
                new StringBuffer().append("pm.P")
                    .append(i)
                    .append(".value")
                    .toString(), hexString);

            // The description is produced by PowerManagementEvent.portToString from the port index
            // and its raw value.
            replacementMap.setProperty(
                new StringBuffer().append("pm.P")
                    .append(i)
                    .append(".description")
                    .toString(), PowerManagementEvent.portToString(i, pinValue));
        }
    }

    /**
     * Only temperature sensor 0 is shown, formatted by TextUtil and followed by a degree Celsius
     * sign.
     */
    protected void fillMapTemperature(IOStatus status, Properties replacementMap) throws IOException {
        StringBuffer valueStr = new StringBuffer();
        String formatedValue = TextUtil.toString(status.getTemperature(0));
        valueStr.append(formatedValue);
        valueStr.append(" \u00b0C");
        replacementMap.setProperty("io.temp0.value", valueStr.toString());
    }


    /**
     * Template util of the IO status page; keys without a value
     * are replaced by their middle part in brackets.
     */
    static class IOStatusTemplateUtil extends StatusPageTemplateUtil {

        private final IOStatusPage page;

        IOStatusTemplateUtil(IOStatusPage page) {
            this.page = page;
        }

        /**
         * Uses the text between the first and second dot, so "io.in3.value.logic" becomes "[in3]"
         * and "pm.P0.value" becomes "[P0]". Keys with fewer than two dots, such as
         * "gps.current.RMC" or "io.temp0", go to the base class handling instead.
         */
        protected String replaceNotFoundKey(String key) {
            int index1 = key.indexOf('.');

            if (index1 > -1) {

                int index2 = key.indexOf('.', index1+1);

                if (index2 > -1) {
                    StringBuffer buffer = new StringBuffer("[");
                    buffer.append(key.substring(index1 + 1, index2));
                    buffer.append("]");
                    return buffer.toString();
                }
                else {
                    return super.replaceNotFoundKey(key);
                }
            } else {
                return super.replaceNotFoundKey(key);
            }

        }

    } // inner class IOStatusTemplateUtil


    /**
     * These fields have no initializer, so the value assigned while the static log field
     * initialises is kept; adding an explicit "= null" would reset it afterwards.
     */
    static Class ioStatusPageClass;
    static Class unitStatusPageClass;

    /**
     * Loads a class by name. A ClassNotFoundException is rethrown as a NoClassDefFoundError, so
     * the failure surfaces as an Error during class initialisation.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
} // IOStatusPage

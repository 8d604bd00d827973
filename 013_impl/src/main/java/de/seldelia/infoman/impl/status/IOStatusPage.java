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
 * StatusPage, that will show the informations about the io-part of this
 * unit and it's sensors.
 *
 */
public class IOStatusPage
   extends AbstractStatusPage
   implements StatusPageFactory {
   /**
    * Logging-Channel
    */
   private static final Log log = LogFactory.getLog(IOStatusPage.class);

   private GPSService gpsService;
   private InfomanIO infomanIO;
   private PowerManagement powerManagement;

   /**
    * Default constructor.
    */
   public IOStatusPage() {
   }

   public void init(Properties configuration) throws Exception {
      super.init(configuration);

      // init template-replace-util
      setStatusTemplateUtil(new IOStatusTemplateUtil(this));

      // look up the io services
      infomanIO = InfomanIOUtil.getSharedInstance().getInfomanIOImpl();
      powerManagement = (PowerManagement) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.power");
      gpsService = (GPSService) InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.gps");

      setTemplate(IOUtils.toString(UnitStatusPage.class.getResourceAsStream(
         "/statusPage/xmlTemplates/ioStatusPageTemplate.xml")));
   }

   /**
    * Reads the current io status and puts the data into the template,
    * connected with the keys, corresponding with the informations.
    * @param replacementMap {@link Properties} the template will be filled in.
    * @see AbstractStatusPage#fillMap(java.util.Properties)
    */
   protected void fillMap(Properties replacementMap) {
      try {
         super.fillMap(replacementMap);
         IOStatus ioStatus = infomanIO.getStatus();
         PowerManagementEvent pmStatus = (PowerManagementEvent) powerManagement.getStatus();
         fillMapDigitalInputs(ioStatus, replacementMap);
         fillMapDigitalOutputs(ioStatus, replacementMap);
         fillMapCounter(ioStatus, replacementMap);
         fillMapAnalogInput(ioStatus, replacementMap);
         fillMapTemperature(ioStatus, replacementMap);
         fillMapPowermanagement(pmStatus, replacementMap);
         fillMapGPS("RMC", replacementMap);
         fillMapGPS("GGA", replacementMap);
         fillMapGPS("GSA", replacementMap);
      } catch (IOException ex) {
         log.error("runs into", ex);
      }
   }

   /**
    * Fetches the current values of the analog-inputs and fill in the
    * data-lines into the template. You can simply order new data into the
    * template, by enhancing your template with a new value
    * <i>io.ina<b>X</b>.value.logic</i>. The <b>X</b> is the number of the
    * wanted analog-input [0..1].
    * @param status Current io status.
    * @param replacementMap {@link Properties}, you want to fill the values in.
    */
   protected void fillMapAnalogInput(IOStatus status, Properties replacementMap)
      throws IOException {
      for (int index = 0; index < 2; index++) {
         //determine the current value
         int value = status.getAnalogInput(index);

         //fill in the current value and voltage of the received input
         StringBuffer valueStr = new StringBuffer();
         valueStr.append(value);
         if (value > -1) {
            valueStr.append(" (");
            Double voltage = new Double(infomanIO.calculateVoltageOfAnalogInput(index, value));
            String formatedVoltage = TextUtil.toString(voltage);
            valueStr.append(formatedVoltage);
            valueStr.append(" V)");
         } else {
            valueStr.append(" [disabled]");
         }
         replacementMap.setProperty("io.ina" + index + ".value.logic",
            Integer.toString(value));
      }
   }

   /**
    * Reads the counter configuration and values and puts the data into
    * the template.
    * @param status Current io status.
    * @param replacementMap {@link Properties} the template will be filled in.
    */
   protected void fillMapCounter(IOStatus status, Properties replacementMap)
      throws IOException {
      for (int index = 0; index < 2; index++) {
         //determine the current configuration of the counter
         CounterConfiguration config = infomanIO.getCounterConfiguration(index);
         //determine the current value
         int value = status.getCounterInput(index);

         replacementMap.setProperty("io.counter" + index + ".value.logic",
            Integer.toString(value));
         replacementMap.setProperty("io.counter" + index + ".config",
            config.formatToString());
      }
   }

   /**
    * Fetches the configuration-data for the digital-inputs and fill in the
    * data-lines into the template. You can simply order new data into the
    * template, by enhancing your template with a new key
    * <i>io.in<b>X</b>.config</i>. The <b>X</b> is the number of the
    * wanted digital-input [0..15].
    * @param status Current io status.
    * @param replacementMap {@link Properties} the template will be filled in.
    */
   protected void fillMapDigitalInputs(IOStatus status, Properties replacementMap)
      throws IOException {
      for (int index = 0; index < 16; index++) {
         DigitalInputConfiguration config =
            infomanIO.getDigitalInputConfiguration(index);
         Boolean valueLogic = status.getDigitalInput(index) ? Boolean.TRUE : Boolean.FALSE;
         Boolean valueElectric = null;
         if (config.isNegated()) {
            valueElectric = valueLogic.booleanValue() ? Boolean.FALSE : Boolean.TRUE;
         } else {
            valueElectric = valueLogic;
         }
         String configStr = config.formatToString();
         replacementMap.setProperty("io.in" + index + ".value.logic", valueLogic.toString());
         replacementMap.setProperty("io.in" + index + ".value.electric", valueElectric.toString());
         replacementMap.setProperty("io.in" + index + ".config", configStr);
      }
   }

   /**
    * Fetches the configuration-data for the digital-outputs and fill in the
    * data-lines into the template. You can simply order new data into the
    * template, by enhancing your template with a new value
    * <i>io.out<b>X</b>.config</i>. The <b>X</b> is the number of the
    * wanted digital-output [0..3].
    * @param status Current io status.
    * @param replacementMap {@link Properties} the template will be filled in.
    */
   protected void fillMapDigitalOutputs(IOStatus status, Properties replacementMap)
      throws IOException {
      for (int index = 0; index < 4; index++) {
         DigitalOutputConfiguration dOutConfig =
            infomanIO.getDigitalOutputConfiguration(index);
         Boolean valueLogic = status.getDigitalOutput(index) ? Boolean.TRUE : Boolean.FALSE;
         Boolean valueElectric = null;
         String config = "";
         if (dOutConfig.isNegated()) {
            config = "[negated]";
            valueElectric = valueLogic.booleanValue() ? Boolean.FALSE : Boolean.TRUE;
         } else {
            valueElectric = valueLogic;
         }
         replacementMap.setProperty("io.out" + index + ".value.logic", valueLogic.toString());
         replacementMap.setProperty("io.out" + index + ".value.electric", valueElectric.toString());
         replacementMap.setProperty("io.out" + index + ".config", config);
      }
   }

   /**
    * Fetches the current data-lines from the given record-name and fill in the
    * data-lines into the template. You can simply order new data into the
    * template, by enhancing your template with a new value
    * <i>gps.current.<b>recordXYZ</b></i>.<br>
    * Example "<code>$gps.current.RMC</code>" to show the current "RMC"
    * gprmc-value.
    * @param recordName Name of the record, you need to get.
    * @param replacementMap {@link Properties} the template will be filled in.
    */
   protected void fillMapGPS(String recordName, Properties replacementMap) throws IOException {
      if (gpsService != null && gpsService.getGPSReceiver() != null) {
         NMEARecord record = gpsService.getGPSReceiver().getRecord(recordName);
         replacementMap.setProperty("gps.current." + recordName, record.getRecord());
      }
   }

   protected void fillMapPowermanagement(PowerManagementEvent event, Properties replacementMap)
      throws IOException {
      //analog-def-fill
      StringBuffer value = new StringBuffer();
      value.append(event.getAd(0));
      value.append(" (");
      Double voltage = new Double(infomanIO.calculateVoltageOfAnalogInput(2, event.getAd(0)));
      value.append(TextUtil.toString(voltage));
      value.append(" V)");
      replacementMap.setProperty("pm.PM_ANALOG_AD.value", value.toString());

      value = new StringBuffer();
      value.append(event.getAd(1));
      value.append(" (");
      voltage = new Double(infomanIO.calculateVoltageOfAnalogInput(3, event.getAd(1)));
      value.append(TextUtil.toString(voltage));
      value.append(" V)");
      replacementMap.setProperty("pm.PM_AKKU_AD.value", value.toString());
      //time
      replacementMap.setProperty("pm.TIME.value", Integer.toString(event.getTime()));
      //port-def-fill
      for (int i = 0; i < 4; i++) {
         int pinValue = event.getPort(i);
         String hexString = Integer.toHexString(pinValue);
         if (hexString.length() == 1) {
            hexString = "0" + hexString;
         }
         replacementMap.setProperty("pm.P" + i + ".value", hexString);
         replacementMap.setProperty("pm.P" + i + ".description",
            PowerManagementEvent.portToString(i, pinValue));
      }
   }

   /**
    * Fetches the current data-lines from the temperature-sensor and fill in the
    * data-lines into the template, using the key <i>io.temp0.value</i>.
    * @param status Current io status.
    * @param replacementMap {@link Properties} the template will be filled in.
    */
   protected void fillMapTemperature(IOStatus status, Properties replacementMap)
      throws IOException {
      StringBuffer valueStr = new StringBuffer();
      String formatedValue = TextUtil.toString(status.getTemperature(0));
      valueStr.append(formatedValue);
      valueStr.append(" \u00B0C");
      replacementMap.setProperty("io.temp0.value", valueStr.toString());
   }

   /**
    * This helper replaces {@link Properties}-keys against the corresponding,
    * provided value. It was enhanced to proof it for keys, which contains
    * '.' (Periods). On not-full-filled keys, it returns
    * "[" + "string-part" + "]" for composed {@link Properties}-keys!
    * Example for a not-full-filled key: "$gps.current.record". If the key
    * "gps.current.record" is not available the template replaces it with
    * "[current]".
    */
   static class IOStatusTemplateUtil
      extends StatusPageTemplateUtil {
      private final IOStatusPage statusPage;

      /**
       * Constructor, which just holds a pointer to the owning status page.
       * @param statusPage {@link IOStatusPage}
       */
      IOStatusTemplateUtil(IOStatusPage statusPage) {
         this.statusPage = statusPage;
      }

      /**
       * Returns only the string-part from the given notFoundKey between the
       * first and second '.', e.g. for 'gps.current.RMC' is there
       * '[current]' returned. Keys with fewer than two '.' are handled by
       * the super class.
       * @param notFoundKey The key to create the string-part from.
       * @return If notFoundKey is not available, the template replaces
       * it e.g. with "[current]".
       */
      protected String replaceNotFoundKey(String notFoundKey) {
         int index = notFoundKey.indexOf('.');
         if (index > -1) {
            int lastIndex = notFoundKey.indexOf('.', index + 1);
            if (lastIndex > -1) {
               StringBuffer buffer = new StringBuffer("[");
               buffer.append(notFoundKey.substring(index + 1, lastIndex));
               buffer.append("]");
               return buffer.toString();
            }
            return super.replaceNotFoundKey(notFoundKey);
         }
         return super.replaceNotFoundKey(notFoundKey);
      }
   }
}

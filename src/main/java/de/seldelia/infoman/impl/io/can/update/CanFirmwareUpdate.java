/*
 * Drives a firmware update of a CAN module through its bootloader, using a base ID taken from the
 * image's file name. The CANBus comes from the can plugin through the Initializer listener, so the
 * plugin must be initialized before start. start pauses the card reader if it is enabled and
 * splits the hex image into frames of up to eight bytes. It then puts the module into its
 * bootloader, selects the node, erases memory, announces the image length, bulk-sends the frames
 * and starts the application. The card reader is restarted in every case, and any failure is
 * rethrown as an IOException.
 */
package de.seldelia.infoman.impl.io.can.update;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.WwtEventBuilder;
import de.seldelia.infoman.impl.io.mifare.MifareAdapter;
import de.seldelia.infoman.impl.io.mifare.MifareCANAdapter;
import de.seldelia.infoman.io.can.CAN4LinuxInfomanPlugin;
import de.seldelia.infoman.io.can.CANBus;
import de.seldelia.infoman.io.can.CANMessage;
import de.seldelia.infoman.plugin.InfomanPlugin;
import de.seldelia.infoman.plugin.PluginListener;
import de.seldelia.util.io.IntelHEXFormat;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Firmwareupdate for CAN modules.
 * 
 */
public class CanFirmwareUpdate {

  /**
   * Log.
   */
  private static final Log log = LogFactory.getLog(CanFirmwareUpdate.class);

  private static final int HEX_RADIX = 16;

  /**
   * Path to the firmware image.
   */
  private final String firmwareImage = "/tmp/firmware.hex";

  /**
   * Every command ID is this base plus an offset from 0x00 to 0x05.
   */
  private final int baseID;

  /**
   * Set only by Initializer when the can plugin reports that it is initialized.
   */
  private CANBus canBus;

  private CANMessage beginDataTransfer;

  private CANMessage eraseMemory;

  private CANMessage lastMessage;

  private CANMessage receiveMessage;

  private CANMessage selectNodeAndOpenCommunication;

  private CANMessage setModuleToBootloader;

  private CANMessage startApplikation;

  private CANMessage[] messagesReceive;

  private CANMessage[] messagesSend;

  /**
   * Create a new instance of <code>CanFirmwareUpdate</code>.
   * 
   * @param firmwareImage name of the image, containing the CAN base ID after "0x"
   */
  public CanFirmwareUpdate(String firmwareImage) {
    super();
    // The constructor argument is used only to parse the base ID. The image itself is always read
    // from the fixed path in firmwareImage.
    this.baseID = getBaseIdFromImage(firmwareImage);
    init();
  }

  /**
   * Init the needed CAN defines.
   */
  public void init() {
    // Registers for the can plugin so that canBus can be filled in.
    InfomanMain.getPluginManager().addPluginListener("can", new Initializer());

    // The bootloader command goes on base+5, node select on base, erase and length on base+1, the
    // data frames and their replies on base+2, and the application start on base+4.
    this.setModuleToBootloader = new CANMessage(this.baseID + 0x05, new int[] { 0x01 });

    this.selectNodeAndOpenCommunication = new CANMessage(this.baseID, new int[] { 0xff });

    this.eraseMemory = new CANMessage(this.baseID + 0x01, new int[] { 0x80, 0xff, 0xff });

    this.receiveMessage = new CANMessage(this.baseID + 0x02, new int[] { 0x02 });

    this.lastMessage = new CANMessage(this.baseID + 0x02, new int[] { 0x00 });

    this.startApplikation = new CANMessage(this.baseID + 0x04, new int[] { 0x03, 0x00 });
  }

  /**
   * Start the CAN4LINUX firmwareupdate.
   * 
   * @throws IOException
   */
  public void start() throws IOException {

    try {

      // The card reader is stopped while the update runs.
      if (MifareCANAdapter.isEnabled(InfomanMain.getConfiguration())) {
        log.debug("Stop CardReader.");
        ((MifareAdapter)Main.blackboard.get("mifareAdapter")).stop();
      }

      log.debug("CAN Firmwareupdate Start.");

      convertFileToCanMessages();

      prepareModulForProgramming();

      // The length announcement is sent only after erase, because convertFileToCanMessages builds
      // it from the image size.
      canBus.writeSynchrone(this.beginDataTransfer, this.baseID + 0x01);

      Thread.sleep(3000);

      log.debug("Before send imagefile.");

      // Data frames are sent together with the parallel array of expected replies: receiveMessage
      // for each frame and lastMessage for the final one.
      canBus.writeBulkMessages(this.messagesSend, this.messagesReceive);

      log.debug("After send imagefile.");

      canBus.write(this.startApplikation);

      log.debug("CanFirmwareUpdate sucessful.");

    } catch (Exception ex) {
      log.error("CanFirmwareUpdate runs into: ", ex);
      // Every failure, including InterruptedException and CanFirmwareUpdateException, reaches the
      // caller as an IOException carrying the original message.
      throw new IOException("CanFirmwareUpdate failed: " + ex.getMessage());
    } finally {
      // Runs on success and on failure alike, so the card reader is restarted after every attempt.
      if (MifareCANAdapter.isEnabled(InfomanMain.getConfiguration())) {
        log.debug("Start CardReader.");
        ((MifareAdapter)Main.blackboard.get("mifareAdapter")).start();
      }
    }
  }

  /**
   * Convert the intelhex file into CAN messages.
   * 
   * @throws IOException
   */
  private void convertFileToCanMessages() throws IOException {
    // read Hex File
    File imageFile = new File(this.firmwareImage);

    byte[] dest = IntelHEXFormat.getBytes(imageFile);

    // Rounds up to whole frames. For example, a 20-byte image gives 20 / 8 = 2 plus 1 for the
    // remainder, so 3 frames.
    int sendArraySize = dest.length / 8;
    if (dest.length % 8 != 0) {
      sendArraySize++;
    }

    this.messagesSend = new CANMessage[sendArraySize];
    this.messagesReceive = new CANMessage[sendArraySize];

    for (int i = 0; i < sendArraySize; i++) {
      try {
        byte[] bytesArray;

        // Trace for 20 bytes: at i=0 and i=1 the offsets 0 and 8 are below 12, so those frames get
        // 8 bytes; at i=2, offset 16 takes the last 4 bytes. For a 16-byte image the last frame
        // takes the other branch and still gets 8 bytes.
        if (i * 8 < dest.length - 8) {
          bytesArray = new byte[8];
          System.arraycopy(dest, i * 8, bytesArray, 0, 8);
        } else {
          bytesArray = new byte[dest.length - i * 8];
          System.arraycopy(dest, i * 8, bytesArray, 0, dest.length - i * 8);
        }

        this.messagesSend[i] = new CANMessage(this.baseID + 0x02, bytesArray);

      } catch (Exception ex) {
        log.error("While building send array runs into", ex);
      }
    }

    // The last two bytes hold the image length minus one, high byte first. For example, 20 bytes
    // gives 0x00 and 0x13.
    this.beginDataTransfer = new CANMessage(this.baseID + 0x01, new int[] { 0x00, 0x00, 0x00, (dest.length - 1 & 0xff00) >> 8,
        (dest.length - 1 & 0x00ff) });

    Arrays.fill(this.messagesReceive, this.receiveMessage);
    this.messagesReceive[sendArraySize - 1] = this.lastMessage;
  }

  /**
   * Parse the needed CAN ID from the filename.
   * 
   * @param file name containing the three hex digits after "0x"
   * @return the CAN base ID
   */
  private int getBaseIdFromImage(String file) {
    // Reads the three hex digits after the first 0x. For example, firmware_0x1A0.hex gives 0x1A0,
    // which is 416. A name without 0x or with fewer digits makes substring or parseInt throw.
    return Integer.parseInt(file.substring(file.indexOf("0x") + 2, file.indexOf("0x") + 5), HEX_RADIX);
  }

  /**
   * Sends the module into bootloader mode.
   * 
   * @throws IOException
   * @throws InterruptedException
   * @throws CanFirmwareUpdateException
   */
  private void prepareModulForProgramming() throws IOException, InterruptedException, CanFirmwareUpdateException {
    log.debug("Send GO TO BOOTLOADER TO MODULE");
    // The bootloader command waits up to 10000 for a reply on base+4.
    canBus.writeSynchrone(this.setModuleToBootloader, this.baseID + 0x04, 10000);

    log.debug("Wait for module to go to bootloader.");
    Thread.sleep(5000);

    log.debug("Try to communicat with bootloader");
    int count = 0;
    // Bootloader workaround
    canBus.write(this.selectNodeAndOpenCommunication);
    Thread.sleep(500);
    log.debug("Bootloader workaround done.");

    // Byte 1 of the reply must be nonzero before continuing. Trace: a zero reply with count at 0
    // to 3 increments count and waits 5000; a fifth zero reply finds count 4 and throws.
    while (canBus.writeSynchrone(this.selectNodeAndOpenCommunication, this.baseID, 10000).getData()[1] == 0) {
      log.debug("Wait for Start update. Counter: " + count);

      if (count > 3) {
        throw new CanFirmwareUpdateException("Error select CAN node.");
      }
      count++;
      Thread.sleep(5000);
    }

    log.debug("Send erase memory to modul.");
    // Erase runs only after the node has answered the select.
    canBus.writeSynchrone(this.eraseMemory, this.baseID + 0x01, 10000);
  }

  /**
   * Initialisation for CAN4LINUX.
   * 
   * InfomanPlugins are starting up and need some configuration. After the plugin has been started and already configured, the
   * <code>pluginInitialized</code> event is sent to all <code>PluginListener</code> objects.
   */
  class Initializer implements PluginListener {
    /**
     * Assign the created <code>CAN4LINUX</code> plugin to <code>canPlugin</code> and gain reference to the <code>CANBus</code> object.
     */
    public void pluginInitialized(InfomanPlugin plugin) {
      log.trace("pluginInitialized() begin CanFirmwareUpdate");
      // Assumes the can plugin is a CAN4LinuxInfomanPlugin; any other type throws
      // ClassCastException here.
      CAN4LinuxInfomanPlugin canPlugin = (CAN4LinuxInfomanPlugin)plugin;
      canBus = canPlugin.getCanBus();
    }

    public void pluginNotFound(String name) {
      if (log.isErrorEnabled()) {
        log.error("neccessary plugin '" + name + "' not found");
      }
      // Besides the log entry, a message event carrying the missing plugin's name is queued on
      // Main.eventQueue.
      Properties scanmanMsgEvent = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(5,
          new String[] { "pluginNotFound", name});
      Main.eventQueue.add(scanmanMsgEvent);
    }
  } // Initializer
}

/*
 * Flashes a CAN module from an Intel HEX image through its bootloader. The constructor takes the
 * base ID from the given name and builds command frames at fixed offsets from it, while a plugin
 * listener supplies the CAN bus later. start() pauses the card reader if it is enabled, reads the
 * image from the fixed path and splits it into 8-byte data frames, each paired with an expected
 * reply. It then enters the bootloader, selects the node, erases memory, announces the length,
 * sends the frames in bulk and starts the application. canBus must be set by the listener before
 * start(); otherwise the first write throws a NullPointerException, which start() wraps in an
 * IOException.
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
 * 
 * Firmware update of a CAN module via its bootloader.
 *
 */
public class CanFirmwareUpdate {
    private static final Log log = LogFactory.getLog(CanFirmwareUpdate.class);

    private static final int HEX_RADIX = 16;

    /**
     * FIXME Statischer Pfad des Firmware-Images.
     */
    private final String firmwareImage = "/tmp/firmware.hex";
    
    /**
     * Basis ID des Moduls, aus dem Namen des Images gelesen.
     */
    private final int baseID;

    /**
     * Assigned only in Initializer.pluginInitialized, so it stays null until the "can" plugin is
     * reported initialized.
     */
    private CANBus canBus;

    private CANMessage beginDataTransfer;
    private CANMessage eraseMemory;
    private CANMessage lastMessage;
    private CANMessage receiveMessage;
    private CANMessage selectNodeAndOpenCommunication;
    private CANMessage setModuleToBootloader;
    private CANMessage startApplikation;

    /**
     * Parallel to messagesSend: entry i is the reply expected for data frame i; both are rebuilt
     * on every conversion.
     */
    private CANMessage[] messagesReceive;
    private CANMessage[] messagesSend;

    public CanFirmwareUpdate(String firmwareImage) {
        baseID = getBaseIdFromImage(firmwareImage);
        init();
    }
    
    public void init() {
        // Get CanBus from CAN plugin
        InfomanMain.getPluginManager().addPluginListener("can", new Initializer());
        
        // IDs used: baseID+5 bootloader request, baseID node select, baseID+1 erase and begin
        // transfer, baseID+2 data frames and their replies, baseID+4 application start.
        setModuleToBootloader = new CANMessage(baseID + 5, new int[] {1});
        selectNodeAndOpenCommunication = new CANMessage(baseID, new int[] {255});
        eraseMemory = new CANMessage(baseID + 1, new int[] {128, 255, 255});
        receiveMessage = new CANMessage(baseID + 2, new int[] {2});
        lastMessage = new CANMessage(baseID + 2, new int[] {0});
        startApplikation = new CANMessage(baseID + 4, new int[] {3, 0});
    }

    /**
     * Startet den Flashvorgang.
     * 1. Mifare CardReader Stop
     * 2. Image in CAN Messages umwandeln
     * 3. Vorbereitung zur Programmierung
     * 4. Flash-Memory
     * 5. Applikation starten
     * 6. Mifare CardReader Start
     * @throws IOException
     */
    public void start() throws IOException {
        try {
            if (MifareCANAdapter.isEnabled(InfomanMain.getConfiguration())) {
                log.debug("Stop CardReader.");
                ((MifareAdapter) Main.blackboard.get("mifareAdapter")).stop();
            }

            log.debug("CAN Firmwareupdate Start.");

            convertFileToCanMessages();

            prepareModulForProgramming();

            // Waits for the reply on baseID+1, then pauses 3 s before the bulk transfer.
            canBus.writeSynchrone(beginDataTransfer, baseID + 1);
            Thread.sleep(3000);
            log.debug("Before send imagefile.");
            canBus.writeBulkMessages(messagesSend, messagesReceive);
            log.debug("After send imagefile.");

            // Application starten
            canBus.write(startApplikation);
            log.debug("CanFirmwareUpdate sucessful.");
        } catch (Exception ex) {
            log.error("CanFirmwareUpdate runs into: ", ex);
            // Restores the interrupt flag that Thread.sleep cleared, so callers can still see the
            // interruption.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            if (ex instanceof IOException) {
                throw (IOException) ex;
            }
            // Other exceptions are wrapped with only their message; the original cause is not
            // attached.
            throw new IOException("CanFirmwareUpdate failed: " + ex.getMessage());
        } finally {
            // Runs on success and failure alike, so a stopped card reader is restarted whenever
            // the configuration enables it.
            if (MifareCANAdapter.isEnabled(InfomanMain.getConfiguration())) {
                log.debug("Start CardReader.");
                ((MifareAdapter) Main.blackboard.get("mifareAdapter")).start();
            }
        }
    }

    private void convertFileToCanMessages() throws IOException {
        // HEX file öffnen und CAN Messages bauen

        File imageFile = new File(firmwareImage);
        byte[] data = IntelHEXFormat.getBytes(imageFile);

        // Anzahl Messages: Um eine Message mehr hochzaehlen wenn der Rest != Null ist
        int size = data.length / 8;
        if ((data.length % 8) != 0) {
            size++;
        }

        messagesSend = new CANMessage[size];
        messagesReceive = new CANMessage[size];

        for (int i = 0; i < size; i++) {
            try {
                byte[] copyArr;
                // With 20 bytes, i=0 and i=1 copy 8 bytes, i=2 (16 < 12 fails) copies the last 4.
                // With 16 bytes, i=1 takes the else branch but still copies 8.
                if ((i * 8) < data.length - 8) {
                    copyArr = new byte[8];
                    System.arraycopy(data, i * 8, copyArr, 0, 8);
                } else {
                    copyArr = new byte[data.length - (i * 8)];
                    System.arraycopy(data, i * 8, copyArr, 0, data.length - (i * 8));
                }
                messagesSend[i] = new CANMessage(baseID + 2, copyArr);
            } catch (Exception ex) {
                // A failed chunk leaves its slot null and the loop goes on.
                log.error("While building send array runs into", ex);
            }
        }

        // Announces length-1 as high byte then low byte: 20 bytes gives 19, sent as 0, 19. Only
        // the low 16 bits are kept.
        beginDataTransfer = new CANMessage(baseID + 1, new int[]{0, 0, 0,
                    (((data.length - 1) & 0xFF00) >> 8), ((data.length - 1) & 0x00FF)});

        Arrays.fill(messagesReceive, receiveMessage);
        // The last frame expects a reply with data 0 instead of 2. An empty image gives size 0, so
        // this index is -1 and throws.
        messagesReceive[size - 1] = lastMessage;
    }

    private int getBaseIdFromImage(String file) {
            // Reads the three characters after the first "0x" as hex, for example "fw_0x120.hex"
            // gives 0x120 = 288. Non-hex characters there raise NumberFormatException.
            return Integer.parseInt(file.substring(file.indexOf("0x")+2, file.indexOf("0x")+5), HEX_RADIX) ;
    }

    /**
     * CAN Signale senden:
     * 1. Modul auf "1" setzen um in den Bootloader zu gehen.
     * 2. Knoten auswaehlen und warten bis die Antwort != 0 ist.
     * 3. Speicher des Moduls loeschen.
     * @throws CanFirmwareUpdateException 
     */
    private void prepareModulForProgramming() throws IOException, InterruptedException, CanFirmwareUpdateException {
        log.debug("Send GO TO BOOTLOADER TO MODULE");
        // Expects the acknowledgement on baseID+4, then sleeps 5 s so the module can restart into
        // its bootloader.
        canBus.writeSynchrone(setModuleToBootloader, baseID + 4, 10000);

        log.debug("Wait for module to go to bootloader.");
        Thread.sleep(5000);

        // Workaround!!!
        int counter = 0;
        log.debug("Try to communicat with bootloader");
        // Sends an unacknowledged select first and waits 500 ms before the acknowledged polling
        // below.
        canBus.write(selectNodeAndOpenCommunication);
        Thread.sleep(500);
        log.debug("Bootloader workaround done.");
        
        // Repeats while byte 1 of the reply is 0, with 5 s between tries. The fifth zero reply in
        // a row (counter 4) throws.
        while (canBus.writeSynchrone(selectNodeAndOpenCommunication, baseID, 10000).getData()[1] == 0) {
            log.debug("Wait for Start update. Counter: " + counter);
            if(counter > 3){
                throw new CanFirmwareUpdateException("Error select CAN node.");
            }
            counter++;
            Thread.sleep(5000);
        }

        log.debug("Send erase memory to modul.");
        canBus.writeSynchrone(eraseMemory, baseID + 1, 10000);
    }
    
    
    /**
     * Registered under "can" by init(). pluginInitialized takes the bus from the CAN4Linux plugin;
     * pluginNotFound logs and queues an event with code 5.
     */
    class Initializer implements PluginListener {
        public void pluginInitialized(InfomanPlugin plugin) {
            log.trace("pluginInitialized() begin CanFirmwareUpdate");
            CAN4LinuxInfomanPlugin canPlugin = (CAN4LinuxInfomanPlugin)plugin;
            canBus = canPlugin.getCanBus();
        }

        public void pluginNotFound(String name) {
            if (log.isErrorEnabled()) {
                log.error("neccessary plugin '" + name + "' not found");
            }
            Properties event =
                WwtEventBuilder
                    .getSharedInstance()
                    .createScanmanMsgEvent(5, new String[] {
                                            "pluginNotFound", name
                                        }
                    );
            Main.eventQueue.add(event);
        }

    }

}

package de.seldelia.infoman.gps;

import java.util.Properties;
import java.util.TimerTask;

/**
 * The task reconfigures the receiver to the normal operation mode and its quality
 * thresholds.
 * 
 */
class SwitchToNormalModeTask extends TimerTask
{
    private final GPSReceiver gpsReceiver;

    SwitchToNormalModeTask(GPSReceiver gpsReceiver)
    {
        this.gpsReceiver = gpsReceiver;
    }

    public void run()
    {
        Properties configuration = gpsReceiver.getConfiguration();
        // reset quality thresholds,
        GPSReceiverUtil.configureQuality(0,
            gpsReceiver, configuration);
        // set operation mode back to normal
        gpsReceiver.setGPSOperationMode(0);
    }
}

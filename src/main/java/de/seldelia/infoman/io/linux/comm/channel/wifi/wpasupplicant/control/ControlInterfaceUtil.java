package de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control;

import de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.impl.ControlInterfaceImpl;

import java.io.IOException;

/**
 * @see de.seldelia.infoman.io.linux.comm.channel.wifi.wpasupplicant.control.impl.ControlInterfaceImpl
 * 
 */
public final class ControlInterfaceUtil {

    protected ControlInterfaceUtil() {
        super();
    }

    /**
     * Creates a control interface for the wpa supplicant
     * on the default control interface path and the default
     * control interface device.
     * 
     * @return the control interface instance
     * 
     * @throws IOException
     *             when the opening of the interface fails
     * 
     * @see ControlInterfaceImpl#ControlInterfaceImpl()
     */
    public static ControlInterface create() throws IOException {
        return new ControlInterfaceImpl();
    }

    /**
     * Creates a control interface for the wpa supplicant
     * on the default control interface path.
     * 
     * @see ControlInterfaceImpl#ControlInterfaceImpl(String)
     * 
     * @param device
     *            the device where the wpa supplicant is started. e.g. "eth0",
     *            "wlan0",..
     * 
     * @return the control interface instance
     * 
     * @throws IOException
     */
    public static ControlInterface create(String device) throws IOException {
        return new ControlInterfaceImpl(device);
    }

    /**
     * Creates a control interface for the wpa supplicant
     * on the default control interface path.
     * 
     * @see ControlInterfaceImpl#ControlInterfaceImpl(String, int)
     * 
     * @param device
     *            the device where the wpa supplicant is started. e.g. "eth0",
     *            "wlan0",..
     * 
     * @param timeout
     *            timeout for opening the control interface
     * 
     * @return the control interface instance
     * 
     * @throws IOException
     */
    public static ControlInterface create(String device, int timeout)
            throws IOException {
        return new ControlInterfaceImpl(device, timeout);
    }

    /**
     * Creates a control interface for the wpa supplicant
     * on controlInterfacePath.
     * 
     * @see ControlInterfaceImpl#ControlInterfaceImpl(String, String)
     * 
     * @param controlInterfacePath
     *            path to the wpa supplicant control interface socket
     * @param device
     *            the device where the wpa supplicant is started. e.g. "eth0",
     *            "wlan0",..
     * 
     * @return the control interface instance
     * 
     * @throws IOException
     */
    public static ControlInterface create(String controlInterfacePath,
            String device) throws IOException {
        return new ControlInterfaceImpl(controlInterfacePath, device);
    }

    /**
     * Creates a control interface for the wpa supplicant
     * on controlInterfacePath.
     * 
     * @see ControlInterfaceImpl#ControlInterfaceImpl(String, String, int)
     * 
     * @param controlInterfacePath
     *            path to the wpa supplicant control interface socket
     * @param device
     *            the device where the wpa supplicant is started. e.g. "eth0",
     *            "wlan0",..
     * 
     * @param timeout
     *            timeout for opening the control interface
     * 
     * @return the control interface instance
     * 
     * @throws IOException
     */
    public static ControlInterface create(String controlInterfacePath,
            String device, int timeout) throws IOException {
        return new ControlInterfaceImpl(controlInterfacePath, device, timeout);
    }

}

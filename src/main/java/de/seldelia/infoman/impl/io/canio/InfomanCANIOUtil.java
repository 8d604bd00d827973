package de.seldelia.infoman.impl.io.canio;

import de.seldelia.infoman.io.can.CANBus;

import java.util.Properties;

/**
 * Creates ready-to-use instances of <code>InfomanCANIO</code>.
 */
public final class InfomanCANIOUtil
{
    // no instance allowed
    private InfomanCANIOUtil()
    {
        super();
    }

    /**
     * Returns the default adapter.
     * <p>
     * @param can <code>CANBus</code> to use. Cannot be <code>null</code>.
     * @param baseMessageId base ID for CAN I/O.
     * @param properties configuration with the I/O mappings.
     * @return <code>InfomanCANIO</code> instance.
     */
    public static InfomanCANIO getCANAdapter(CANBus can,
                                             int baseMessageId, Properties properties)
    {
        return new de.seldelia.infoman.impl.io.canio.InfomanCANIOImpl(can, baseMessageId, properties);
    }
}

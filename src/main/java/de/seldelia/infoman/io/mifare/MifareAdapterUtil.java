/*
 * Builds Mifare adapters over a CAN bus or a pair of byte streams, and rebinds an existing
 * streaming adapter to new streams.
 */
package de.seldelia.infoman.io.mifare;

import de.seldelia.infoman.io.can.CANBus;
import de.seldelia.infoman.io.mifare.impl.CANMifareImpl;
import de.seldelia.infoman.io.mifare.impl.StreamingMifareImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public final class MifareAdapterUtil
{

	private MifareAdapterUtil()
	{
		// no code
	}

	public static Mifare getCANAdapter( Properties properties, CANBus can, int baseMessageId )
	{
		return new CANMifareImpl( properties, can, baseMessageId );
	}

	public static Mifare getStreamingAdapter( InputStream in, OutputStream out ) throws IOException
	{
		StreamingMifareImpl adapterImpl = new StreamingMifareImpl();
		// The adapter is bound to its streams before it is returned; if init throws IOException,
		// the caller gets no adapter.
		adapterImpl.init( in, out );
		return adapterImpl;
	}

	public static void initStreamingAdapter( Mifare mifare, InputStream in, OutputStream out )
			throws IOException
	{
		// Only streaming adapters can be rebound; a CAN adapter or null fails this check and
		// raises IllegalArgumentException.
		if ( mifare instanceof StreamingMifareImpl )
			( (StreamingMifareImpl) mifare ).init( in, out );
		else
			throw new IllegalArgumentException( "it's not a mifareStreamingAdapter" );
	}

}

package de.seldelia.infoman.io.impact;

import de.seldelia.infoman.io.can.CANBus;
import de.seldelia.infoman.io.impact.impl.CANImpactSensorImpl;
import de.seldelia.infoman.io.impact.impl.StreamingImpactSensorImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Factory for <code>ImpactSensor</code>s
 */
public final class ImpactSensorUtil {

	/**
	 * Private constructor, only static factory methods are offered
	 */
	private ImpactSensorUtil() {
		// not instanceable
	}
	
	/**
	 * Create a new CAN <code>ImpactSensor</code> implementation.
	 * 
	 * @param inBus the CAN bus to use
	 * @param baseMessageId the message id of the sensor
	 * @return the ImpactSensor implementation
	 */
	public static ImpactSensor getCANAdapter(CANBus inBus, int baseMessageId) {
		return new CANImpactSensorImpl(inBus, baseMessageId);
	}


	/**
	 * Create a new streaming <code>ImpactSensor</code> implementation.
	 * 
	 * @param in the streams to read from
	 * @param out the streams to write to
	 * @return the ImpactSensor implementation
	 * @throws IOException if an io exception occurs
	 */
	public static ImpactSensor getStreamingAdapter(InputStream in, OutputStream out) throws IOException {
		// create implementation
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		PrintWriter writer = new PrintWriter(out);
		StreamingImpactSensorImpl adapterImpl = new StreamingImpactSensorImpl();
		
		// initialise implementation
		adapterImpl.init(reader, writer);
		
		// return new adapter
		return adapterImpl;
	}
	
	/**
	 * Initialise a streaming <code>ImpactSensor</code> implementation
	 * with new streams to read from and to write to
	 * 
	 * @param impactSensor the existing adapter
	 * @param in the streams to read from
	 * @param out the streams to write to
	 * @throws IOException if an io exception occurs
	 * @throws IllegalArgumentException if the streaming adapter is not of type impactSensorStreamingAdapter
	 */
	public static void initStreamingAdapter(
				ImpactSensor impactSensor,
			InputStream in, OutputStream out) throws IOException {

		if (impactSensor instanceof StreamingImpactSensorImpl) {
			((StreamingImpactSensorImpl) impactSensor).init(new BufferedReader(
					new InputStreamReader(in)), new PrintWriter(out));
		} else {
			throw new IllegalArgumentException("it's not a impactSensorStreamingAdapter");
		}

	}	
}

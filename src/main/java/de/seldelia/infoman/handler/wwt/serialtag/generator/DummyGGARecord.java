/*
 * GGA record that the dummy generator fills by hand; each override only passes its argument to the
 * GGA method of the same name, so values are stored exactly as GGA stores them.
 */
package de.seldelia.infoman.handler.wwt.serialtag.generator;

import de.seldelia.infoman.gps.records.GGA;
import de.seldelia.infoman.gps.records.GPSAngle;

public class DummyGGARecord extends GGA {

	@Override
	public void setAntennaAltitude(double antennaAltitude) {
		super.setAntennaAltitude(antennaAltitude);
	}

	@Override
	public void setHDOP(float arg0) {
		super.setHDOP(arg0);
	}

	@Override
	public void setLatitude(GPSAngle arg0) {
		super.setLatitude(arg0);
	}

	@Override
	public void setLongitude(GPSAngle arg0) {
		super.setLongitude(arg0);
	}

	@Override
	public void setNumberOfSatellites(int arg0) {
		super.setNumberOfSatellites(arg0);
	}

}

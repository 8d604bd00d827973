/*
 * RMC record that the dummy generator fills by hand; each override merely forwards to RMC, and
 * setDate hands back the RMC result, which the generator ignores.
 */
package de.seldelia.infoman.handler.wwt.serialtag.generator;

import de.seldelia.infoman.gps.records.GPSAngle;
import de.seldelia.infoman.gps.records.RMC;

public class DummyRMCRecord extends RMC {

	@Override
	public int setDate(String arg0) {
		return super.setDate(arg0);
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
	public void setSpeed(float arg0) {
		super.setSpeed(arg0);
	}

	@Override
	public void setStatus(char arg0) {
		super.setStatus(arg0);
	}
	


}

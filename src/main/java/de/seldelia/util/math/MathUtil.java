/*
 * Collects int measurements and computes their average, median and population standard deviation,
 * each recomputed from the current list on every call. The statistics throw IllegalStateException
 * while the list is empty, and a single measurement short-circuits the calculation.
 * getMeasurements hands out the live list, so changes made through it affect later results.
 */
package de.seldelia.util.math;

import de.seldelia.util.text.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Creates average, median and standard deviation
 */
public class MathUtil {
	/**
	 * measurements (should be Integer Objects)
	 */
	private final List measurements = new ArrayList();
	
	public void addMeasurement(int measurement) {
		// Boxed because the raw list holds objects; every getter casts elements back to Integer.
		measurements.add(new Integer(measurement));
	}
	
	/**
	 * clears the measurements
	 */
	public void clear() {
		measurements.clear();
	}

	/**
	 * average of the measurements
	 * @return average
	 */
	public double getAvg() {
		if (measurements.isEmpty()) {
			throw new IllegalStateException();
		}
		if (measurements.size() == 1) {
			return ((Integer) measurements.get(0)).doubleValue();
		}
		int sum = 0;
		for (int i = 0; i < measurements.size(); i++) {
			sum += ((Integer) measurements.get(i)).intValue();
		}
		// Casting before dividing keeps the fraction, e.g. sum 7 over 2 gives 3.5 rather than 3.
		double average = (double) sum / measurements.size();
		return average;
	}
	
	/**
	 * measurements 
	 * @return measurements (contains only Integer Objects)
	 */
	public List getMeasurements() {
		return measurements;
	}

	/**
	 * sorts a copy of the measurements and returns the middle value
	 * (the average of the two middle values for an even count)
	 * @return median
	 */
	public double getMedian() {
		if (measurements.isEmpty()) {
			throw new IllegalStateException();
		}
		if (measurements.size() == 1) {
			return ((Integer) measurements.get(0)).doubleValue();
		}
		// Sorting a copy leaves the stored measurements in insertion order.
		List sortedMeasurements = new ArrayList();
		sortedMeasurements.addAll(measurements);
		Collections.sort(sortedMeasurements);
		double currentMedian = 0;
		if (measurements.size() % 2 == 0) {
			// For size 4 the indices are (4-1)/2 = 1 and 2, so sorted [1,3,5,9] gives (3+5)/2 =
			// 4.0.
			currentMedian = (((Integer) sortedMeasurements.get((measurements.size() - 1) / 2)).doubleValue() + ((Integer) sortedMeasurements
							.get(((measurements.size() - 1) / 2) + 1)).doubleValue()) / 2;
			return currentMedian;
		}
		// For an odd size such as 5, index 5/2 = 2 is the exact middle.
		currentMedian = (((Integer) sortedMeasurements.get(measurements.size() / 2)).doubleValue());
		return currentMedian;
	}
	
	/**
	 * magnitude of the standard deviation
	 * @return stdDev
	 */
	public double getStandardDeviation() {
		if (measurements.isEmpty()) {
			throw new IllegalStateException();
		}
		if (measurements.size() == 1) {
			return 0;
		}
		long sum = 0;
		double sumsquare = 0;
		for (int i = 0; i < measurements.size(); i++) {
			sum += ((Integer) measurements.get(i)).intValue();
			sumsquare += ((Integer) measurements.get(i)).doubleValue() * ((Integer) measurements.get(i)).doubleValue();
		}
		double average = (double) sum / measurements.size();
		double averageofquadrates = (double) sumsquare / measurements.size();
		// Variance is the mean of squares minus the squared mean; for 2 and 4 that is sqrt(10 - 9)
		// = 1.
		double currentStdabw = Math.sqrt(averageofquadrates - (average * average));
		return currentStdabw;		
	}
	
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this);
		StringBuffer measurementsStr = new StringBuffer();
		Iterator it = measurements.iterator();
		while (it.hasNext()) { 
			measurementsStr.append(it.next());
			// Every element, including the last, is followed by a comma.
			measurementsStr.append(",");
		}
		builder.append("measurements", measurementsStr);
		builder.append("size", measurements.size());
		// The statistics would throw on an empty list, so they are only appended when values
		// exist.
		if (!measurements.isEmpty()) {
			builder.append("avg", TextUtil.toString(getAvg()));
			builder.append("median", TextUtil.toString(getMedian()));
			builder.append("stdDev", TextUtil.toString(getStandardDeviation()));
		}
		return builder.toString();
	}
	
}

/*
 * Sorts readings by estimated distance, nearest first.
 */
package com.solbedex.utils;

import com.solbedex.ibeacon.IBeacon;

import java.util.Comparator;

/**
 * Orders beacon readings nearest first.
 */
public class SolbeDexComparator implements Comparator<IBeacon> {

	@Override
	public int compare(IBeacon first, IBeacon second) {
		// Ascending distance: a reading at -55 with power -59 (about 0.63 m) comes before one at
		// -70 (about 3.5 m).
		return Double.compare(first.getAccuracy(), second.getAccuracy());
	}
}

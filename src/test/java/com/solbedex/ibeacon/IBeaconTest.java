package com.solbedex.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How advertisements are read and distances estimated, which the beacon choice rests on. */
@RunWith(RobolectricTestRunner.class)
public class IBeaconTest {

	private static byte[] advertisement(int company, int major, int minor, int txPower) {
		byte[] record = {0x1A, (byte) 0xFF, (byte) company, (byte) (company >> 8), 0x02, 0x15,
				(byte) 0xE2, (byte) 0xC5, 0x6D, (byte) 0xB5, (byte) 0xDF, (byte) 0xFB, 0x48, (byte) 0xD2,
				(byte) 0xB0, 0x60, (byte) 0xD0, (byte) 0xF5, (byte) 0xA7, 0x10, (byte) 0x96, (byte) 0xE0,
				(byte) (major >> 8), (byte) major, (byte) (minor >> 8), (byte) minor, (byte) txPower};
		return record;
	}

	@Test
	public void fromScanDataReadsOnlyIBeaconAdvertisements() {
		IBeacon beacon = IBeacon.fromScanData(advertisement(0x004C, 0x1234, 0xABCD, -59), -70);
		assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", beacon.getProximityUuid());
		assertEquals(0x1234, beacon.getMajor());
		assertEquals(0xABCD, beacon.getMinor());
		assertEquals(-59, beacon.getTxPower());
		assertEquals(-70, beacon.getRssi());

		assertNull(IBeacon.fromScanData(advertisement(0x0006, 1, 1, -59), -70));
		byte[] cut = new byte[20];
		System.arraycopy(advertisement(0x004C, 1, 1, -59), 0, cut, 0, cut.length);
		assertNull(IBeacon.fromScanData(cut, -70));
	}

	@Test
	public void accuracyGrowsTenfoldForEachTwentyDecibelsLost() {
		assertEquals(1.0, new IBeacon("u", 1, 1, -59, -59).getAccuracy(), 1e-9);
		assertEquals(10.0, new IBeacon("u", 1, 1, -79, -59).getAccuracy(), 1e-9);
	}
}

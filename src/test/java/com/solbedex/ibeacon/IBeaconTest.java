/*
 * Checks how a scan record is parsed into an IBeacon and how RSSI becomes a distance.
 * iBeaconRecord builds the advertisement that the service tests also feed to the phone.
 */
package com.solbedex.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How advertisements are read and distances estimated, which the beacon choice rests on. */
@RunWith(RobolectricTestRunner.class)
public class IBeaconTest {

	/** An iBeacon advertisement after a flags structure, as phones scan them. */
	public static byte[] iBeaconRecord(int major, int minor, int txPower) {
		// Layout: bytes 0 to 2 are a flags structure of length 2; byte 3 is the length 26, then
		// the type at 4, company id at 5 and 6, prefix at 7 and 8, UUID at 9 to 24, major and
		// minor at 25 to 28, and power at 29.
		byte[] record = new byte[30];
		byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
		System.arraycopy(head, 0, record, 0, head.length);
		for (int i = 0; i < 16; i++) {
			// UUID bytes 0xA0 to 0xAF give the expected "a0a1a2a3-a4a5-a6a7-a8a9-aaabacadaeaf".
			record[9 + i] = (byte) (0xA0 + i);
		}
		record[25] = (byte) (major >> 8);
		record[26] = (byte) major;
		record[27] = (byte) (minor >> 8);
		record[28] = (byte) minor;
		// Stored as a byte, so -59 is read back signed as -59.
		record[29] = (byte) txPower;
		return record;
	}

	@Test
	public void fromScanDataReadsOnlyIBeaconAdvertisements() {
		IBeacon beacon = IBeacon.fromScanData(iBeaconRecord(0x1234, 0xABCD, -59), -70);
		assertEquals("a0a1a2a3-a4a5-a6a7-a8a9-aaabacadaeaf", beacon.getProximityUuid());
		assertEquals(0x1234, beacon.getMajor());
		assertEquals(0xABCD, beacon.getMinor());
		assertEquals(-59, beacon.getTxPower());
		assertEquals(-70, beacon.getRssi());

		byte[] otherCompany = iBeaconRecord(1, 1, -59);
		// Changes the company id's low byte; with no other structure in the record, the result is
		// null.
		otherCompany[5] = 0x06;
		assertNull(IBeacon.fromScanData(otherCompany, -70));
		// Twenty bytes cut the iBeacon structure, which needs index 3 + 26 = 29 to be inside the
		// record.
		byte[] cut = new byte[20];
		System.arraycopy(iBeaconRecord(1, 1, -59), 0, cut, 0, cut.length);
		assertNull(IBeacon.fromScanData(cut, -70));
	}

	@Test
	public void accuracyGrowsTenfoldForEachTwentyDecibelsLost() {
		// Equal RSSI and power give 10^0 = 1 metre; 20 dB less, -79, gives 10 metres.
		assertEquals(1.0, new IBeacon("u", 1, 1, -59, -59).getAccuracy(), 1e-9);
		assertEquals(10.0, new IBeacon("u", 1, 1, -79, -59).getAccuracy(), 1e-9);
	}
}

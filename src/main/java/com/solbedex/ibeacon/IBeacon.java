/*
 * Parses iBeacon advertisements out of raw Bluetooth LE scan records into a reading with a fixed
 * identity (UUID, major, minor, measured power) and a changeable RSSI. getAccuracy turns RSSI
 * against measured power into a distance in metres, which SolbeDexComparator sorts on. The five
 * fields cross process boundaries as a Parcel written and read in one fixed order.
 */
package com.solbedex.ibeacon;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One reading of an iBeacon advertisement. Parcelable, as it travels as the "iBeacon" extra.
 */
public class IBeacon implements Parcelable {

	/** Bluetooth SIG company identifier of the iBeacon format, sent little-endian. */
	private static final int COMPANY_ID = 0x004C;
	/** AD type of manufacturer specific data. */
	private static final int MANUFACTURER_DATA = 0xFF;
	/** Length of the iBeacon payload: type, company id, 0x02 0x15, UUID, major, minor, power. */
	private static final int IBEACON_LENGTH = 26;
	/** Path loss exponent of free space, used by getAccuracy. */
	private static final double PATH_LOSS_EXPONENT = 2.0;

	private final String proximityUuid;
	private final int major;
	private final int minor;
	/**
	 * The only field that is not final, so a reading can be updated through setRssi after parsing.
	 */
	private int rssi;
	private final int txPower;

	public IBeacon(String proximityUuid, int major, int minor, int rssi, int txPower) {
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
		this.rssi = rssi;
		this.txPower = txPower;
	}

	/**
	 * Reads an iBeacon from a Bluetooth LE scan record: returns null when the record holds no
	 * iBeacon advertisement.
	 */
	public static IBeacon fromScanData(byte[] scanRecord, int rssi) {

		// Walks the record's AD structures; each starts with a length byte counting the bytes
		// after it.
		int start = 0;
		while (scanRecord != null && start < scanRecord.length) {
			int length = scanRecord[start] & 0xFF;
			// A zero length or a structure reaching to or past the end ends the scan with null:
			// for a 20 byte record with a structure of length 26 at index 3, 3 + 26 = 29 is not
			// below 20.
			if (length == 0 || start + length >= scanRecord.length) {
				return null;
			}
			int p = start + 1;
			// The company id is read little-endian, low byte first: 0x4C then 0x00 gives 0x004C.
			if (length >= IBEACON_LENGTH && (scanRecord[p] & 0xFF) == MANUFACTURER_DATA
					&& ((scanRecord[p + 1] & 0xFF) | (scanRecord[p + 2] & 0xFF) << 8) == COMPANY_ID
					&& scanRecord[p + 3] == 0x02 && scanRecord[p + 4] == 0x15) {

				StringBuilder uuid = new StringBuilder();
				// The 16 UUID bytes at p+5 to p+20 become lowercase hex, with dashes before bytes
				// 4, 6, 8 and 10 for 8-4-4-4-12 groups.
				for (int i = 0; i < 16; i++) {
					if (i == 4 || i == 6 || i == 8 || i == 10) {
						uuid.append('-');
					}
					uuid.append(String.format("%02x", scanRecord[p + 5 + i] & 0xFF));
				}
				// Major and minor are big-endian and masked, so each lies in 0 to 65535: bytes
				// 0x12 0x34 give 0x1234.
				int major = (scanRecord[p + 21] & 0xFF) << 8 | (scanRecord[p + 22] & 0xFF);
				int minor = (scanRecord[p + 23] & 0xFF) << 8 | (scanRecord[p + 24] & 0xFF);
				// The power byte is left unmasked and so is signed: 0xC5 is read as -59.
				return new IBeacon(uuid.toString(), major, minor, rssi, scanRecord[p + 25]);
			}
			// Skips the length byte and the length bytes after it.
			start = start + length + 1;
		}
		return null;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	/** The measured power: the RSSI at one metre. */
	public int getTxPower() {
		return txPower;
	}

	/**
	 * Distance estimate in metres by the log-distance path loss model: one metre where the RSSI
	 * equals the measured power, ten times further for each 20 dB less.
	 */
	public double getAccuracy() {
		// With power -59 and RSSI -79, (-59 + 79) / 20 = 1 gives 10 metres; an RSSI above the
		// power, such as -55, gives 10^(-0.2), about 0.63 metres.
		return Math.pow(10, (txPower - rssi) / (10 * PATH_LOSS_EXPONENT));
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		// The order must match the reads in CREATOR.
		parcel.writeString(proximityUuid);
		parcel.writeInt(major);
		parcel.writeInt(minor);
		parcel.writeInt(rssi);
		parcel.writeInt(txPower);
	}

	public static final Parcelable.Creator<IBeacon> CREATOR = new Parcelable.Creator<IBeacon>() {

		public IBeacon createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads happen in the written order and
			// match writeToParcel.
			return new IBeacon(in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
		}

		public IBeacon[] newArray(int size) {
			return new IBeacon[size];
		}
	};
}

/*
 * Holds one device's backup record (device name, operation code, device id, two timestamp strings
 * and two flags) and flattens it to and from an Android Parcel so it can travel in intents or
 * binder calls. The Parcel constructor must read the fields in exactly the order writeToParcel
 * writes them, since a Parcel carries no field names.
 */
package com.samsung.android.scloud.backup;

import android.os.Parcel;
import android.os.Parcelable;

public class BackupDetails implements Parcelable {
	private String mDeviceName;
	private int mOperation;
	private String mDeviceId;
	private String mTimeStampInTimeFormat;
	/**
	 * Sets only the name, operation and id. Both timestamps stay null and both flags stay false
	 * until their setters run.
	 */
	public BackupDetails(String name, int operation,
			String idDevice) {
		super();
		this.mDeviceName = name;
		this.mOperation = operation;
		this.mDeviceId = idDevice;
	}

	
	
	/**
	 * The read order is name, operation, id, timestamp, two flag bytes, then the formatted
	 * timestamp, matching writeToParcel. Reordering either side shifts every later field.
	 */
	public BackupDetails(Parcel in) {
		mDeviceName = in.readString();
		mOperation = in.readInt();
		mDeviceId = in.readString();
		mTimestamp = in.readString();
		// A flag is true only when its byte is exactly 1, which pairs with the 1/0 bytes that
		// writeToParcel writes.
		mMydevice = ( in.readByte() == 1) ;
		mItemChecked = ( in.readByte() == 1);
		mTimeStampInTimeFormat = in.readString();
    }

	public String getTimestampInTimeFormat() {
		return mTimeStampInTimeFormat;
	}

	public void setTimestampInTimeFormat(String mTimestamp) {
		this.mTimeStampInTimeFormat = mTimestamp;
	}

	public String getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(String mTimestamp) {
		this.mTimestamp = mTimestamp;
	}

	public boolean isMydevice() {
		return mMydevice;
	}

	public void setMydevice(boolean mMydevice) {
		this.mMydevice = mMydevice;
	}

	public boolean isItemChecked() {
		return mItemChecked;
	}

	public void setItemChecked(boolean mItemChecked) {
		this.mItemChecked = mItemChecked;
	}

	public String mTimestamp;
	public boolean mMydevice;
	private boolean mItemChecked;
	public String deviceName() {
		return mDeviceName;
	}

	public int operationType() {
		return mOperation;
	}

	public String deviceID() {
		return mDeviceId;
	}

	@Override
	public String toString() {
		return mDeviceName;
	}

	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mDeviceName);
        dest.writeInt(mOperation);
        dest.writeString(mDeviceId);
        dest.writeString(mTimestamp);
        dest.writeByte((byte) (mMydevice ? 1 : 0));
        dest.writeByte((byte) (mItemChecked ? 1 : 0));
        dest.writeString(mTimeStampInTimeFormat);
		
	}
	/**
	 * The platform uses this Creator to rebuild single instances and typed arrays from a Parcel.
	 */
	public static final Parcelable.Creator<BackupDetails> CREATOR = new Parcelable.Creator<BackupDetails>() {
		@Override
        public BackupDetails createFromParcel(Parcel in) {
            return new BackupDetails(in);
        }

        @Override
        public BackupDetails[] newArray(int size) {
            return new BackupDetails[size];
        }
    };

}

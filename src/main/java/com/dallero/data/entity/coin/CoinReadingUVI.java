/*
 * Holds one UV index reading with its device time, wall-clock time and user, and lets Android pass
 * it between components as a Parcelable. The parcel constructor and writeToParcel must keep the
 * same field order.
 */
package com.dallero.data.entity.coin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class CoinReadingUVI implements Parcelable {
	
	public int LocalCoinReadingUVIId;
	public double Uvi = 0d;
	public int CoinTime = 0;
	public long RealTime = 0; //EpochTime in milliseconds
	public String UserUUID;

	public CoinReadingUVI() {
		super();
	}
	
	public CoinReadingUVI(double uvi, int coinTime, long realTime, String userUuid) {
		this.Uvi = uvi;
		this.CoinTime = coinTime;
		this.RealTime = realTime;
		this.UserUUID = userUuid;
	}
	
	/**
	 * Reads fields in the order writeToParcel writes them; LocalCoinReadingUVIId is not parcelled
	 * and comes back as 0.
	 */
	protected CoinReadingUVI(Parcel in) {
   		Uvi = in.readDouble();
   		CoinTime = in.readInt();
   		UserUUID = in.readString();
   		RealTime = in.readLong();
   	}

	
	public int getWatchTime() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(RealTime);
		// Minutes since local midnight, e.g. a reading at 14:30 gives 14*60+30 = 870.
		int watchTime = (cal.get(Calendar.HOUR_OF_DAY) * 60) + (cal.get(Calendar.MINUTE));
        return watchTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(Uvi);
		dest.writeInt(CoinTime);
		dest.writeString(UserUUID);
		dest.writeLong(RealTime);
	}
	
   public static final Parcelable.Creator<CoinReadingUVI> CREATOR = new Parcelable.Creator<CoinReadingUVI>() {
       public CoinReadingUVI createFromParcel(Parcel in) {
           return new CoinReadingUVI(in);
       }
 
       public CoinReadingUVI[] newArray(int size) {
           return new CoinReadingUVI[size];
       }
   };

}

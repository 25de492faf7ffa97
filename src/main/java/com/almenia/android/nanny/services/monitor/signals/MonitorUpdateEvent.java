/*
 * Holds a snapshot of monitoring status (nanny state, battery level, name, start time, alarm count
 * and a sender token) that can travel as JSON or inside a Parcel. Instances are immutable and are
 * built through Builder. from reads JSON back through that same Builder, and the Parcel
 * constructor mirrors writeToParcel.
 */
package com.almenia.android.nanny.services.monitor.signals;

import android.os.Parcel;
import android.os.Parcelable;

import com.almenia.android.nanny.model.messageContent;
import com.almenia.android.nanny.services.nanny.NannyState;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorUpdateEvent implements Serializable, Parcelable,
		messageContent {

	private static final long serialVersionUID = 1L;
	
	public final NannyState state;
	public final double batteryPercent;
	public final String babyName;
	public final long monitoringStarted;
	public final int alarmCounter;
	public final String fromToken;

	private MonitorUpdateEvent(Builder builder) {
		this.state = builder.state;
		this.batteryPercent = builder.batteryPercent;
		this.babyName = builder.babyName;
		this.monitoringStarted = builder.monitoringStarted;
		this.alarmCounter = builder.alarmCounter;
		this.fromToken = builder.fromToken;		
	}

	/**
	 * Any JSONException is printed and swallowed, so the caller gets whatever keys were put before
	 * the failure. state must be set, since name() is called on it.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject o = new JSONObject();

		try {
			o.put("state", state.name());
			o.put("batteryPercent", batteryPercent);
			o.put("babyName", babyName);
			o.put("monitoringStarted", monitoringStarted);
			o.put("alarmCounter", alarmCounter);
			o.put("fromToken", fromToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return o;
	}

	/**
	 * Every key is required: a missing key or a wrong type throws JSONException. A state string
	 * that names no NannyState constant makes valueOf throw IllegalArgumentException.
	 */
	public static MonitorUpdateEvent from(JSONObject o) throws JSONException {
		return new Builder()
			.setState(NannyState.valueOf(o.getString("state")))
			.setBatteryPercent(o.getDouble("batteryPercent"))
			.setBabyName(o.getString("babyName"))
			.setMonitoringStarted(o.getLong("monitoringStarted"))
			.setAlarmCounter(o.getInt("alarmCounter"))
			.setFromToken(o.getString("fromToken"))
			.build();
	}

	/**
	 * Fields that are not set keep Java defaults: null for state and the strings, zero for the
	 * numbers.
	 */
	public static class Builder {
		private NannyState state;
		private double batteryPercent;
		public String babyName;
		public long monitoringStarted;
		public int alarmCounter;
		public String fromToken;
		
		public Builder setBabyName(String babyName) {
			this.babyName = babyName;
			return this;
		}

		public Builder setFromToken(String fromToken) {
			this.fromToken = fromToken;
			return this;
		}

		public Builder setMonitoringStarted(long monitoringStarted) {
			this.monitoringStarted = monitoringStarted;
			return this;
		}

		public Builder setAlarmCounter(int alarmCounter) {
			this.alarmCounter = alarmCounter;
			return this;
		}

		public Builder setState(NannyState value) {
			this.state = value;
			return this;
		}

		public Builder setBatteryPercent(double percent) {
			this.batteryPercent = percent;
			return this;
		}

		public MonitorUpdateEvent build() {
			return new MonitorUpdateEvent(this);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the Parcel constructor exactly (string, double, string, long,
	 * int, string); reordering either side misreads every later field. state must be non-null here
	 * as well.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(state.name());
		out.writeDouble(batteryPercent);
		out.writeString(babyName);
		out.writeLong(monitoringStarted);
		out.writeInt(alarmCounter);
		out.writeString(fromToken);
	}

	public static final Parcelable.Creator<MonitorUpdateEvent> CREATOR = new Parcelable.Creator<MonitorUpdateEvent>() {
		public MonitorUpdateEvent createFromParcel(Parcel in) {
			return new MonitorUpdateEvent(in);
		}

		public MonitorUpdateEvent[] newArray(int size) {
			return new MonitorUpdateEvent[size];
		}
	};

	/**
	 * Reads the fields back in writeToParcel's order, turning the state name back into the enum
	 * with valueOf.
	 */
	private MonitorUpdateEvent(Parcel in) {
		state = NannyState.valueOf(in.readString());
		batteryPercent = in.readDouble();
		babyName = in.readString();
		monitoringStarted = in.readLong();
		alarmCounter = in.readInt();
		fromToken = in.readString();
	}

}

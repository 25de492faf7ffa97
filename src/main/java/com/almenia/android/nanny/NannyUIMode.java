/*
 * Enumerates the UI's screen modes; isBaby is true only for babyUnarmed, babyActivated and
 * babyAlarmed, the three baby-side modes.
 */
package com.almenia.android.nanny;

public enum NannyUIMode {
	babyUnarmed,
	babyActivated,
	parentEnd,
	parentConnecting,
	parentConnected,
	parentAlarm,
	babyAlarmed,
	unknown,
	preferences,
	noGsm,
	updateInfo;

	public boolean isBaby() {
		return this == babyUnarmed || this == babyActivated || this == babyAlarmed;
	}
}

/*
 * Reads debug switches from the shared preferences file named by PREF_KEY, always through the
 * application context. Each boolean toggle is gated by the master debug flag, so it reads false
 * whenever debugging is off, whatever its own stored value.
 */
package com.almenia.android.nanny.model;

import android.content.Context;

import com.almenia.android.nanny.NannyPhoneBabyApp;
import com.almenia.android.nanny.NannyUIMode;
import com.almenia.android.nanny.Util;

public class DebugModel {
    public static final boolean DEV_MODE = false;

    /**
     * Master switch; it is false when never set.
     */
    public static boolean isDebugEnabled() {
        return Util.getSP(getContext(), NannyConstants.PREF_KEY).getBoolean(NannyConstants.KEY_PREF_ENABLE_DEBUG, false);
    }

    private static Context getContext() {
        return NannyPhoneBabyApp.getAppContext();
    }

    public static boolean isMockSms() {
        return isDebugEnabled() && Util.getSP(getContext(), NannyConstants.PREF_KEY).getBoolean(NannyConstants.KEY_PREF_DEBUG_MOCK_SMS, false);
    }

    public static boolean isMockCall() {
        return isDebugEnabled() && Util.getSP(getContext(), NannyConstants.PREF_KEY).getBoolean(NannyConstants.KEY_PREF_DEBUG_MOCK_CALL, false);
    }

    public static boolean isFakeMode() {
        return isDebugEnabled() && Util.getSP(getContext(), NannyConstants.PREF_KEY).getBoolean(NannyConstants.KEY_PREF_DEBUG_FAKE_MODE_ENABLED, false);
    }

    /**
     * Unlike the toggles, this is not gated by isDebugEnabled; a stored name that matches no mode
     * makes valueOf throw IllegalArgumentException.
     */
    public static NannyUIMode getFakeMode() {
        return NannyUIMode.valueOf(Util.getSP(getContext(), NannyConstants.PREF_KEY).getString(NannyConstants.KEY_PREF_DEBUG_FAKE_MODE, NannyUIMode.babyUnarmed.name()));
    }

    public static boolean forcePro() {
        return isDebugEnabled() && Util.getSP(getContext(), NannyConstants.PREF_KEY).getBoolean(NannyConstants.KEY_PREF_DEBUG_FORCE_PRO, false);
    }
}

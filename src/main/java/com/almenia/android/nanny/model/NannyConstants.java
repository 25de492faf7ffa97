/*
 * Shared preference keys, message tokens, timing values and colour values used across the nanny
 * app.
 */
package com.almenia.android.nanny.model;

import android.graphics.Color;

public class NannyConstants {
    public static final String KEY_PREF_NANNY_DEVICE_NAME = "pref_nanny_device_name";
    public static final String KEY_PREF_DEBUG_MOCK_SMS = "pref_debug_mockSms";
    public static final String KEY_PREF_DEBUG_MOCK_CALL = "pref_debug_mockCall";
    public static final String KEY_PREF_DEBUG_FORCE_PRO = "pref_debug_forcePro";
    public static final String KEY_PREF_ALIVE_SMS_DELAY = "pref_alive_sms_delay";
    public static final String KEY_PREF_ENABLE_SMS = "pref_enable_sms";
    public static final String KEY_PREF_ENABLE_DEBUG = "pref_enable_debug";
    public static final String KEY_PREF_DEBUG_FAKE_MODE_ENABLED = "pref_debug_fakeModeEnabled";
    public static final String KEY_PREF_DEBUG_FAKE_MODE = "pref_debug_fakeMode";
    public static final String KEY_PREF_COUNTDOWN_SECONDS = "pref_alive_countdown_seconds";
    public static final String TOKEN_PREFIX = "NT:";
    public static final String SMS_SENT = "smsSent";
    /**
     * Name of the SharedPreferences file that DebugModel and NannyUIModel open through Util.getSP.
     */
    public static final String PREF_KEY = "nannypreferences";
    /**
     * 15 seconds, expressed in milliseconds.
     */
    public static final long MESSAGE_CALL_WAIT_MS = 15 * 1000L;
    public static final int NIGHT_TEXT_COLOR = Color.parseColor("#fbce33");
    /**
     * A six-digit colour gets full alpha, so this equals DAY_TEXT_COLOR.
     */
    public static final int DAY_HEADER_TEXT_COLOR = Color.parseColor("#000000");
    public static final int DAY_TEXT_COLOR = 0xFF000000;
    /**
     * Alpha values lie on the 0 to 255 scale.
     */
    public static final int DAY_ALPHA = 230;
    public static final int NIGHT_ALPHA = 40;
    /**
     * Default for getLastNotification, marking that no notification time was stored.
     */
    public static final int INITIAL_TIMESTAMP = -1;
    public static final int DAY_BUTTON_ALPHA = 255;
    public static final String RMS_VALUE_KEY = "rmsValue";
    public static final int SOUNDLEVEL_BAR_MAX = 1000;
    /**
     * Fallback returned by NannyUIModel.getThreshold when nothing is stored.
     */
    public static final float DEFAULT_THRESHOLD_SETTING = 0.5f;
    public static final int THRESHOLD_BAR_MAX = 1000;
}

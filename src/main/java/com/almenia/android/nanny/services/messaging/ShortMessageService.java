/*
 * Sends one text SMS through the default SmsManager, with a sent intent and no delivery intent.
 * While DebugModel.isMockSms() holds, it only logs the number and text at info level, so
 * sentIntent never fires.
 */
package com.almenia.android.nanny.services.messaging;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;

import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.model.DebugModel;

public class ShortMessageService {

    public ShortMessageService(Context context) {
    }

    public void sendSms(String phoneNumber, String text, PendingIntent sentIntent) {
        if (DebugModel.isMockSms()) {
            Ln.i("mock sms to " + phoneNumber + ": " + text);
        } else {
            SmsManager.getDefault().sendTextMessage(phoneNumber, null, text, sentIntent, null);
        }
    }
}

/*
 * Places a phone call by sending an ACTION_CALL intent pinned to a system telephony package. It
 * tries the older package name first and the newer one only if the first resolves no activity.
 * When DebugModel reports mock calls, the call is only logged.
 */
package com.almenia.android.nanny.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.almenia.android.nanny.Ln;
import com.almenia.android.nanny.model.DebugModel;

public class TelephonyService {

    public static String packageNameAndroid4 = "com.android.phone";
    public static String packageNameAndroid5 = "com.android.server.telecom";

    private Context context;
    private DebugModel debugModel;

	public TelephonyService(Context ctxt) {
        this.context = ctxt;
        this.debugModel = new DebugModel();
	}

	/**
	 * Resolves and starts the activity with the ctxt argument, not the context stored by the
	 * constructor.
	 */
	public void makeCall(String telNumber, Context ctxt) {
		Ln.d("starting call to:" + telNumber);
        if (!DebugModel.isMockCall()) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            // NEW_TASK is needed when ctxt is not an Activity, for example a service context,
            // because such a context cannot start an activity otherwise.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(packageNameAndroid4);
            intent.setData(Uri.parse("tel:" + telNumber));

            // the dialer package differs between Android versions
            ComponentName cmp = intent.resolveActivity(ctxt.getPackageManager());
            // resolveActivity returns null when the pinned package has no matching activity. On a
            // device with only com.android.server.telecom, the first lookup fails and the second
            // succeeds.
            if (cmp == null) {
                intent.setPackage(packageNameAndroid5);
                cmp = intent.resolveActivity(ctxt.getPackageManager());
                // If neither package resolves, the method only logs and returns, and no activity
                // is started.
                if (cmp == null) {
                    Ln.e("This phone can not make calls because no valid package manager found");
                    return;
                }
            }
            ctxt.startActivity(intent);
        } else {
            Ln.i("started mock call to:" + telNumber);
        }
	}


}

/*
 * States of the monitor service, with predicates that group them for the service and for callers.
 */
package com.almenia.android.nanny.services.nanny;

import com.almenia.android.nanny.NannyUIMode;
import com.almenia.android.nanny.model.DebugModel;

public enum NannyState
{
    OFF,
    RECORDING,
    WAITING,
    ARMED,
    ALARM,
    MESSAGE,
    CALL,
    CALLDONE, UNKNOWN;


    public boolean isActivated() {
        // True for every state from WAITING through CALLDONE; OFF, RECORDING and UNKNOWN are not
        // activated.
        return this == ARMED || this == ALARM || this == MESSAGE || this == CALL || this == CALLDONE || this == WAITING;
    }
    public boolean recordingEnabled() {
        return this == RECORDING || this == ARMED;
    }
    public boolean isAlarmed() {
        // In the debug parentAlarm fake mode every state reports alarmed.
        return (DebugModel.isFakeMode() && DebugModel.getFakeMode() == NannyUIMode.parentAlarm) || this == ALARM || this == MESSAGE || this == CALL;
    }
    public boolean isArmed() {
        return this == ARMED;
    }
    public boolean isUnarmed() {
        return this == RECORDING || this == OFF || this == WAITING;
    }
}

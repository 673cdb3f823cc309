package com.galdelia;

import com.galdelia.service.BeaconEvent;

// Calls from JBCPScanService back to JBCPManager.
interface JBCPServiceCallbackAIDL {
    void onFireEvent(String jsonStrEvent);
    void targetBeaconDetected(in BeaconEvent event);
    void nonTargetBeaconDetected(in BeaconEvent event);
    void serviceNotification(String message);
    void onLogSend(int code, int count, String errorMessage);
}

package com.galdelia;

import android.location.Location;
import com.galdelia.JBCPBeaconEventFilterAIDL;
import com.galdelia.JBCPScanServiceExceptionCallbackAIDL;
import com.galdelia.JBCPServiceCallbackAIDL;
import com.galdelia.aws.ActivationInfo;
import com.galdelia.service.JBCPServiceParameter;

// Calls from JBCPManager to the bound JBCPScanService.
interface JBCPServiceAIDL {
    void setBeaconEventFilter(JBCPBeaconEventFilterAIDL filter);
    void setCallback(JBCPServiceCallbackAIDL callback);
    void setExceptionCallback(JBCPScanServiceExceptionCallbackAIDL callback);
    void removeCallback();
    void setScanParameter(in JBCPServiceParameter parameter);
    int startScan();
    void stopScan();
    boolean updateEvent();
    void sendActivationInfo(in ActivationInfo activationInfo);
    void setAdditionalLog(String logValue);
    Location getLastLocation();
    void setPartitionKey(String keyValue);
}

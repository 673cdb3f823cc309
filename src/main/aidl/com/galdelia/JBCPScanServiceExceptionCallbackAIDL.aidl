package com.galdelia;

interface JBCPScanServiceExceptionCallbackAIDL {
    void onCatchException(int code, String errMessage);
}

/*
 * Pairs each SDK failure with a JBCPException code and an English message, read through getCode
 * and getString. Several constants share one code, so a code alone does not tell which constant
 * was used: SYSTEM_ERROR serves four, INVALID_ACTIVATION_KEY and NETWORK_ERROR three each, and
 * DB_ERROR two. Only the message tells them apart.
 */
package com.galdelia.util;

import com.galdelia.JBCPException;

/**
 * Messages of the SDK's errors. A code equals the JBCPException constant of the same meaning and
 * is never 0, which callers read as success.
 */
public enum UtilMessage {
    /**
     * The entries down to ILLEGAL_LOG_DATA each map to a JBCPException code that no other constant
     * uses.
     */
    BLUETOOTH_LE_NOT_SUPPORTED(JBCPException.BLUETOOTH_LE_NOT_SUPPORTED, "Bluetooth LE is not supported"),
    BLUETOOTH_LE_NOT_ENABLED(JBCPException.BLUETOOTH_LE_NOT_ENABLED, "Bluetooth LE is not enabled"),
    BLUETOOTH_LE_ADAPTER_IS_NULL(JBCPException.BLUETOOTH_LE_ADAPTER_IS_NULL, "Bluetooth LE adapter is null"),
    BLUETOOTH_LE_ADAPTER_NOT_STATE_ON(JBCPException.BLUETOOTH_LE_ADAPTER_NOT_STATE_ON, "Bluetooth LE adapter is not on"),
    GPS_NOT_AUTHORIZED(JBCPException.GPS_NOT_AUTHORIZED, "Location permission is not granted"),
    START_SCAN_FAILED(JBCPException.START_SCAN_FAILED, "Scan could not be started"),
    REMOTE_EXCEPTION(JBCPException.REMOTE_EXCEPTION, "JBCPScanService call failed"),
    JSON_EXCEPTION(JBCPException.JSON_EXCETPION, "JSON format error"),
    TOO_FREQUENT_LOG(JBCPException.TOO_FREQUENT_LOG, "Logs are sent too frequently"),
    ILLEGAL_LOG_DATA(JBCPException.ILLEGAL_LOG_DATA, "Illegal log data"),
    /**
     * The first of the four entries that report SYSTEM_ERROR.
     */
    JBCPSERVICE_IS_NULL(JBCPException.SYSTEM_ERROR, "JBCPScanService is not bound"),
    ILLEGAL_ACTIVATION_DATA(JBCPException.INVALID_ACTIVATION_KEY, "Illegal activation data"),
    SYSTEM_ERR_IN_ACTIVATION(JBCPException.SYSTEM_ERROR, "System error in activation"),
    /**
     * A parameter error reports the activation-key code, like ILLEGAL_ACTIVATION_DATA and
     * AUTHENTICATION_ERROR.
     */
    PARAMETER_ERROR(JBCPException.INVALID_ACTIVATION_KEY, "Parameter error"),
    /**
     * A bad URL, a timeout and I/O failures all report NETWORK_ERROR.
     */
    ILLEGAL_URL(JBCPException.NETWORK_ERROR, "Illegal URL"),
    AUTHENTICATION_ERROR(JBCPException.INVALID_ACTIVATION_KEY, "Authentication error"),
    TIMEOUT_ERROR(JBCPException.NETWORK_ERROR, "Timeout"),
    IO_ERROR(JBCPException.NETWORK_ERROR, "Network I/O error"),
    AWS_CLIENT_ERROR(JBCPException.SYSTEM_ERROR, "AWS client error"),
    AWS_CLOUDFRONT_ERROR(JBCPException.SYSTEM_ERROR, "Events download error"),
    /**
     * Bad event data reports DB_ERROR, so to a caller it looks like the database failure below.
     */
    ILLEGAL_EVENT_DATA(JBCPException.DB_ERROR, "Illegal event data"),
    DB_ERROR(JBCPException.DB_ERROR, "Event database error");

    private final int code;
    private final String message;

    UtilMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getString() {
        return message;
    }
}

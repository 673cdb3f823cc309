/*
 * JBCPException subtype thrown when activation fails; it always carries a code and a message.
 */
package com.galdelia;

public class JBCPActivateException extends JBCPException {

    public JBCPActivateException(int code, String msg) {
        super(code, msg);
    }
}

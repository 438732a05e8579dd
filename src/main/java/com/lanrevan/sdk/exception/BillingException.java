/*
 * Reports a failed payment step with a ResultCode kept apart from the message. PayLogic's catch
 * reports ResultCode.ERROR whatever getCode returns, so the code matters only to code that reads
 * it directly.
 */
package com.lanrevan.sdk.exception;

/**
 * A payment step that failed, with the ResultCode that reports it.
 */
public class BillingException extends Exception {
    private final int code;

    public BillingException(int code, String message) {
        super(message);
        this.code = code;
    }

    public BillingException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

/*
 * Defines the integer result codes that BlueMessage and the PayCallback steps carry, and a fixed
 * text for each. The 5xx codes are the ones Client.m_uploadErrorCode lists.
 */
package com.lanrevan.data;

/**
 * The codes a BlueMessage carries. SUCCESS is also the status the server answers on success.
 */
public class ResultCode {
    /**
     * Also the code PhoneUtil.sendSms reports when handing off the SMS succeeds.
     */
    public static final int SUCCESS = 200;
    public static final int RESULT_WITH_DESC = 201;
    public static final int STATUS_WITH_DESC = 202;
    public static final int OFFLINE = 203;
    public static final int USER_CANCEL = 204;
    public static final int ERROR = 500;
    public static final int EXCEPTION = 501;
    public static final int PREPARE_ERROR = 502;
    public static final int WALLET_ERROR = 503;

    /** The standard text for a code. */
    public static String describe(int code) {
        // RESULT_WITH_DESC and STATUS_WITH_DESC share one text; any other code, e.g. 7, gives
        // "Unknown result 7".
        switch (code) {
        case SUCCESS:
            return "Payment succeeded";
        case RESULT_WITH_DESC:
        case STATUS_WITH_DESC:
            return "Payment not completed";
        case OFFLINE:
            return "Pay offline with the payment code";
        case USER_CANCEL:
            return "Payment cancelled";
        case ERROR:
            return "Request failed";
        case EXCEPTION:
            return "Payment error";
        case PREPARE_ERROR:
            return "Payment could not start";
        case WALLET_ERROR:
            return "Wallet payment failed";
        default:
            return "Unknown result " + code;
        }
    }
}

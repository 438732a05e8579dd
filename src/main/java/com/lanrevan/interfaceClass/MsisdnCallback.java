/*
 * Receives the status and number from the phone-number dialog, which PhoneNumberDialogTask passes
 * on to GetCodeClickListener.
 */
package com.lanrevan.interfaceClass;

/**
 * The caller's handler for the number typed in the phone-number dialog.
 */
public interface MsisdnCallback {
    void onResult(int status, String msisdn);
}

/*
 * One callback shared by the payment steps: PayLogic reports with codes 2 and 3, WalletSession
 * with 3, PhoneUtil.sendSms with 14, and from is always 0.
 */
package com.lanrevan.interfaceClass;

import com.lanrevan.data.PayRequest;

/**
 * One step of a payment: code says which, action carries its result or argument.
 */
public interface PayCallback {
    void onExecuted(int code, int action, int from, PayRequest request);
}

/*
 * Single-method handler that the caller registers to receive each payment's BlueMessage.
 */
package com.lanrevan.pay;

/**
 * The caller's handler for payment results, called on the UI thread.
 */
public interface IPayCallback {
    void onFinished(BlueMessage result);
}

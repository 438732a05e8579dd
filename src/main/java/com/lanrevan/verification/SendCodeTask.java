/*
 * Runnable that requests a verification code from a worker thread started by
 * VerificationApi.startCodeRequest. Normal success and failure replies reach a SendCodeCallback
 * built with the same views. Only a thrown BillingException is handled here: it resets the spinner
 * and button and reports an error to the pay callback.
 */
package com.lanrevan.verification;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.lanrevan.sdk.exception.BillingException;
import com.lanrevan.data.Billing;
import com.lanrevan.data.ResultCode;
import com.lanrevan.interfaceClass.PayCallback;

class SendCodeTask implements Runnable {
    private final Activity activity;
    private final EditText phoneField;
    private final Billing billing;
    private final PayCallback resultListener;
    private final ProgressBar progressBar;
    private final Button sendButton;
    private final EditText codeField;

    SendCodeTask(
            Activity activity,
            EditText phoneField,
            Billing billing,
            PayCallback resultListener,
            ProgressBar progressBar,
            Button sendButton,
            EditText codeField

    ) {
        this.activity = activity;
        this.phoneField = phoneField;
        this.billing = billing;
        this.resultListener = resultListener;
        this.progressBar = progressBar;
        this.sendButton = sendButton;
        this.codeField = codeField;


    }

    public void run() {
        try {
            // The phone text is trimmed before requestVerificationCode turns it into an msisdn.
            VerificationApi.requestVerificationCode(this.activity, this.phoneField.getText().toString().trim(), new SendCodeCallback(this, this.activity, this.progressBar, this.sendButton, this.codeField));
        } catch (BillingException e) {
            // requestVerificationCode wraps every failure, including an unparsable reply, as
            // BillingException, so this also covers network errors. The view reset must be posted
            // because this runs off the UI thread.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    sendButton.setText("Send");
                }
            });
            e.printStackTrace();
            // The exception message becomes the billing description before the billing object is
            // reported with code 14 and ResultCode.ERROR.
            this.billing.desc = e.getMessage();
            this.resultListener.onExecuted(14, ResultCode.ERROR, 0, this.billing);
        }
    }
}

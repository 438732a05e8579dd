/*
 * Checks the entered code with the server on a worker thread and acts on the result. Success
 * dismisses the dialog and forwards VERIFI_SUCCESS with the number to the dialog's
 * VerificationCallback. Failure shows a toast and leaves the dialog open for another try. A
 * BillingException reports an error to the PayCallback. onSendResult is never used on this path
 * and stays empty.
 */
package com.lanrevan.verification;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.lanrevan.sdk.exception.BillingException;
import com.lanrevan.sdk.log.LogUtil;
import com.lanrevan.data.Billing;
import com.lanrevan.data.MessageTable;
import com.lanrevan.data.ResultCode;
import com.lanrevan.interfaceClass.PayCallback;

class VerifyCodeTask implements Runnable {
    final VerifyClickListener owner;
    private final Activity activity;
    private final EditText phoneField;
    private final EditText codeField;
    private final Billing billing;
    private final PayCallback resultListener;
    private final AlertDialog dialog;
    private final VerificationApi.VerificationCallback verifyCallback;

    VerifyCodeTask(
            VerifyClickListener verifyClickListener,
            Activity activity,
            EditText phoneField,
            EditText codeField,
            Billing billing,
            PayCallback resultListener,
            AlertDialog dialog,
            VerificationApi.VerificationCallback verifyCallback
    ) {
        this.owner = verifyClickListener;
        this.activity = activity;
        this.phoneField = phoneField;
        this.codeField = codeField;
        this.billing = billing;
        this.resultListener = resultListener;
        this.dialog = dialog;
        this.verifyCallback = verifyCallback;
    }

    public void run() {
        try {
            // Phone and code are read and trimmed here, when the task runs, not when confirm was
            // clicked.
            VerificationApi.verifyCode(this.activity, this.phoneField.getText().toString().trim(), this.codeField.getText().toString().trim(), new VerificationApi.VerificationCallback() {
                public void onVerifyResult(int status, String num) {
                    // Only VERIFI_SUCCESS closes the dialog. Any other status, including a non-200
                    // or non-success reply, keeps it open so the user can correct the code.
                    if (status == VerificationApi.VerificationCallback.VERIFI_SUCCESS) {
                        dialog.dismiss();
                        LogUtil.debug("---------Verification.VERIFI_SUCCESS");
                        // num is the trimmed phone text given to verifyCode, handed back
                        // unchanged.
                        verifyCallback.onVerifyResult(VerificationApi.VerificationCallback.VERIFI_SUCCESS, num);
                        return;
                    }
                    PhoneUtil.showToast(activity, MessageTable.getMessage((byte) 59));
                }

                public void onSendResult(int status) {
                }
            });
        } catch (BillingException e) {
            // Reached for any failure inside verifyCode, which wraps everything. The dialog stays
            // open, and the pay callback gets the message in billing.desc with code 14 and
            // ResultCode.ERROR. Unlike SendCodeTask, there is no spinner to reset.
            e.printStackTrace();
            this.billing.desc = e.getMessage();
            this.resultListener.onExecuted(14, ResultCode.ERROR, 0, this.billing);
        }
    }
}

/*
 * Validates the dialog's phone and code fields when confirm is pressed, and if they pass, starts a
 * VerifyCodeTask on a new thread to check the code with the server. Checks run in order: phone
 * present, phone valid for Client.telcoName, then code present. The first failing check shows its
 * toast, and nothing is sent.
 */
package com.lanrevan.verification;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lanrevan.data.Billing;
import com.lanrevan.data.MessageTable;
import com.lanrevan.interfaceClass.PayCallback;
import com.lanrevan.pay.Client;

class VerifyClickListener implements View.OnClickListener {
    private final EditText phoneField;
    private final Activity activity;
    private final EditText codeField;
    private final Billing billing;
    private final PayCallback resultListener;
    private final AlertDialog dialog;
    private final VerificationApi.VerificationCallback verifyCallback;
    final VerificationDialogTask owner;

     VerifyClickListener(
            VerificationDialogTask owner,
            EditText phoneField,
            Activity activity,
            EditText codeField,
            Billing billing,
            PayCallback payResultListener,
            AlertDialog opt_dialog,
            VerificationApi.VerificationCallback verifyCallback
    ) {
        this.owner = owner;
        this.phoneField = phoneField;
        this.activity = activity;
        this.codeField = codeField;
        this.billing = billing;
        this.resultListener = payResultListener;
        this.dialog = opt_dialog;
        this.verifyCallback = verifyCallback;
    }

    /**
     * Both fields are trimmed before checking, so a phone field holding only spaces counts as
     * empty. The code is only checked for presence; its length and format are left to the server.
     */
    public void onClick(View arg0) {
        if (TextUtils.isEmpty(this.phoneField.getText().toString().trim())) {
            PhoneUtil.showToast(this.activity, MessageTable.getMessage((byte) 3));
        } else if (PhoneUtil.isValidPhone(this.phoneField.getText().toString().trim(), Client.telcoName)) {
            if (TextUtils.isEmpty(this.codeField.getText().toString().trim())) {
                PhoneUtil.showToast(this.activity, MessageTable.getMessage((byte) 58));
                return;
            }
            // The task re-reads both fields when it runs rather than using the values checked
            // here. It runs off the UI thread because verifyCode makes a network post.
            new Thread(new VerifyCodeTask(VerifyClickListener.this, this.activity, this.phoneField, this.codeField, this.billing, this.resultListener, this.dialog, this.verifyCallback)).start();
        } else {
            PhoneUtil.showToast(this.activity, MessageTable.getMessage((byte) 57, new Object[]{Client.telcoName}));
        }
    }
}

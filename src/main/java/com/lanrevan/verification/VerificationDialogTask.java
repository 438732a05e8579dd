/*
 * Builds the verification dialog on the UI thread and wires its buttons. It shows an AlertDialog,
 * replaces its content with a landscape or portrait layout looked up by resource name, and finds
 * the views. Get-code validates the number and calls VerificationApi.startCodeRequest. Cancel
 * stops the shared countdown and reports CLOSE_ADAPTER, and confirm hands off to
 * VerifyClickListener. Every code request from this dialog shares the same progress bar and
 * get-code button.
 */
package com.lanrevan.verification;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lanrevan.data.Billing;
import com.lanrevan.data.MessageTable;
import com.lanrevan.interfaceClass.PayCallback;
import com.lanrevan.pay.LanreVan;
import com.lanrevan.pay.Client;

class VerificationDialogTask implements Runnable {
    private final Activity activity;
    private final String phone;
    private final Billing billing;
    private final PayCallback resultListener;
    private final VerificationApi.VerificationCallback verifyCallback;

    VerificationDialogTask(
            Activity activity,
            String phone,
            Billing billing,
            PayCallback payCallback,
            VerificationApi.VerificationCallback verifyCallback
    ) {
        this.activity = activity;
        this.phone = phone;
        this.billing = billing;
        this.resultListener = payCallback;
        this.verifyCallback = verifyCallback;
    }

    public void run() {
        // The dialog is shown first so its window exists with the builder's content installed;
        // setContentView then replaces that content with the verification layout.
        AlertDialog opt_dialog = new AlertDialog.Builder(activity).create();
        opt_dialog.show();
        int layoutId;
        // Views are resolved by name through PhoneUtil.getResId, so both layouts need the same
        // view ids or findViewById returns null.
        if (LanreVan.getLandscape()) {
            layoutId = PhoneUtil.getResId(activity, "layout", "bluep_pay_opt_landscape");
        } else {
            layoutId = PhoneUtil.getResId(activity, "layout", "bluep_pay_opt_portrait");
        }
        opt_dialog.getWindow().setContentView(layoutId);
        ImageView logoView = (ImageView) opt_dialog.getWindow().findViewById(PhoneUtil.getResId(activity, "id", "iv_lanrevan_logo"));
        final EditText phoneField = (EditText) opt_dialog.getWindow().findViewById(PhoneUtil.getResId(activity, "id", "et_bluep_phone"));
        final EditText codeField = (EditText) opt_dialog.getWindow().findViewById(PhoneUtil.getResId(activity, "id", "et_lanrevan_opt"));
        Button getCode = (Button) opt_dialog.getWindow().findViewById(PhoneUtil.getResId(activity, "id", "btn_lanrevan_get_opt"));
        Button cancel = (Button) opt_dialog.getWindow().findViewById(PhoneUtil.getResId(activity, "id", "btn_lanrevan_opt_cancel"));
        Button confirm = (Button) opt_dialog.getWindow().findViewById(PhoneUtil.getResId(activity, "id", "btn_lanrevan_opt_confirm"));
        ProgressBar pb = (ProgressBar) opt_dialog.getWindow().findViewById(PhoneUtil.getResId(activity, "id", "pb_send_code"));
        // a preset number is locked and the code is requested right away
        if (phone != null && !TextUtils.isEmpty(phone)) {
            phoneField.setText(phone);
            phoneField.setEnabled(false);
            // The auto-request skips the format checks that the get-code button applies.
            VerificationApi.startCodeRequest(pb, getCode, activity, phoneField, codeField, billing, resultListener);
        }

        getCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Unlike GetCodeClickListener, this handler always applies the telco format check,
                // whatever numberCheckMode is set to.
                if (TextUtils.isEmpty(phoneField.getText().toString().trim())) {
                    PhoneUtil.showToast(activity, MessageTable.getMessage((byte) 3));
                    return;
                }
                if (!PhoneUtil.isValidPhone(phoneField.getText().toString().trim(), Client.telcoName)) {
                    PhoneUtil.showToast(activity, MessageTable.getMessage((byte) 57, new Object[]{Client.telcoName}));
                    return;
                }
                VerificationApi.startCodeRequest(pb, getCode, activity, phoneField, codeField, billing, resultListener);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The countdown exists only after a successful send, hence the null check. The
                // listener then gets CLOSE_ADAPTER with an empty number instead of a verified one.
                pb.setVisibility(View.GONE);
                if (VerificationApi.countDownTimer != null) {
                    VerificationApi.countDownTimer.cancel();
                }
                opt_dialog.dismiss();
                verifyCallback.onVerifyResult(
                        VerificationApi.VerificationCallback.CLOSE_ADAPTER,
                        ""
                );
            }
        });
        // Verification needs a code, so confirm only validates the fields and starts a background
        // check; closing the dialog is left to VerifyCodeTask.
        confirm.setOnClickListener(new VerifyClickListener(this, phoneField, activity, codeField, billing, resultListener, opt_dialog, verifyCallback));
        // so the fields accept keyboard input
        opt_dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Back presses and outside touches no longer close the dialog; here it closes through the
        // cancel button or after a successful verification.
        opt_dialog.setCancelable(false);
    }
}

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

/**
 * Builds and wires the verification dialog. It has to run on the UI thread, which
 * showVerificationDialog arranges.
 */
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
        AlertDialog opt_dialog = new AlertDialog.Builder(VerificationDialogTask.this.activity).create();
        // The dialog is shown before setContentView. AlertDialog sets up its own content on first
        // show and would replace a layout set earlier.
        opt_dialog.show();
        int logoLayout;
        // The layout depends on orientation. Views are found by resource name, so both layouts
        // must define every id looked up below.
        if (LanreVan.getLandscape()) {
            logoLayout = PhoneUtil.getResId(VerificationDialogTask.this.activity, "layout", "bluep_pay_opt_landscape");
        } else {
            logoLayout = PhoneUtil.getResId(VerificationDialogTask.this.activity, "layout", "bluep_pay_opt_portrait");
        }
        opt_dialog.getWindow().setContentView(logoLayout);
        ImageView logoView = (ImageView) opt_dialog.getWindow().findViewById(PhoneUtil.getResId(VerificationDialogTask.this.activity, "id", "iv_lanrevan_logo"));
        final EditText phoneET = (EditText) opt_dialog.getWindow().findViewById(PhoneUtil.getResId(VerificationDialogTask.this.activity, "id", "et_bluep_phone"));
        final EditText vET = (EditText) opt_dialog.getWindow().findViewById(PhoneUtil.getResId(VerificationDialogTask.this.activity, "id", "et_lanrevan_opt"));
        Button getCode = (Button) opt_dialog.getWindow().findViewById(PhoneUtil.getResId(VerificationDialogTask.this.activity, "id", "btn_lanrevan_get_opt"));
        Button cancel = (Button) opt_dialog.getWindow().findViewById(PhoneUtil.getResId(VerificationDialogTask.this.activity, "id", "btn_lanrevan_opt_cancel"));
        Button confirm = (Button) opt_dialog.getWindow().findViewById(PhoneUtil.getResId(VerificationDialogTask.this.activity, "id", "btn_lanrevan_opt_confirm"));
        ProgressBar pb = (ProgressBar) opt_dialog.getWindow().findViewById(PhoneUtil.getResId(VerificationDialogTask.this.activity, "id", "pb_send_code"));
        // a preset number is locked and the code is requested right away
        if (VerificationDialogTask.this.phone != null && !TextUtils.isEmpty(VerificationDialogTask.this.phone)) {
            phoneET.setText(VerificationDialogTask.this.phone);
            phoneET.setEnabled(false);
            VerificationApi.startCodeRequest(pb, getCode, VerificationDialogTask.this.activity, phoneET, vET, VerificationDialogTask.this.billing, VerificationDialogTask.this.resultListener);
        }

        getCode.setOnClickListener(new View.OnClickListener() {
            private final EditText phoneField = phoneET;
            private final Activity activity = VerificationDialogTask.this.activity;
            private final ProgressBar progressBar = pb;
            private final Button sendButton = getCode;
            private final EditText codeField = vET;
            private final Billing billing = VerificationDialogTask.this.billing;
            private final PayCallback resultListener = VerificationDialogTask.this.resultListener;

            public void onClick(View arg0) {
                // Unlike GetCodeClickListener, the telco check here applies whatever
                // numberCheckMode is.
                if (TextUtils.isEmpty(this.phoneField.getText().toString().trim())) {
                    PhoneUtil.showToast(this.activity, MessageTable.getMessage((byte) 3));
                    return;
                }
                if (!PhoneUtil.isValidPhone(this.phoneField.getText().toString().trim(), Client.telcoName)) {
                    PhoneUtil.showToast(this.activity, MessageTable.getMessage((byte) 57, new Object[]{Client.telcoName}));
                    return;
                }
                VerificationApi.startCodeRequest(this.progressBar, this.sendButton, this.activity, this.phoneField, this.codeField, this.billing, this.resultListener);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            private final ProgressBar progressBar = pb;
            private final AlertDialog alertDialog = opt_dialog;
            private final VerificationApi.VerificationCallback verifyCallback = VerificationDialogTask.this.verifyCallback;

            public void onClick(View arg0) {
                this.progressBar.setVisibility(View.GONE);
                // The timer is static and stays null until a code has been sent.
                if (VerificationApi.countDownTimer != null) {
                    VerificationApi.countDownTimer.cancel();
                }
                this.alertDialog.dismiss();
                // Reports the close with an empty number, since no number was verified.
                this.verifyCallback.onVerifyResult(
                        VerificationApi.VerificationCallback.CLOSE_ADAPTER,
                        ""
                );
            }
        });
        confirm.setOnClickListener(new VerifyClickListener(this, phoneET, VerificationDialogTask.this.activity, vET, VerificationDialogTask.this.billing, VerificationDialogTask.this.resultListener, opt_dialog, VerificationDialogTask.this.verifyCallback));
        // so the fields accept keyboard input
        opt_dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Back presses and outside taps cannot close the dialog. Only cancel or a successful
        // verification dismiss it.
        opt_dialog.setCancelable(false);
    }
}

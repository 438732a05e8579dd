/*
 * Receives the outcome of a code-send request and updates the dialog's views on the UI thread.
 * Only onSendResult acts; verify results are ignored here.
 */
package com.lanrevan.verification;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.lanrevan.sdk.log.LogUtil;

class SendCodeCallback implements VerificationApi.VerificationCallback {
    final SendCodeTask owner;
    private final Activity activity;
    private final ProgressBar progressBar;
    private final Button sendButton;
    private final EditText codeField;

    SendCodeCallback(SendCodeTask sendCodeTask, Activity activity, ProgressBar progressBar, Button sendButton, EditText codeField) {
        this.owner = sendCodeTask;
        this.activity = activity;
        this.progressBar = progressBar;
        this.sendButton = sendButton;
        this.codeField = codeField;
    }

    public void onVerifyResult(int status, String num) {
    }

    public void onSendResult(final int status) {
        // The status arrives on the worker thread that SendCodeTask runs on, so every view change
        // is posted through runOnUiThread.
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.GONE);
                if (status == VerificationApi.VerificationCallback.SEND_SUCCESS) {
                    LogUtil.debug("---------Verification.SEND_SUCCESS");
                    // The timer is stored in the shared static so the dialog's cancel button can
                    // stop it. 120000 ms with 1000 ms ticks gives a 120-second countdown.
                    VerificationApi.countDownTimer = new CodeCountDownTimer(120000, 1000, activity, sendButton);
                    sendButton.setClickable(false);
                    VerificationApi.countDownTimer.start();
                    codeField.requestFocus();
                    return;
                }
                // On failure, this restores the label that startCodeRequest blanked so the user
                // can retry.
                sendButton.setText("Send");
            }
        });
    }
}

/*
 * Validates the phone number typed into a dialog field and, if it passes, hands the raw text to an
 * MsisdnCallback with result 1 on a new thread, then dismisses the dialog.
 */
package com.lanrevan.verification;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lanrevan.data.MessageTable;
import com.lanrevan.interfaceClass.MsisdnCallback;
import com.lanrevan.pay.Client;

class GetCodeClickListener implements View.OnClickListener{
    private final EditText phoneField;
    private final Context context;
    private final MsisdnCallback listener;
    private final AlertDialog dialog;
    final PhoneNumberDialogTask owner;

    GetCodeClickListener(
            PhoneNumberDialogTask dialogTask,
            EditText phone,
            Context con,
            MsisdnCallback callback,
            AlertDialog dialog
    ) {
        this.owner = dialogTask;
        this.phoneField = phone;
        this.context = con;
        this.listener = callback;
        this.dialog =dialog;
    }

    @Override
    public void onClick(View v) {
        final String str = this.phoneField.getText().toString();
        // Normalization is used only as a test, so input that normalizes to nothing is rejected
        // like an empty field; the untrimmed, unnormalized text is what gets passed on.
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(PhoneUtil.normalizePhone(str))) {
            PhoneUtil.showToast(this.context, MessageTable.getMessage((byte) 56, new Object[0]));
            return;
        }
        // The carrier format check applies only when numberCheckMode is 0; in any other mode, any
        // number that survives normalization is accepted.
        if (Client.m_DcbInfo.numberCheckMode == 0 && !PhoneUtil.isValidPhone(str, Client.telcoName)) {
            PhoneUtil.showToast(this.context, MessageTable.getMessage((byte) 57, new Object[]{Client.telcoName}));
            return;
        }
        // The callback and dismiss run on a new thread, so the click handler returns at once.
        new Thread(new Runnable() {
            public void run() {
                listener.onResult(1, str);
                dialog.dismiss();
            }
        }).start();
    }
}

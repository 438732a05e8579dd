/*
 * Builds the phone-number dialog on the UI thread and connects its OK button to
 * GetCodeClickListener, which gets this task, the text field, the activity, the callback and the
 * dialog. The layout and view ids are looked up by name at run time, so they must exist in the
 * host app's resources.
 */
package com.lanrevan.verification;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.lanrevan.interfaceClass.MsisdnCallback;

/**
 * Builds the phone-number dialog. It has to run on the UI thread, which
 * PhoneUtil.showPhoneNumberDialog arranges.
 */
class PhoneNumberDialogTask implements Runnable {
    private final Activity activity;
    private final MsisdnCallback callback;

    PhoneNumberDialogTask(Activity activity, MsisdnCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void run() {
        // The dialog is not shown until after create, so its window exists and the custom layout
        // can then replace its content.
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        // Shown first, as AlertDialog sets up its own content on first show.
        dialog.show();
        // getIdentifier returns 0 for a missing name, so the layout named "bluep_pay_phone" has to
        // be packaged with the app.
        dialog.getWindow().setContentView(PhoneUtil.getResId(activity, "layout", "bluep_pay_phone"));
        EditText phone = (EditText) dialog.getWindow().findViewById(PhoneUtil.getResId(activity, "id", "et_bluep_phone"));
        Button ok = (Button) dialog.getWindow().findViewById(PhoneUtil.getResId(activity, "id", "btn_bluep_phone_ok"));
        // From here on the listener, not this task, decides when the dialog closes and when the
        // callback runs.
        ok.setOnClickListener(new GetCodeClickListener(this, phone, activity, callback, dialog));
        // AlertDialog sets these flags when its content has no focusable view at creation;
        // clearing them lets the EditText get keyboard input.
        dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }
}

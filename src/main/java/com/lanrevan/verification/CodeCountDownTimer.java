/*
 * Counts the send button down once a second and puts it back to "Send" when the time runs out. It
 * sets the button clickable again in onFinish, so whoever starts the timer is expected to have
 * made it unclickable.
 */
package com.lanrevan.verification;

import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.Button;

/**
 * Shows the seconds left on the send button, then makes it usable again.
 */
class CodeCountDownTimer extends CountDownTimer {
    private final Button button;

    CodeCountDownTimer(long millisInFuture, long countDownInterval, Activity activity, Button button) {
        super(millisInFuture, countDownInterval);
        this.button = button;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division: 59,500 ms left shows "59s".
        button.setText((millisUntilFinished / 1000) + "s");
    }

    @Override
    public void onFinish() {
        // Runs on the thread that started the timer, so it may touch the button when the timer was
        // started on the UI thread.
        button.setText("Send");
        button.setClickable(true);
    }
}

/*
 * Drives the card dialog that BlueManager shows when a card payment arrives with an empty card.
 * The helpers open the dialog through mExecuteCallback and look up its views. One helper checks
 * that confirming with empty fields shows a tip with the pay type's own icon. Another confirms a
 * filled dialog, then reads back what the local PayServer was asked to charge. The tests cover a
 * type with only a card field, the multi-field unipin form, a type that needs card and serial,
 * closing by the cancel button or the home key, and the offline guide shown for bankcharge.
 */
package com.lanrevan.core.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrevan.PayServerRule;
import com.lanrevan.R;
import com.lanrevan.data.Billing;
import com.lanrevan.data.MessageTable;
import com.lanrevan.data.PayRequest;
import com.lanrevan.data.ResultCode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CardDialogTest {
    /**
     * JUnit makes a new test instance for each method, so every test gets its own server, activity
     * and results list.
     */
    @Rule
    public PayServerRule pay = new PayServerRule();

    private Dialog dialog;

    /** A card payment without a card number, as a caller starts it: the dialog asks for it. */
    private void open(String cpPayType) {
        Billing request = new Billing(new PayRequest(pay.activity, "T-" + cpPayType, "gem", 100, cpPayType, 0, false, ""));
        // The empty card is what brings up the dialog; PayFlowTest passes the same from value with
        // a card, and the charge goes straight to the server.
        BlueManager.mExecuteCallback.onExecuted(0, 3, 0, request);
        // The dialog is shown through the main looper, so the looper must be idled before
        // getLatestDialog can find it.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
    }

    private <T extends View> T view(int id) {
        // Unchecked cast: T is inferred from the caller, so a view of the wrong type only fails
        // where it is used.
        return (T) dialog.findViewById(id);
    }

    private void confirmEmptyShowsTheTip(int tipIcon) {
        ((Button) view(R.id.paybyYes)).performClick();
        TextView tip = view(R.id.payTip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        // The message is the same for every pay type; only the icon changes.
        assertEquals(MessageTable.getMessage((byte) 8), tip.getText().toString());
        assertEquals(tipIcon, shadowOf(((ImageView) view(R.id.tipIv)).getDrawable()).getCreatedFromResId());
        // The dialog stays open so the field can still be filled in.
        assertTrue(dialog.isShowing());
    }

    /** Confirms the filled dialog and answers what the server was asked to charge. */
    private Map<String, String> confirmAndAwaitCharge() {
        ((Button) view(R.id.paybyYes)).performClick();
        // Confirming closes the dialog at once, before the server has answered.
        assertFalse(dialog.isShowing());
        // setPaid is left false, so the server answers unpaid, which reaches the caller as
        // RESULT_WITH_DESC.
        assertEquals(ResultCode.RESULT_WITH_DESC, pay.awaitResult().getCode());
        Map<String, String> charge = pay.server.charges().get(0);
        // Each pay type in these tests is charged with paytype 5, whatever the caller's cpPayType.
        assertEquals("5", charge.get("paytype"));
        return charge;
    }

    @Test
    public void aCardOnlyTypeAsksForTheCardNumber() {
        // Registered at 300 while the dialog request says 100, so the price check below shows that
        // the registered request wins.
        BlueManager.registerPayment("T-12call", new PayRequest(pay.activity, "T-12call", "gem", 300, "12call", 0, false, ""));
        open("12call");
        assertEquals(View.GONE, view(R.id.Bluep_paySerialNoEdit).getVisibility());
        assertEquals(View.GONE, view(R.id.rl_CardNo_for_unipin).getVisibility());
        confirmEmptyShowsTheTip(R.drawable.bluep_icon_one_calltip);

        ((EditText) view(R.id.payEdit)).setText("1234567890");
        Map<String, String> charge = confirmAndAwaitCharge();
        assertEquals("1234567890", charge.get("card"));
        // A type without a serial field still sends serialNo, as an empty string.
        assertEquals("", charge.get("serialNo"));
        // The registered request is found by its transaction id, gives its price and is removed.
        assertEquals("300", pay.results.get(0).getPrice());
        assertFalse(BlueManager.pendingPayments.containsKey("T-12call"));
    }

    @Test
    public void unipinJoinsItsSerialFieldsAndMovesFocusAlong() {
        open("unipin");
        assertEquals(View.GONE, view(R.id.payEdit).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rl_serialNo_for_unipin).getVisibility());
        confirmEmptyShowsTheTip(R.drawable.bluep_logo_unipin);

        int[] fields = {R.id.et_Seral_first, R.id.et_Seral_second, R.id.et_Seral_third, R.id.et_Seral_fourth,
                R.id.et_unipin_first_input, R.id.et_unipin_last_input};
        String[] texts = {"1111", "2222", "3333", "44444444", "A", "123456789012345"};
        // Focus starts in the first field. Each field filled to its length passes focus to the
        // next, which the loop checks before each setText; the lengths are 4, 4, 4, 8, 1 and 15.
        view(fields[0]).requestFocus();
        for (int i = 0; i < fields.length; i++) {
            assertTrue(view(fields[i]).isFocused());
            ((EditText) view(fields[i])).setText(texts[i]);
        }
        // Even the last field gives up focus once it is full.
        assertFalse(view(R.id.et_unipin_last_input).isFocused());

        Map<String, String> charge = confirmAndAwaitCharge();
        // The four serial fields are joined in order into the card value, so 4+4+4+8 digits make a
        // 20-character card.
        assertEquals("111122223333" + "44444444", charge.get("card"));
        // The serial ends with the fifteen digits of the last field.
        assertEquals("IDMBAS123456789012345", charge.get("serialNo"));
    }

    @Test
    public void aCardAndSerialTypeNeedsTheSerial() {
        open("mol");
        ((EditText) view(R.id.payEdit)).setText("1234567890");
        // The card alone is not enough for this type; confirm still shows the tip until the serial
        // is filled in.
        confirmEmptyShowsTheTip(R.drawable.bluep_icon_true_tip);

        ((EditText) view(R.id.Bluep_paySerialNoEdit)).setText("S42");
        Map<String, String> charge = confirmAndAwaitCharge();
        assertEquals("1234567890", charge.get("card"));
        assertEquals("S42", charge.get("serialNo"));
    }

    @Test
    public void cancelAndTheHomeKeyCloseTheDialogWithUserCancel() {
        open("12call");
        ((Button) view(R.id.paybyNo)).performClick();
        assertEquals(ResultCode.USER_CANCEL, pay.awaitResult().getCode());
        assertFalse(dialog.isShowing());

        open("12call");
        // A close-system-dialogs broadcast with reason homekey acts like cancel, and idling the
        // looper delivers it.
        pay.activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The dialog unregisters its receiver when it closes, so the application has none left.
        assertTrue(shadowOf(pay.activity.getApplication()).getRegisteredReceivers().isEmpty());
        assertEquals(2, pay.results.size());
        assertEquals(ResultCode.USER_CANCEL, pay.results.get(1).getCode());
        // Both ways of closing also clear BlueManager's paying state.
        assertFalse(BlueManager.isPaying());
    }

    @Test
    public void theOfflineGuideOpensItsLink() {
        Billing request = new Billing(new PayRequest(pay.activity, "T-guide", "gem", 100, "bankcharge", 0, true, ""));
        BlueManager.mExecuteCallback.onExecuted(0, 0, 0, request);
        // The OFFLINE result arrives first, so the guide dialog is fetched only after waiting for
        // it.
        assertEquals(ResultCode.OFFLINE, pay.awaitResult().getCode());
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(MessageTable.getMessage((byte) 61), ((TextView) view(R.id.tv_offline_paymentcode)).getText().toString());

        Button go = view(R.id.btn_offline_goto_tips);
        assertEquals(MessageTable.getMessage((byte) 62), go.getText().toString());
        // The guide button opens the link from the bankcharge result in a VIEW intent and closes
        // the dialog.
        go.performClick();
        Intent opened = shadowOf(pay.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.offline-guide.example/bank/", opened.getDataString());
        assertFalse(dialog.isShowing());
    }
}

/*
 * Exercises the phone verification dialog and the phone number dialog against the local PayServer.
 * setUp fixes the telco name and numberCheckMode before each test. open shows the verification
 * dialog with an optional preset number and the test's callback, which records each verify result
 * as status:number. The tests check the send and confirm buttons, toasts taken from MessageTable,
 * the resend countdown, a preset number, cancelling, a failed send reported to the pay callback,
 * server errors, and the number dialog's telco check.
 */
package com.lanrevan.verification;

import static com.lanrevan.PayServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanrevan.PayServerRule;
import com.lanrevan.R;
import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.data.Billing;
import com.lanrevan.data.MessageTable;
import com.lanrevan.data.ResultCode;
import com.lanrevan.pay.Client;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VerificationTest {
    @Rule
    public PayServerRule pay = new PayServerRule();

    /**
     * Dialog callbacks add events here while the test thread polls the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final VerificationApi.VerificationCallback verifyCallback = new VerificationApi.VerificationCallback() {
        public void onVerifyResult(int status, String num) {
            events.add(status + ":" + num);
        }

        public void onSendResult(int status) {
        }
    };
    private Billing billing;
    private Dialog dialog;

    @Before
    public void setUp() {
        // These Client fields are static, so each test sets them before use instead of relying on
        // what an earlier test left.
        Client.telcoName = "Telkomsel";
        Client.m_DcbInfo.numberCheckMode = 0;
        billing = new Billing(pay.activity, "T-verify", 100, "12call");
    }

    private void open(String presetNumber) {
        VerificationApi.showVerificationDialog(pay.activity, billing, BlueManager.mExecuteCallback, presetNumber, verifyCallback);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
    }

    private <T extends View> T view(int id) {
        return (T) dialog.findViewById(id);
    }

    private void awaitToast(int message) {
        // Polls until the latest toast equals the given message, since some toasts only appear
        // after a worker thread's request returns.
        await(() -> MessageTable.getMessage((byte) message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aSentCodeVerifiesTheNumberAndAWrongOneIsRefused() {
        open(null);
        EditText phone = view(R.id.et_bluep_phone);
        EditText code = view(R.id.et_lanrevan_opt);
        Button send = view(R.id.btn_lanrevan_get_opt);
        Button confirm = view(R.id.btn_lanrevan_opt_confirm);

        send.performClick();
        // Sending with an empty number only shows message 3 and sends nothing.
        awaitToast(3);
        phone.setText("0855-1234-5678");
        send.performClick();
        // The 0855 number is refused before any request, while the 0812 number below is accepted.
        assertEquals("This is not a Telkomsel number", ShadowToast.getTextOfLatestToast());

        phone.setText("0812-3456-7890");
        send.performClick();
        awaitToast(17);
        // After a send the button stays unclickable while the resend countdown runs.
        assertFalse(send.isClickable());
        confirm.performClick();
        // Confirming before any code is typed gives message 58.
        awaitToast(58);

        // The server keys codes by msisdn, which is the typed number with the dashes dropped and
        // the leading 0 replaced by 62.
        String sent = pay.server.codeFor("62" + "81234567890");
        // Chooses a code that always differs from the one sent.
        code.setText(sent.equals("000000") ? "111111" : "000000");
        confirm.performClick();
        awaitToast(59);
        // A wrong code gives message 59 and leaves the dialog open.
        assertTrue(dialog.isShowing());

        code.setText(sent);
        confirm.performClick();
        await(() -> !events.isEmpty());
        awaitToast(60);
        // The verify callback gets status 1 and the number as typed, dashes kept.
        assertEquals("1:0812-3456-7890", events.get(0));
        assertFalse(dialog.isShowing());

        // 121 seconds of looper time let the countdown run out, after which the button is
        // clickable again and labelled Send.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(send.isClickable());
        assertEquals("Send", send.getText().toString());
    }

    @Test
    public void aPresetNumberIsLockedAndSentAndCancelClosesTheDialog() {
        open("081234567890");
        EditText phone = view(R.id.et_bluep_phone);
        Button send = view(R.id.btn_lanrevan_get_opt);
        // A preset number cannot be edited and is sent as soon as the dialog opens.
        assertFalse(phone.isEnabled());
        awaitToast(17);
        assertFalse(send.isClickable());

        ((Button) view(R.id.btn_lanrevan_opt_cancel)).performClick();
        assertFalse(dialog.isShowing());
        // Cancel reports status 0 with an empty number.
        assertEquals("0:", events.get(0));
        // The stopped timer never gives the button back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertFalse(send.isClickable());
    }

    @Test
    public void aFailedRequestReachesThePayCallback() {
        List<String> steps = new CopyOnWriteArrayList<>();
        // No server answers at this apiUrl, so the send request fails.
        BlueManager.apiUrl = "http://localhost:1";
        VerificationApi.showVerificationDialog(pay.activity, billing,
                (code, action, from, request) -> steps.add(code + ":" + action + ":" + ((Billing) request).desc),
                "081234567890", verifyCallback);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        await(() -> !steps.isEmpty());
        // The failure arrives as code 14 with action ERROR, and the Billing's desc is set to the
        // error text.
        assertEquals("14:" + ResultCode.ERROR + ":Obtain verifycation code error", steps.get(0));
        await(() -> "Send".equals(((Button) view(R.id.btn_lanrevan_get_opt)).getText().toString()));
    }

    @Test
    public void aServerErrorIsShownForTheSendAndTheCheck() {
        // The server refuses envelopes from an unknown product id, and the dialog shows that
        // refusal as message 14.
        Client.setProductId("unknown-product");
        open("081234567890");
        awaitToast(14);
        await(() -> "Send".equals(((Button) view(R.id.btn_lanrevan_get_opt)).getText().toString()));
        // The progress bar is hidden again once the send has failed.
        assertEquals(View.GONE, view(R.id.pb_send_code).getVisibility());

        ((EditText) view(R.id.et_lanrevan_opt)).setText("123456");
        ((Button) view(R.id.btn_lanrevan_opt_confirm)).performClick();
        awaitToast(59);
        assertTrue(dialog.isShowing());
        // A refused check never calls the verify callback.
        assertTrue(events.isEmpty());
    }

    @Test
    public void thePhoneNumberDialogHandsOnANumberOfTheTelco() {
        List<String> numbers = new CopyOnWriteArrayList<>();
        PhoneUtil.showPhoneNumberDialog(pay.activity, (status, number) -> numbers.add(status + ":" + number));
        dialog = ShadowDialog.getLatestDialog();
        EditText phone = view(R.id.et_bluep_phone);
        Button ok = view(R.id.btn_bluep_phone_ok);

        // Both an empty field and text that is not a number give message 56.
        ok.performClick();
        awaitToast(56);
        // Resetting the toasts means the second wait can only pass on a new toast, not the earlier
        // one.
        ShadowToast.reset();
        phone.setText("call me");
        ok.performClick();
        awaitToast(56);
        phone.setText("+62 855 1234 5678");
        ok.performClick();
        // With numberCheckMode 0, a +62 855 number is refused with the telco's message.
        assertEquals("This is not a Telkomsel number", ShadowToast.getTextOfLatestToast());

        Client.m_DcbInfo.numberCheckMode = 1;
        // With numberCheckMode 1 the same number is accepted and passed on as typed, with status
        // 1.
        ok.performClick();
        await(() -> !numbers.isEmpty());
        Client.m_DcbInfo.numberCheckMode = 0;
        assertEquals("1:+62 855 1234 5678", numbers.get(0));
        await(() -> !dialog.isShowing());
    }
}

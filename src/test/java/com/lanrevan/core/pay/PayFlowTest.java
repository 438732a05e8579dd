/*
 * Runs whole payments as a caller would. A request goes into BlueManager.mExecuteCallback with a
 * from value, the SDK talks to the local PayServer on worker threads, and the test waits for the
 * BlueMessage that reaches the pay callback. The cases cover a direct card charge, a channel
 * charge where the registered price wins, SMS, bankcharge's offline code, and a request with no
 * pay type. They also cover the wallet app path with its version check and a bad order, and how
 * callback codes 3 and 14 are reported.
 */
package com.lanrevan.core.pay;

import static com.lanrevan.PayServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.SmsManager;

import com.lanrevan.PayServerRule;
import com.lanrevan.data.Billing;
import com.lanrevan.data.MessageTable;
import com.lanrevan.data.PayRequest;
import com.lanrevan.data.ResultCode;
import com.lanrevan.pay.BlueMessage;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PayFlowTest {
    @Rule
    public PayServerRule pay = new PayServerRule();

    /** ExecuteCallback takes the caller's request as a Billing. */
    private Billing request(String tid, int price, String cpPayType, String card) {
        // A non-empty card lets card types charge straight away, without the card dialog.
        return new Billing(new PayRequest(pay.activity, tid, "gem", price, cpPayType, 0, true, card));
    }

    /** Pays as a caller does and waits for what reaches its IPayCallback. */
    private BlueMessage payAndAwait(int from, PayRequest request) {
        // Cleared because awaitResult returns the first entry, so it must belong to this payment.
        pay.results.clear();
        BlueManager.mExecuteCallback.onExecuted(0, from, 0, request);
        return pay.awaitResult();
    }

    private void installWallet(int versionCode) {
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = "asia.lanrevan.client";
        wallet.versionCode = versionCode;
        // Records the wallet package under the given versionCode, so the SDK's package lookup
        // finds that version.
        shadowOf(pay.activity.getPackageManager()).installPackage(wallet);
    }

    @Test
    public void cardAndOtherChannelsReportWhatTheServerAnswered() {
        BlueMessage unpaid = payAndAwait(3, request("T-card", 100, "12call", "1234567890"));
        assertEquals(ResultCode.RESULT_WITH_DESC, unpaid.getCode());
        assertEquals("T-card", unpaid.getTransactionId());
        assertEquals("gem", unpaid.getPropsName());
        assertEquals("100", unpaid.getPrice());
        // The server's desc passes through unchanged when the charge is unpaid.
        assertEquals("unpaid", unpaid.getDesc());

        pay.server.setPaid(true);
        BlueManager.registerPayment("T-channel", request("T-channel", 300, "channel", ""));
        // The request registered at 300 is the one reported, not the 100 passed in here.
        BlueMessage paid = payAndAwait(5, request("T-channel", 100, "channel", ""));
        assertEquals(ResultCode.SUCCESS, paid.getCode());
        assertEquals("300", paid.getPrice());
        // On SUCCESS the desc is ResultCode's own text, not the server's "paid".
        assertEquals(ResultCode.describe(ResultCode.SUCCESS), paid.getDesc());
    }

    @Test
    public void anSmsPaymentSendsTheCheckNumberToThePort() {
        BlueMessage sent = payAndAwait(0, request("T-sms", 100, "sms", ""));
        // The SMS goes through the platform SmsManager to the port the server named, and carries
        // the eight-digit check number.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("99887", sms.getDestinationAddress());
        assertTrue(sms.getText().matches("\\d{8}"));
        assertEquals(ResultCode.SUCCESS, sent.getCode());
    }

    @Test
    public void bankchargeGivesAnOfflinePaymentCode() {
        BlueMessage offline = payAndAwait(0, request("T-bank", 100, "bankcharge", ""));
        assertEquals(ResultCode.OFFLINE, offline.getCode());
        assertTrue(offline.getOfflinePaymentCode().matches("\\d{12}"));
        // The desc joins message 61 and the guide link with a single space.
        assertEquals(MessageTable.getMessage((byte) 61) + " http://www.offline-guide.example/bank/", offline.getDesc());
    }

    @Test
    public void aRequestThatCannotBePreparedIsReported() {
        // With a null cpPayType no charge can be prepared, so PREPARE_ERROR comes back with the
        // transaction id and the paying state is cleared.
        BlueMessage failed = payAndAwait(0, request("T-nopaytype", 100, null, ""));
        assertEquals(ResultCode.PREPARE_ERROR, failed.getCode());
        assertEquals("T-nopaytype", failed.getTransactionId());
        assertFalse(BlueManager.isPaying());
    }

    @Test
    public void anInstalledWalletIsStartedAndTheOrderOutcomeReported() throws Exception {
        // Version 3018 passes the SDK's version check, where 3017 in the next test does not.
        installWallet(3018);
        pay.server.setPaid(true);
        BlueMessage outcome = payAndAwait(8, request("T-wallet", 100, "wallet", ""));
        // With setPaid(true), the order lookup after the wallet starts answers paid, so the
        // outcome is SUCCESS.
        assertEquals(ResultCode.SUCCESS, outcome.getCode());
        assertEquals("T-wallet", outcome.getTransactionId());

        Intent started = shadowOf(pay.activity).getNextStartedActivity();
        assertEquals("lanrevanwallet://pay", started.getDataString());
        JSONObject payload = new JSONObject(started.getStringExtra("asia.lanrevan.PAY.DATA_KEY"));
        // The server sends mid Base64-encoded and it is asserted here as plain text, so the SDK
        // decodes it before building the payload.
        assertEquals("test-product", payload.getString("mid"));
        // The transaction id travels under the key encrypt.
        assertEquals("T-wallet", payload.getString("encrypt"));
        assertEquals(100037003, payload.getInt("version"));
    }

    @Test
    public void anOldWalletOpensTheStoreAndABadOrderIsReported() throws Exception {
        Billing billing = request("T-bad", 100, "wallet", "");
        installWallet(3017);
        // sendToWallet is called directly with a parsed order, so no charge is made.
        BlueManager.sendToWallet(billing, JsonParser.parse("{\"msg\":\"x\"}"));
        // A wallet below the accepted version opens the wallet's store page and reports nothing to
        // the caller.
        assertEquals("market://details?id=asia.lanrevan.client",
                shadowOf(pay.activity).getNextStartedActivity().getDataString());
        assertTrue(pay.results.isEmpty());

        installWallet(3018);
        // A msg that cannot be opened as an order gives WALLET_ERROR to the caller and sends an
        // error report to the stat address.
        BlueManager.sendToWallet(billing, JsonParser.parse("{\"msg\":\"not an order\"}"));
        assertEquals(ResultCode.WALLET_ERROR, pay.awaitResult().getCode());
        // The report is posted separately from the result, so the test waits for it on its own.
        await(() -> !pay.server.reports().isEmpty());
        Map<String, String> report = pay.server.reports().get(0);
        assertEquals("T-bad", report.get("tid"));
        // The report text starts with ER, the error code and a bar.
        assertTrue(report.get("msg").startsWith("ER" + ResultCode.WALLET_ERROR + "|"));
    }

    @Test
    public void codeThreeActsOncePerPaymentAndCodeFourteenAlways() throws Exception {
        Billing billing = new Billing(pay.activity, "T-once", 100, "none");
        BlueManager.mExecuteCallback.onExecuted(0, 4, 0, billing);
        // The sleep gives any worker started by action 4 time to finish before the checks.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BlueManager.BillingList.isEmpty());
        assertTrue(pay.results.isEmpty());

        BlueManager.mExecuteCallback.onExecuted(3, ResultCode.SUCCESS, 0, billing);
        // The second code-3 call for the same Billing is dropped, while code 14 still reports, so
        // exactly two results arrive, in order.
        BlueManager.mExecuteCallback.onExecuted(3, ResultCode.SUCCESS, 0, billing);
        BlueManager.mExecuteCallback.onExecuted(14, ResultCode.USER_CANCEL, 0, billing);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pay.results.size());
        assertEquals(ResultCode.SUCCESS, pay.results.get(0).getCode());
        assertEquals(ResultCode.USER_CANCEL, pay.results.get(1).getCode());
    }
}

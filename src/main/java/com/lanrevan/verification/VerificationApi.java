/*
 * Static entry points for phone verification: sending the request-code and check-code calls,
 * turning each reply into a callback status, and opening the verification dialog. Both calls build
 * an ordered parameter map (msisdn, type "2", country code, product id) and pass it through
 * ParamSerializer.seal. The send call also carries the IMSI and is serialized for
 * RequestBuilder.request, while the check call is posted as a map. The request methods are called
 * from worker threads in SendCodeTask and VerifyCodeTask. countDownTimer is the state shared
 * between a successful send and the dialog's cancel button.
 */
package com.lanrevan.verification;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.lanrevan.sdk.exception.BillingException;
import com.lanrevan.sdk.http.RequestBuilder;
import com.lanrevan.sdk.log.LogUtil;
import com.lanrevan.core.pay.JsonParser;
import com.lanrevan.data.Billing;
import com.lanrevan.data.MessageTable;
import com.lanrevan.data.ResultCode;
import com.lanrevan.data.SessionParams;
import com.lanrevan.interfaceClass.PayCallback;
import com.lanrevan.interfaceClass.ServerResponse;
import com.lanrevan.pay.Client;

import java.util.LinkedHashMap;
import java.util.Map;

public class VerificationApi {

    /**
     * Null until the first successful send; SendCodeCallback replaces it on each success.
     */
    static CodeCountDownTimer countDownTimer = null;

    public static void requestVerificationCode(Activity activity, String phoneNum, VerificationCallback listener) throws BillingException {
        try {
            // LinkedHashMap keeps insertion order for any later iteration of the map.
            Map<String, String> parameters = new LinkedHashMap<>();
            parameters.put("imsi", Client.m_iIMSI);
            parameters.put("msisdn", PhoneUtil.toMsisdn(phoneNum));
            parameters.put("type", "2");
            parameters.put("countryCode", Client.CONTRY_CODE);
            parameters.put("productid", Client.getProductId());
            // seal runs after every field is present and before serialization; reordering these
            // calls would seal an incomplete map.
            ParamSerializer.seal(parameters);
            String formedData = ParamSerializer.serialize(parameters);

            ServerResponse serverResponse = RequestBuilder.request(activity, SessionParams.getUrl(1), formedData, parameters);
            handleSendResponse(activity, serverResponse, listener);
        } catch (Exception e) {
            e.printStackTrace();
            throw new BillingException(ResultCode.ERROR, "Obtain verifycation code error");
        }
    }

    public static void verifyCode(Activity activity, String num, String code, VerificationCallback listener) throws BillingException {
        try {
            Map<String, String> parameters = new LinkedHashMap<>();
            parameters.put("msisdn", PhoneUtil.toMsisdn(num));
            parameters.put("type", "2");
            parameters.put("code", code);
            parameters.put("countryCode", Client.CONTRY_CODE);
            parameters.put("productid", Client.getProductId());
            ParamSerializer.seal(parameters);


            // Unlike the send call, the map is posted directly to URL 2 rather than serialized
            // first.
            ServerResponse serverResponse = RequestBuilder.post(SessionParams.getUrl(2), parameters);
            LogUtil.debug("--verificationCode---response-------" + serverResponse.getBody());
            handleVerifyResponse(activity, serverResponse, num, listener);
        } catch (Exception e) {
            e.printStackTrace();
            throw new BillingException(ResultCode.ERROR, "Verifi  code error");
        }
    }

    /**
     * Success needs both HTTP 200 and a JSON "status" equal to ResultCode.SUCCESS. For example, a
     * 200 reply with any other status still reports SEND_FAILED.
     */
    private static void handleSendResponse(Activity activity, ServerResponse response, VerificationCallback listener) throws BillingException {
        // A non-200 status is a failed send; its body is not read.
        if (response.getStatusCode() == 200 && JsonParser.parse(response.getBody()).getInt("status") == ResultCode.SUCCESS) {
            PhoneUtil.showToast(activity, MessageTable.getMessage((byte) 17));
            listener.onSendResult(VerificationCallback.SEND_SUCCESS);
        } else {
            PhoneUtil.showToast(activity, MessageTable.getMessage((byte) 14));
            listener.onSendResult(VerificationCallback.SEND_FAILED);
        }
    }

    /**
     * Uses the same success test as the send handler, but a failed check shows no toast here;
     * VerifyCodeTask's listener shows one. num is returned as the caller passed it, not in msisdn
     * form.
     */
    private static void handleVerifyResponse(Activity activity, ServerResponse response, String num, VerificationCallback listener) throws BillingException {
        if (response.getStatusCode() == 200 && JsonParser.parse(response.getBody()).getInt("status") == ResultCode.SUCCESS) {
            PhoneUtil.showToast(activity, MessageTable.getMessage((byte) 60));
            listener.onVerifyResult(VerificationCallback.VERIFI_SUCCESS, num);
        } else {
            listener.onVerifyResult(VerificationCallback.VERIFI_FAILED, num);
        }
    }


    public static void showVerificationDialog(Activity activity, Billing billing, PayCallback listener, String num, VerificationCallback verifyListener) {
        // A null activity returns without notifying either listener. Otherwise the dialog is built
        // on the UI thread, so this can be called from any thread.
        if(activity == null) return;
        activity.runOnUiThread(new VerificationDialogTask(activity, num, billing, listener, verifyListener));
    }

    /**
     * verification code callback
     */
    public interface VerificationCallback {
        /**
         * The failure values share -1 and the success values share 1, so a status has meaning only
         * together with the method it arrives in. The dialog's cancel button sends CLOSE_ADAPTER
         * (0).
         */
        public static final int VERIFI_FAILED = -1;
        public static final int VERIFI_SUCCESS = 1;
        public static final int SEND_FAILED = -1;
        public static final int SEND_SUCCESS = 1;
        public static final int CLOSE_ADAPTER = 0;

        void onVerifyResult(int status, String num);

        void onSendResult(int status);
    }

    /**
     * Shows the spinner and blanks the button label on the calling UI thread, then runs the
     * request on a new thread. SendCodeCallback or SendCodeTask later hide the spinner and, on
     * failure, restore the label.
     */
    static void startCodeRequest(ProgressBar pb, Button btn, Activity activity, EditText phoneText, EditText vText, Billing billing, final PayCallback payResultListener) {
        pb.setVisibility(View.VISIBLE);
        btn.setText("");
        new Thread(new SendCodeTask(activity, phoneText, billing, payResultListener, pb, btn, vText)).start();
    }
}

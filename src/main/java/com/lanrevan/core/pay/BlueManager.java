/*
 * Drives a payment from preparation to the caller's result. prepareBilling turns a PayRequest into
 * a Billing with a pay type, queues it on BillingList and fires ExecuteCallback.
 * ExecuteCallback.onExecuted dispatches on a step code: it starts PayLogic, sends an SMS or
 * finishes through onPayResult. Card payments with no card yet go through showCardDialog, which
 * collects the input and re-enters the same dispatcher. The static isPaying flag gates the middle
 * steps, and pendingPayments maps an order's transaction id to the original request so onPayResult
 * can report that request's price. onPayResult builds a BlueMessage and posts it to the registered
 * IPayCallback on the UI thread.
 */
package com.lanrevan.core.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrevan.sdk.exception.BillingException;
import com.lanrevan.sdk.log.LogUtil;
import com.lanrevan.sdk.log.Share;
import com.lanrevan.verification.Checksum;
import com.lanrevan.verification.PhoneUtil;
import com.lanrevan.verification.SecureUtil;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.data.MessageTable;
import com.lanrevan.data.PayRequest;
import com.lanrevan.data.ResultCode;
import com.lanrevan.data.SessionParams;
import com.lanrevan.interfaceClass.PayCallback;
import com.lanrevan.pay.BlueMessage;
import com.lanrevan.pay.LanreVan;
import com.lanrevan.pay.Client;
import com.lanrevan.pay.ClientHelper;
import com.lanrevan.pay.IPayCallback;
import com.lanrevan.session.WalletSession;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class BlueManager {
	private static final String TAG = "LanreVan";
	/**
	 * Set by prepareBilling and by the card dialog's confirm button. Cleared by steps 3 and 2, by
	 * the failure paths and by HomeKeyReceiver. Steps 5, 3 and 2 do nothing while it is false.
	 */
	private static boolean isPaying = false;
	/**
	 * Read inside the UI-thread runnable posted by notifyFinished, so the callback set when that
	 * runnable runs receives the result; when it is null the result is dropped.
	 */
	private static IPayCallback payCallback;
	/**
	 * The one dispatcher that prepareBilling, the card dialog, HomeKeyReceiver and sendToWallet
	 * all feed step codes into; PayLogic and WalletSession are handed this same instance.
	 */
	public static ExecuteCallback mExecuteCallback = new ExecuteCallback(); 

	/**
	 * Replacing the callback also redirects results for payments already in flight, because the
	 * field is read only when the posted runnable runs.
	 */
	public static void setPayCallback(IPayCallback payCallback) {
		BlueManager.payCallback = payCallback;
	}

	public static IPayCallback getPayCallback() {
		return payCallback;
	}
	
	public static boolean isPaying()
	{
		return isPaying;
	}

	/**
	 * A null activity throws a RuntimeException instead of delivering, and that exception
	 * propagates out of onPayResult to its caller. The showUI argument plays no part in delivery.
	 */
	private static void notifyFinished(final Activity activity, final BlueMessage result, boolean showUI) {
		if (activity == null) {
			LogUtil.info("activity null");
			throw new RuntimeException("run on ui error,activity == null");
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (payCallback != null)
					payCallback.onFinished(result);
			}
		});
	}

	public static boolean g_bIsShowSecondDialog = false;

	public static boolean isPayByUI = false;

	/**
	 * apiUrl and statUrl are filled by loadUrls from stored values or defaults, and are set to
	 * null if loading throws.
	 */
	public static String apiUrl = null;

	public static String statUrl = null;

	public static String queryTransUrl = null;


	public static String userCentreUrl = null;


	/**
	 * Time stamp from ClientHelper.generateSystemTime, stored next to the cached URLs; loadUrls
	 * compares it with the current value to decide whether the cache is stale.
	 */
	public static int versionTime = 0;

	public static String spliteFlag = null;

	public static Map apiUrlMap = null;


	/**
	 * Each prepared Billing is appended here before onExecuted(5, ...) is fired. No code in this
	 * class removes entries.
	 */
	public static Vector BillingList = new Vector();

	/**
	 * Keyed by transaction id. registerPayment adds entries, onPayResult removes them by the
	 * billing's order id, and getPrice2 reads them without removing.
	 */
	static HashMap pendingPayments = new HashMap();
		
	public static int[] chargeArray = null;

	public static int succefulNum = 0;

	/** 为true时只需输入卡号，不需要序列号 */
	static boolean cardNoRequired = false;

	/**
	 * These keys live in the "LanreVan" store shared by cacheUrls and loadUrls. Changing any key
	 * string, including the spelling of VERSION_TIME_KEY, makes existing caches unreadable.
	 */
	private static final String STAT_URL_KEY = "LanreVan_statUrl";

	private static final String API_URL_KEY = "LanreVan_apiUrl";

	private static final String VERSION_TIME_KEY = "LanreVan_verionTime";

	/** 缓存URL */
	public static void cacheUrls(final Activity activity, final String statUrlValue,
			final String apiUrlValue) {
		// Caching happens only when the current statUrl field has at least three characters; the
		// check is on the field, not on statUrlValue. The writes run on the UI thread, and
		// versionTime is refreshed so a later loadUrls within the tolerance keeps these URLs.
		if (BlueManager.statUrl != null && BlueManager.statUrl.length() >= 3)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Share.init(activity, "LanreVan");
					Share.setInt("version", 100037003);
					Share.setString(STAT_URL_KEY, statUrlValue);
					Share.setString(API_URL_KEY, apiUrlValue);
					BlueManager.versionTime = ClientHelper.generateSystemTime();
					Share.setInt(VERSION_TIME_KEY, BlueManager.versionTime);
					Share.commit();
				}
			});
	}

	/**
	 * Restores statUrl, apiUrl and versionTime from the store that cacheUrls writes, falling back
	 * to defaults when a key is unset.
	 */
	public static void loadUrls(Activity activity) {

		try {
			
			activity.getSharedPreferences(
					"LanreVan", Context.MODE_PRIVATE);
			Share.init(activity, "LanreVan");
			
			statUrl = Share.getString(STAT_URL_KEY,
					SessionParams.getDefaultStatUrl());
			apiUrl = Share.getString(API_URL_KEY, Config.getCacheIp());
			versionTime = Share.getInt(VERSION_TIME_KEY, 0);
			// Worked example: a stored 1000 against a current 1600 differs by 600, which is more
			// than 500, so both URLs return to their defaults and versionTime to 0. A difference
			// of exactly 500 keeps the cache.
			int currentVersionTime = ClientHelper.generateSystemTime();
			// 缓存时间差大于500，恢复成原始URL
			if (Math.abs(versionTime - currentVersionTime) > 500) {
				versionTime = 0;
				statUrl = SessionParams.getDefaultStatUrl();
				apiUrl = Config.getCacheIp();
			}
		} catch (Exception ex) {
			// Any failure leaves both URLs null rather than at their defaults, so readers of these
			// fields must handle null.
			ex.printStackTrace();
			statUrl = null;
			apiUrl = null;
		}

	}

	/**
	 * Returns the price of the pending request registered under tid, or the given price when none
	 * is registered, and leaves the entry in place. A registered price of 0 is returned as 0 here,
	 * while onPayResult falls back to the billing price in that case.
	 */
	public static int getPrice2(String tid, int price) {
		if (pendingPayments.containsKey(tid)) {
			PayRequest request = (PayRequest) pendingPayments.get(tid);
			return request.getPrice();
		}
		return price;
	}

	/**
	 * Single exit for a payment. It hides progress, builds the BlueMessage, removes the pending
	 * entry, picks a description, reports selected error codes and hands off to notifyFinished.
	 * billing must be non-null and must carry an activity, or notifyFinished throws.
	 */
	public static void onPayResult(final int code, final Billing billing) {
		LogUtil.info("handlerCallback");
		PhoneUtil.hideProgress();
		BlueMessage result = new BlueMessage(code,
				billing.getTransactionId(), billing.getPropsName(),
				String.valueOf(billing.getPrice()), billing.getCPPayType());
		// 回调里加入脱机付款码
		result.setOfflinePaymentCode(billing.getPaymentCode());
		if ("huawei".equals(billing.getCPPayType()))
			result.setPublisher("SMS");

		// Removal means each registered transaction reports its price once; a later getPrice2 for
		// the same id returns the caller's price. A request price of 0 falls back to the billing
		// price: request 0 with billing 30 gives "30", request 20 gives "20".
		PayRequest request = (PayRequest) pendingPayments.remove(billing.getOrderTID());
		if (request != null) {
			result.setPrice(String.valueOf((request.getPrice() == 0 ? billing.getPrice() : request.getPrice())));
		}
		else {
			result.setPrice(String.valueOf(billing.getPrice()));
		}
		// The three description codes pass billing.desc through unchanged. OFFLINE rewrites desc
		// to message 61 plus the guide URL and, for UI payments, shows OfflineTipsTask. Any other
		// code takes its text from ResultCode.describe.
		if (code == ResultCode.EXCEPTION) {
			result.setDesc(billing.desc);
		}  else if (code == ResultCode.RESULT_WITH_DESC) {
			result.setDesc(billing.desc);
		} 
		else if (code == ResultCode.STATUS_WITH_DESC) {
			result.setDesc(billing.desc);

		} else if (code == ResultCode.OFFLINE) {
			billing.desc = MessageTable.getMessage((byte) 61) + " " + "http://www.offline-guide.example/bank/";
			result.setDesc(billing.desc);
			if (billing.getShowUI()) {
				showOfflineTips(billing.getActivity());
			}
		} else {
			result.setDesc(ResultCode.describe(code));
		}

		// Codes listed in Client.m_uploadErrorCode are reported as "ER<code>|<desc>", so code 7
		// with desc "x" gives "ER7|x". On a dual-SIM phone the identity string carries both IMSIs
		// plus the one used to send.
		if (Client.m_uploadErrorCode.contains(code)) {
			String issueText = "ER" + result.getCode() + "|" + billing.desc;
            String iimsi = Client.m_iIMSI;
            if (!PhoneUtil.isSingleSim()) {
                iimsi = "double sim|imsi1:" + Client.m_iIMSI1 + "|imsi2:"
                        + Client.m_iIMSI2 + "|send_imsi:"+Client.m_iIMSI;
            }
            PhoneUtil.reportError(billing.getActivity(),billing.getTransactionId(), issueText, iimsi,13);
		}

		Log.i(TAG, billing.getOperator() + " result:code"
				+ code + ", msg:" + billing.desc + " price :" + billing.getPrice()
				);
		notifyFinished(billing.getActivity(), result, billing.getShowUI());
	}

	/**
	 * Posts the dialog to the activity's UI thread, so the dialog is built there whatever thread
	 * onPayResult runs on.
	 */
	private static void showOfflineTips(final Activity activity)
	{
		activity.runOnUiThread(new OfflineTipsTask(activity));

	}

	/**
	 * code selects the step and action carries a value that depends on it: a source for step 0 and
	 * a result code for steps 3 and 14. request must be a Billing, or the cast throws and the
	 * catch reports EXCEPTION. Unlisted codes do nothing.
	 */
	public static class ExecuteCallback implements PayCallback {
		
		@Override
		public void onExecuted(int code, int action, int from, PayRequest request) {
			try {
				final Billing billing = (Billing) request;
				switch (code) {
				// Step 0 passes action as prepareBilling's from, which selects the pay type.
				case 0:
					LogUtil.info("onExecuted:SHOW_SEND_CHECK_SAFE");
					prepareBilling(action, from, billing);
					break;
				// Step 5 starts PayLogic with this same dispatcher, but only while a payment is
				// active.
				case 5:
					LogUtil.info("onExecuted:SHOW_LOGIC");
					if (isPaying()) {
						PayLogic.start(mExecuteCallback);
					}
					break;
				// Step 3 finishes with action as the result code. isPaying is cleared first, so a
				// repeated step 3 for the same payment is ignored.
				case 3:
					if (isPaying())
					{
						LogUtil.info("onExecuted:SHOW_SMS_SEND_SUCCESS");
						isPaying = false;
						onPayResult(action, billing);
					}
					break;
				// Step 2 clears isPaying and then sends the SMS, so a later step 3 for this
				// payment is ignored. Step 14 still reports.
				case 2:
					if (isPaying())
					{
						LogUtil.info("onExecuted:SHOW_SMS_SEND_FINISH");
						isPaying = false;
						if(request.getShowUI())
						{
							// This progress dialog stays up until onPayResult hides it.
							PhoneUtil.showProgress(request.getActivity(), "", MessageTable.getMessage((byte) 10, new Object[]{4}));
						}
						PhoneUtil.sendSms(billing,billing.getTransactionId(), billing.getCheckNum());
					}
					break;
				// Step 14 reports regardless of isPaying and leaves that flag untouched, so cancel
				// and error paths can finish even when no payment is marked active.
				case 14:
					onPayResult(action, billing);
					break;
				}
			} catch (Exception ex) {
				// Any failure ends the payment with EXCEPTION, using a fresh Billing built from
				// the request.
				isPaying = false;
				ex.printStackTrace();
				Billing failBilling = new Billing(request);
				onPayResult(ResultCode.EXCEPTION, failBilling);
			}
		}
	}

	/** 根据计费类型，准备数据，开始计费 */
	public static void prepareBilling(int from, int type,final PayRequest request) {
		LogUtil.info("checkPreState");
		try {
			
			// The order id is set to the request's transaction id so onPayResult can find the
			// pending entry. isPaying is set before any branch, so the card-dialog early return
			// leaves it true.
			Billing b = new Billing(request);
            b.setOrderTID(request.getTransactionId());
  	      	isPaying = true;

			if (request.getShowUI()) {
				PhoneUtil.showProgress(request.getActivity(), "", MessageTable
						.getMessage((byte) 6));
			}
			
			// from maps to a pay type. 3 gives 5, or opens the card dialog when no card is set; 5,
			// 6, 7 and 8 give 6, 7, 9 and 11. 0 gives 1 for operator 3, else 0, and 8 for
			// bankcharge. Other values queue nothing but still fire step 5.
			switch (from) {
			case 3: {
				b.setPaytype(5);
				String cardNo = request.getCard();
				// A missing or blank card opens the dialog on the UI thread and returns without
				// firing step 5. The confirm button later queues its own Billing.
				if (cardNo == null || cardNo.trim().length() < 1) {
					request.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showCardDialog(request);
						}
					});
					return;
				} 
				if(LanreVan.getShowCardLoading())
					PhoneUtil.showProgress(request.getActivity(), "", MessageTable.getMessage((byte) 6));
				BillingList.add(b);
				break;
			}
			case 5:
				b.setPaytype(6);
				BillingList.add(b);
				break;
			case 6:
				b.setPaytype(7);
				BillingList.add(b);
				break;
			case 7:
				b.setPaytype(9);
				BillingList.add(b);
				break;
			case 8:
				b.setPaytype(11);
				BillingList.add(b);
				break;
			case 0:
				if (request.getOperator() == 3) {
					b.setPaytype(1);
				} else {
					b.setPaytype(0);
				}
				// bankcharge overrides the operator choice. A null getCPPayType throws here, and
				// the catch turns that into PREPARE_ERROR.
				if(request.getCPPayType().equals("bankcharge")){
                    b.setPaytype(8);
                }
				BillingList.add(b);
				break;
			}
			// Step 5 starts PayLogic here because isPaying was set above.
			mExecuteCallback.onExecuted(5, from, 0, b);
		} catch (Exception ex) {
			ex.printStackTrace();
			LogUtil.error("error:checkPreState():");
			// The failure clears isPaying and reaches payCallback as PREPARE_ERROR.
			try {
				// b is out of scope in this catch, so a new Billing is built from the request to
				// carry PREPARE_ERROR to onPayResult.
				throw new BillingException(ResultCode.PREPARE_ERROR, "error:checkPreState()", ex);
			} catch (BillingException e) {
				e.printStackTrace();
				isPaying = false;
				onPayResult(e.getCode(), new Billing(request));
			}
		}
	}
	

	/**
	 * Adds the request under tid unless one is already pending. A duplicate returns false and
	 * keeps the first request. The entry lives until onPayResult sees a billing whose order id
	 * equals tid.
	 */
	public static boolean registerPayment(String tid, PayRequest request) {
		if (!pendingPayments.containsKey(tid)) {
			pendingPayments.put(tid,	request);
			return true;
		} else {
			return false;
		}
	}

	/** 发送数据到蓝点钱包 */
	static void sendToWallet(final Billing billing, JsonParser.JsonNode data) throws BillingException{
		// When PhoneUtil.isAppInstalled rejects this package with 3018, the store page opens and
		// no result is sent to the dispatcher from this method.
		String packageName = "asia.lanrevan.client";
		//check wallet
		if (PhoneUtil.isAppInstalled(billing.getActivity(), packageName, 3018)) {

			//decrypt
			try {
				final String payload;
				String msg = data.getString("msg");
				msg = "2_"+msg;
				// An empty decrypt result is treated as a failure below and reported as
				// WALLET_ERROR through step 14.
				String encryptText = PhoneUtil.decrypt(msg, SecureUtil.hashKey(Client.getEncrypt()));
				if(!TextUtils.isEmpty(encryptText)){
					JsonParser.JsonNode json = JsonParser.parse(encryptText);
					final String schema = json.getValue("schema");
					String mid = json.getValue("mid");
					mid = SecureUtil.decode(mid);
					String tid = json.getValue("tid");

					// The signed text has the form mid=<mid>&encrypt=<tid>, so mid "m1" and tid
					// "t9" give "mid=m1&encrypt=t9". The checksum covers that text followed by its
					// signature.
					String encryptData = "mid=" + mid + "&" + "encrypt=" + tid;

					String signMsg = SecureUtil.sign(encryptData);
					String checksum = Checksum.compute(encryptData + signMsg);

					Map<String,Object> packageParams = new LinkedHashMap();
					packageParams.put("mid", mid);
					packageParams.put("encrypt", tid);
					packageParams.put("checksum", checksum);
					packageParams.put("version", 100037003);

					JSONObject jsonObject = new JSONObject();
					// Null values are left out of the JSON rather than written as null.
					for(Map.Entry<String, Object> entry:packageParams.entrySet()){
						Object value = entry.getValue();
						if (value == null) {
							continue;
						}
						jsonObject.put(entry.getKey(), value);
					}

					payload = jsonObject.toString();

					// The wallet is opened on the UI thread by a VIEW intent on the decrypted
					// schema, with the JSON in an extra. A WalletSession is then created with the
					// dispatcher, and a launch failure reports WALLET_ERROR.
					billing.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								Intent intent = new Intent();
								LogUtil.info(payload);
								intent.setAction("android.intent.action.VIEW");
								intent.putExtra("asia.lanrevan.PAY.DATA_KEY", payload);
								intent.setData(Uri.parse(schema));
								billing.getActivity().startActivity(intent);
								new WalletSession(billing, mExecuteCallback);
							} catch (Exception e) {
								LogUtil.info("call wallet error");
								mExecuteCallback.onExecuted(14, ResultCode.WALLET_ERROR, 0, billing);
							}
						}
					});
				}else{
					LogUtil.info("decrypt for wallet from charge failed");
					mExecuteCallback.onExecuted(14, ResultCode.WALLET_ERROR, 0, billing);
				}
			} catch (Exception e) {
				// Exceptions from parsing, decoding, signing or JSON building are printed and are
				// not reported through the dispatcher.
				e.printStackTrace();
			}
		}
		else{
			SecureUtil.openStore(billing.getActivity(), packageName);
		}

	}

	/** 输入卡号对话框 */
	private static void showCardDialog(final PayRequest request) {
		try {
			// showUI is forced on, so later progress dialogs and offline tips treat this as a UI
			// payment.
			request.setShowUI(true);
			final Activity activity = request.getActivity();
			final AlertDialog dialog = new AlertDialog.Builder(activity).create();
			dialog.show();
			// The receiver lives exactly as long as the dialog: it is registered after show and
			// unregistered by the dismiss listener. dialog.cancel() also dismisses, so the confirm
			// path unregisters too.
			final HomeKeyReceiver homeKeyReceiver = new HomeKeyReceiver(request.getActivity(), dialog, request);
			homeKeyReceiver.register();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					homeKeyReceiver.unregister();
				}
			});
			// The layout is chosen by orientation from LanreVan.getLandscape(), with a separate
			// layout for the happy pay type in each orientation.
			if (LanreVan.getLandscape()) {
				if (request.getCPPayType().equals("happy")) {
					dialog.getWindow().setContentView(
							PhoneUtil.getResId(activity, "layout",
									"bluep_by_otc_landscape_happy"));
				} else {
					dialog.getWindow().setContentView(
							PhoneUtil.getResId(activity, "layout",
									"bluep_by_otc_landscape"));
				}
			} else {
				if (request.getCPPayType().equals("happy")) {
					dialog.getWindow().setContentView(
							PhoneUtil.getResId(activity, "layout",
									"bluep_pay_otc_portrait_happy"));
				} else {
					dialog.getWindow().setContentView(
							PhoneUtil.getResId(activity, "layout",
									"bluep_by_otc_portrait"));
				}
			}
			final EditText payEdit = (EditText) dialog
					.getWindow()
					.findViewById(
							PhoneUtil.getResId(activity, "id",
									"payEdit"));

			final TextView payTip = (TextView) dialog
					.getWindow()
					.findViewById(
							PhoneUtil.getResId(activity, "id",
									"payTip"));

			final Button yesButton = (Button) dialog.getWindow().findViewById(
					PhoneUtil.getResId(activity, "id", "paybyYes"));
			final Button noButton = (Button) dialog.getWindow().findViewById(
					PhoneUtil.getResId(activity, "id", "paybyNo"));
			final ImageView tipIcon = (ImageView) dialog.getWindow().findViewById(
					PhoneUtil.getResId(activity, "id", "tipIv"));
			final TextView serialNoText = (TextView)dialog.getWindow().findViewById(
					PhoneUtil.getResId(activity, "id", "Bluep_paySerialNoTip"));
			final EditText  serialNoEdit = (EditText)dialog.getWindow().findViewById(
					PhoneUtil.getResId(activity, "id", "Bluep_paySerialNoEdit"));

			final LinearLayout  cardLinear = (LinearLayout)dialog.getWindow().findViewById(
					PhoneUtil.getResId(activity, "id", "rl_CardNo_for_unipin"));
			final LinearLayout  serialLinear = (LinearLayout)dialog.getWindow().findViewById(
					PhoneUtil.getResId(activity, "id", "rl_serialNo_for_unipin"));

			final EditText unipin_cardEdit = (EditText)dialog.getWindow().findViewById(
					PhoneUtil.getResId(activity, "id", "et_unipin_first_input"));
			final EditText unipin_serialEdit = (EditText)dialog.getWindow().findViewById(
					PhoneUtil.getResId(activity, "id", "et_unipin_last_input"));


			final EditText et_Seral_first = (EditText) dialog.getWindow().findViewById(PhoneUtil.getResId(activity, "id", "et_Seral_first"));
			final EditText et_Seral_second = (EditText) dialog.getWindow().findViewById(PhoneUtil.getResId(activity, "id", "et_Seral_second"));
			final EditText et_Seral_third = (EditText) dialog.getWindow().findViewById(PhoneUtil.getResId(activity, "id", "et_Seral_third"));
			final EditText et_Seral_fourth = (EditText) dialog.getWindow().findViewById(PhoneUtil.getResId(activity, "id", "et_Seral_fourth"));

			// Each watcher moves focus onward when its field reaches a set length. The chain runs
			// serial box 1, 2, 3, 4, unipin card input, unipin last input, then the confirm
			// button.
			unipin_cardEdit.addTextChangedListener(new SerialTextWatcher(unipin_cardEdit ,unipin_serialEdit ,request.getActivity()));
			unipin_serialEdit.addTextChangedListener(new SerialTextWatcher(unipin_serialEdit ,yesButton, request.getActivity()));

			et_Seral_first.addTextChangedListener(new SerialTextWatcher(et_Seral_first ,et_Seral_second, request.getActivity()));
			et_Seral_second.addTextChangedListener(new SerialTextWatcher(et_Seral_second ,et_Seral_third, request.getActivity()));
			et_Seral_third.addTextChangedListener(new SerialTextWatcher(et_Seral_third ,et_Seral_fourth, request.getActivity()));
			et_Seral_fourth.addTextChangedListener(new SerialTextWatcher(et_Seral_fourth ,unipin_cardEdit, request.getActivity()));

			yesButton.setText(MessageTable.getMessage((byte) 0));
			noButton.setText(MessageTable.getMessage((byte) 1));
			tipIcon.setImageResource(PhoneUtil.getResId(activity,"drawable","bluep_logo_"+request.getCPPayType()));
			// cardNoRequired is a static field set anew for each dialog. 12call, truemoney,
			// indomog and bluecoins need only the card field; unipin shows its split rows; happy
			// shows the serial field. Every other type shows both fields and requires a serial.
			if (request.getCPPayType().equals("12call")||request.getCPPayType().equals("truemoney")||request.getCPPayType().equals("indomog")) {
				serialNoText.setVisibility(View.GONE);
				cardNoRequired = true;
				payEdit.setHint(MessageTable.getMessage((byte) 33));
				serialNoEdit.setVisibility(View.GONE);
			}else  if(request.getCPPayType().equals("bluecoins")){
				serialNoText.setVisibility(View.GONE);
				cardNoRequired = true;
				payEdit.setHint(MessageTable.getMessage((byte) 33));
				serialNoEdit.setVisibility(View.GONE);
			}else if(request.getCPPayType().equals("unipin")){
				payEdit.setVisibility(View.GONE);
				serialNoEdit.setVisibility(View.GONE);
				cardNoRequired = false;
				cardLinear.setVisibility(View.VISIBLE);
				serialLinear.setVisibility(View.VISIBLE);
			} else if(request.getCPPayType().equals("happy")){
				cardNoRequired = false;
				serialNoEdit.setVisibility(View.VISIBLE);
			}
			else {
				cardNoRequired = false;
				payEdit.setHint(MessageTable.getMessage((byte) 33));
				serialNoEdit.setHint(MessageTable.getMessage((byte) 63));
				serialNoText.setVisibility(View.VISIBLE);
				serialNoEdit.setVisibility(View.VISIBLE);
			}
			// Clearing these window flags lets the dialog's EditText fields take focus and raise
			// the soft keyboard.
			dialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			// The dialog is not cancelable, so back does not close it; it ends by a button or by
			// the home-key receiver.
			dialog.setCancelable(false);
			yesButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						String editText_pay = "";
						String serial = "";
						// For unipin the card text joins the four serial boxes, and the serial
						// becomes "IDMB<first>S<last>", so first "A" and last "123" give
						// "IDMBAS123". happy joins its card and serial fields into the card text.
						if(request.getCPPayType().equals("unipin")){
							if(et_Seral_first != null && et_Seral_second != null && et_Seral_third != null && et_Seral_fourth != null){
								editText_pay = editText_pay + et_Seral_first.getText().toString().trim()
										+ et_Seral_second.getText().toString().trim()
										+ et_Seral_third.getText().toString().trim()
										+ et_Seral_fourth.getText().toString().trim();
							}
						}else {
							if (payEdit != null) {
								if(request.getCPPayType().equals("happy"))
								{
									editText_pay = payEdit.getText().toString().trim()+serialNoEdit.getText().toString().trim();
								}else {
									editText_pay = payEdit.getText().toString().trim();
								}
							}
						}
						if(request.getCPPayType().equals("unipin")){
							if(unipin_cardEdit != null && unipin_serialEdit != null){
								serial = "IDMB" + unipin_cardEdit.getText().toString().trim()+"S"+ unipin_serialEdit.getText().toString().trim();
							}
						}else{
							if(serialNoEdit !=null)
							{
								serial=serialNoEdit.getText().toString().trim();
							}
						}
						// Unipin checks both of its own inputs first, whatever cardNoRequired
						// holds.
						if(request.getCPPayType().equals("unipin") && (unipin_cardEdit.getText().toString().trim() == null ||unipin_cardEdit.getText().toString().trim().length() < 1 ||
								unipin_serialEdit.getText().toString().trim() == null|| unipin_serialEdit.getText().toString().trim().length() < 1))
						{
							payTip.setText(MessageTable.getMessage((byte) 8));
							payTip.setVisibility(View.VISIBLE);
							return;
						}
						// Types that need a serial fail on an empty serial, and card-only types
						// fail on an empty card. Each failure shows message 8 and keeps the dialog
						// open.
						if (!cardNoRequired && (serial == null || serial.trim().length() < 1)) {
							payTip.setText(MessageTable.getMessage((byte) 8));
							payTip.setVisibility(View.VISIBLE);
							if (request.getCPPayType().equals("12call")) {
								tipIcon.setImageResource(PhoneUtil.getResId(activity,"drawable","bluep_icon_one_calltip"));
							} else {
								tipIcon.setImageResource(PhoneUtil.getResId(activity,"drawable","bluep_icon_true_tip"));
							}
							return;
						}
						if (cardNoRequired && (editText_pay == null || editText_pay.trim().length() < 1)) {
							payTip.setText(MessageTable.getMessage((byte) 8));
							payTip.setVisibility(View.VISIBLE);
							if (request.getCPPayType().equals("12call")) {
								tipIcon.setImageResource(PhoneUtil.getResId(activity,"drawable","bluep_icon_one_calltip"));
							} else if(request.getCPPayType().equals("happy")) {
								tipIcon.setImageResource(PhoneUtil.getResId(activity,"drawable","bluep_icon_happy_tip"));
							}else if(request.getCPPayType().equals("truemoney")){
								tipIcon.setImageResource(PhoneUtil.getResId(activity,"drawable","bluep_icon_true_tip"));
							}
							return;
						}
						LogUtil.info(serial);
						// cancel() runs the dismiss listener, which unregisters the home-key
						// receiver before payment continues.
						dialog.cancel();
						if(LanreVan.getShowCardLoading())
							PhoneUtil.showProgress(request.getActivity(), "", MessageTable.getMessage((byte) 6));
						// The queued Billing has pay type 5 and the card text. The serial is
						// stored for types that need a serial except happy, whose serial text is
						// already appended to the card; happy and card-only types store an empty
						// serial.
						Billing b = new Billing(request);
						b.setOrderTID(request.getTransactionId());
						b.setCard(editText_pay);
						if(editText_pay != null && !cardNoRequired){
							if(request.getCPPayType().equals("happy"))
							{
								b.setSerialNo("");
							}else {
								b.setSerialNo(serial);
							}
						} else {
							b.setSerialNo("");
						}
						b.setPaytype(5);
						LogUtil.info("confirm to pay");
						BlueManager.BillingList.add(b);
						// Step 5 starts PayLogic only while isPaying is true, so the flag is set
						// just before firing.
						isPaying = true;
						mExecuteCallback.onExecuted(5, 0, 0, b);
					} catch (Exception ex) {
						// A failure in the click handler finishes the payment as EXCEPTION through
						// step 14 with a fixed description; the dialog may still be open.
						ex.printStackTrace();
						Billing b = new Billing(request);
						b.desc = "showCardDialog error";
						mExecuteCallback.onExecuted(14, ResultCode.EXCEPTION, 0, b);
					}
				}

			});
			// Cancel reports USER_CANCEL through step 14 before dismissing. Step 14 leaves
			// isPaying as prepareBilling set it.
			noButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mExecuteCallback.onExecuted(14, ResultCode.USER_CANCEL, 0, new Billing(request));
					dialog.dismiss();
				}
			});
		} catch (Exception ex) {

			// Any exception while building the dialog ends the payment with EXCEPTION through step
			// 14.
			ex.printStackTrace();
			Billing b = new Billing(request);
			b.desc="showCardDialog error";
			mExecuteCallback.onExecuted(14, ResultCode.EXCEPTION, 0, b);
		}
	}

	/**
	 * Moves focus to nextField when the watched field's text reaches the length set for its
	 * resource id. The lengths are 4 for the first three serial boxes, 8 for the fourth, 1 for the
	 * unipin first input and 15 for the unipin last input.
	 */
	static class SerialTextWatcher implements TextWatcher {
		EditText watchedField;
		TextView nextField;
		Context context;
		boolean focusMoved = false;
		public SerialTextWatcher(EditText field, TextView nField,Context mcontext) {
			watchedField = field;
			nextField = nField;
			context = mcontext;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(watchedField == null) {
				return;
			}

			// Ids are looked up by name on every change and compared with the view's id; a field
			// matching none of these names never advances. The length test is exact, so pasting 5
			// characters into a 4-length box does not move focus.
			if (watchedField.getId() ==PhoneUtil.getResId(context, "id", "et_Seral_first") && s.length() == 4
					&& watchedField != null) {
				focusMoved = true;
			} else if (watchedField.getId() ==PhoneUtil.getResId(context, "id", "et_Seral_second") && s.length() == 4
					&& watchedField != null) {
				focusMoved = true;
			} else if (watchedField.getId() ==PhoneUtil.getResId(context, "id", "et_Seral_third") && s.length() == 4
					&& watchedField != null) {
				focusMoved = true;
			} else if (watchedField.getId() ==PhoneUtil.getResId(context, "id", "et_Seral_fourth") && s.length() == 8
					&& watchedField != null) {
				focusMoved = true;
			} else if (watchedField.getId() ==PhoneUtil.getResId(context, "id", "et_unipin_first_input") && s.length() == 1
					&& watchedField != null) {
				focusMoved = true;
			} else if (watchedField.getId() ==PhoneUtil.getResId(context, "id", "et_unipin_last_input") && s.length() == 15
					&& watchedField != null) {
				focusMoved = true;
			}

			if (focusMoved) {
				watchedField.clearFocus();
				nextField.requestFocus();
			}

			// The flag is reset after each change so every edit is judged on its own.
			focusMoved = false;

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	/**
	 * Closes the card dialog when the home or recent-apps key dismisses system dialogs. The
	 * dismiss also unregisters this receiver; the payment ends and payCallback gets USER_CANCEL.
	 */
	static class HomeKeyReceiver extends BroadcastReceiver {
		private Context appContext;
		private AlertDialog dialog;
		private PayRequest request;

		public HomeKeyReceiver(Context context, AlertDialog alertDialog, PayRequest payRequest) {
			appContext = context;
			dialog = alertDialog;
			request = payRequest;
		}

		/**
		 * Registers on the context passed in, so unregister must run exactly once on that same
		 * context; the dialog's dismiss listener does this.
		 */
		public void register() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			appContext.registerReceiver(this, filter);
		}

		public void unregister() {
			appContext.unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Home and recent-apps reasons are handled alike. The dialog is dismissed, and so the
			// receiver unregistered, before USER_CANCEL is reported. Other reasons are ignored and
			// leave the dialog open.
			if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
				String reason = intent.getStringExtra("reason");
				if ("homekey".equals(reason)) {
					Log.i(TAG, "home key");
					PhoneUtil.hideProgress();
					dialog.dismiss();
					isPaying = false;
					mExecuteCallback.onExecuted(14, ResultCode.USER_CANCEL, 0, new Billing(request));
				} else if ("recentapps".equals(reason)) {
					PhoneUtil.hideProgress();
					dialog.dismiss();
					isPaying = false;
					mExecuteCallback.onExecuted(14, ResultCode.USER_CANCEL, 0, new Billing(request));
					Log.i(TAG, "home key long press");
				}
			}
		}
	}
}

/*
 * Builds and shows the offline-payment tips dialog that onPayResult posts for an OFFLINE result
 * when the billing shows UI. run must execute on the UI thread, which BlueManager.showOfflineTips
 * arranges. The dialog shows a fixed guide URL and message 61. The go button opens that URL with a
 * VIEW intent and dismisses; cancel just dismisses.
 */
package com.lanrevan.core.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrevan.verification.PhoneUtil;
import com.lanrevan.data.MessageTable;

class OfflineTipsTask implements Runnable
{

	private final Activity activity;

	OfflineTipsTask(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		// The dialog is shown first, and then setContentView replaces its content with the
		// inflated layout.
		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.show();

		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(PhoneUtil.getResId(activity, "layout", "bluep_tips_offline"), null);

		LinearLayout l1 = (LinearLayout) view.findViewById(PhoneUtil.getResId(activity, "id", "linear1"));
		LinearLayout l2 = (LinearLayout) view.findViewById(PhoneUtil.getResId(activity, "id", "linear2"));
		LinearLayout l3 = (LinearLayout) view.findViewById(PhoneUtil.getResId(activity, "id", "linear3"));
		LinearLayout l4 = (LinearLayout) view.findViewById(PhoneUtil.getResId(activity, "id", "linear4"));
		// Rows three and four are hidden, leaving the URL and message rows.
		l3.setVisibility(View.GONE);
		l4.setVisibility(View.GONE);

		TextView textView1 = (TextView) view.findViewById(PhoneUtil.getResId(activity, "id", "textView1"));
		TextView textView2 = (TextView) view.findViewById(PhoneUtil.getResId(activity, "id", "textView2"));
		TextView urlText = (TextView) view.findViewById(PhoneUtil.getResId(activity, "id", "tv_offline_tid"));
		TextView tipText = (TextView) view.findViewById(PhoneUtil.getResId(activity, "id", "tv_offline_paymentcode"));

		Button goBtn = (Button) view.findViewById(PhoneUtil.getResId(activity, "id", "btn_offline_goto_tips"));

		Button cancelBtn = (Button) view.findViewById(PhoneUtil.getResId(activity, "id", "btn_offline_concel"));

		// Labels pair with values: "Url:" with the guide URL and "Error:" with message 61, the
		// same parts onPayResult joins into the description.
		textView2.setText("Error:");
		textView1.setText("Url:");

		tipText.setText(MessageTable.getMessage((byte) 61));
		urlText.setText("http://www.offline-guide.example/bank/");

		dialog.setContentView(view);
		goBtn.setText(MessageTable.getMessage((byte) 62));

		goBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();

				intent.setAction("android.intent.action.VIEW");
				// This URL must match the one in BlueManager.onPayResult so the reported
				// description and the button point to the same page.
				intent.setData(Uri.parse("http://www.offline-guide.example/bank/"));
				activity.startActivity(intent);

				dialog.dismiss();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});

	}

}

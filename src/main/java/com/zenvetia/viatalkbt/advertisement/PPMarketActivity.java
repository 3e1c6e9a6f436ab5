/*
 * Runs a four-step order form inside a ViewAnimator. Step 1 collects the product count, customer
 * details, optional business details and a note. Step 2 shows a store lookup page and takes a
 * store number, step 3 shows a summary, and step 4 shows a completion message. mViewIndex records
 * which child the animator is showing, and initUI uses it to run the matching setup method again
 * on every resume. All input builds up in one PPMarketOrder.Builder; step 3 freezes it into
 * mMarketOrder, which OrderTask encodes and sends on a background thread before moving to step 4.
 */
package com.zenvetia.viatalkbt.advertisement;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.utility.CommonUtility;
import com.zenvetia.viatalkbt.utility.SuperStoreUtility;

public class PPMarketActivity extends Activity {
	private static String TAG = "PPMarketActivity";
	/**
	 * Holds the four step views as children 0 to 3 in order, so each showNext or showPrevious call
	 * moves exactly one step.
	 */
	private ViewAnimator viewAnimator;
	private View mStep1View, mStep2View, mStep3View, mStep4View;
	private Button mStep1NextBtn;
	/**
	 * Index of the step the animator shows; it must change together with every showNext or
	 * showPrevious call, because initUI picks the step to rebuild from it.
	 */
	private int mViewIndex = 0;
	/**
	 * Spinner kept across step-2 setups and shown while the web page loads.
	 */
	private ProgressDialog mLoadingPd;

	private EditText mCustomerName, mCustomerPhone, mBusinessNumberEditText, mBusinessNameEditText,
			mFamilyStoreNumberEditText, mNoteEditText;
	private LinearLayout mBusinessNumberLayout, mBusinessNameLayout;
	private Button mProductCountBtn, mBusinessNumberBtn, mNoteBtn;
	private CheckBox mTreatyCheckBox;
	private WebView mFamilyStoreWebView;
	private TextView mProductTotalPriceTextView;
	/**
	 * Choices for the count dialog, the strings "1", "2" and "3"; the dialog parses the chosen one
	 * back to an int.
	 */
	private CharSequence[] mItems;
	/**
	 * Popup holding the explanation text; null whenever none is open.
	 */
	private PopupWindow mExplanationPw;

	/**
	 * Collects the form input across steps and outlives each re-run of the step setup, so
	 * returning to step 1 refills the fields from it.
	 */
	private PPMarketOrder.Builder mOrderBuilder;
	/**
	 * Snapshot created at step 3; the summary, the send task and the step-4 message all read from
	 * it.
	 */
	private PPMarketOrder mMarketOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Children are added in step order, so each child's position matches the mViewIndex value
		// that initUI maps to it.
		viewAnimator = new ViewAnimator(PPMarketActivity.this);
		mStep1View = View.inflate(PPMarketActivity.this, R.layout.pp_market_step1_layout, null);
		mStep2View = View.inflate(PPMarketActivity.this, R.layout.pp_market_step2_layout, null);
		mStep3View = View.inflate(PPMarketActivity.this, R.layout.pp_market_step3_layout, null);
		mStep4View = View.inflate(PPMarketActivity.this, R.layout.pp_market_step4_layout, null);
		viewAnimator.addView(mStep1View);
		viewAnimator.addView(mStep2View);
		viewAnimator.addView(mStep3View);
		viewAnimator.addView(mStep4View);
		// The same in and out animations apply to moves forward and backward.
		viewAnimator.setInAnimation(this, android.R.anim.slide_in_left);
		viewAnimator.setOutAnimation(PPMarketActivity.this, android.R.anim.slide_out_right);

		setContentView(viewAnimator);
		// initUI runs here and again from onResume right after, so every step setup must tolerate
		// being repeated.
		mViewIndex = 0;
		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs the current step's setup again each time the activity returns to the foreground; on
		// step 2 this reloads the web page.
		initUI();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// What was typed on step 1 goes into the builder, so the step-1 setup that onResume runs
		// again puts it back rather than older saved values.
		if (mViewIndex == 0) {
			saveOrder();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mViewIndex = 0;
	}

	/**
	 * Only indexes 0 to 3 have a setup; any other value does nothing.
	 */
	private void initUI() {
		switch (mViewIndex) {
		case 0:
			initStep1Views();
			break;
		case 1:
			initStep2Views();
			break;
		case 2:
			initStep3Views();
			break;
		case 3:
			initStep4Views();
			break;
		}
	}

	private void initStep1Views() {
		// Created once and kept, so data entered earlier survives later calls.
		if (mOrderBuilder == null) {
			mOrderBuilder = new PPMarketOrder.Builder();
		}

		if (mItems == null) {
			mItems = new CharSequence[3];
			for (int i = 0; i < mItems.length; i++) {
				mItems[i] = String.valueOf(i + 1);
			}
		}

		// The title banner takes the full display width and a sixth of it as height; for example,
		// 720 px wide gives 120 px high. The same sizing repeats on every step.
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		ImageView titleImageView = ((ImageView) mStep1View.findViewById(R.id.pp_market_title_bg));
		titleImageView.setLayoutParams(new LinearLayout.LayoutParams(width, width / 6));

		Button cancelBtn = (Button) mStep1View.findViewById(R.id.ppmarket_step1_cancel);
		mStep1NextBtn = (Button) mStep1View.findViewById(R.id.ppmarket_step1_next);
		cancelBtn.setOnClickListener(mBtnListener);
		mStep1NextBtn.setOnClickListener(mBtnListener);

		mProductCountBtn = (Button) mStep1View.findViewById(R.id.ppmarket_product_count_button);
		// Shows the builder's count, so a count picked earlier is restored; saveOrder later parses
		// this button text back to an int.
		mProductCountBtn.setText(String.valueOf(mOrderBuilder.getProductCount()));
		mProductCountBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// showDialog creates this dialog once through onCreateDialog and reuses it
				// afterwards.
				showDialog(Define.Dialog.PP_Market_Product_Count);
			}
		});

		mProductTotalPriceTextView = (TextView) mStep1View.findViewById(R.id.ppmarket_product_total_price_textview);

		mCustomerName = (EditText) mStep1View.findViewById(R.id.ppmarket_customer_name_editText);
		// Fields are filled only from non-empty saved values; otherwise the EditText keeps
		// whatever it already holds.
		if (mOrderBuilder.getCustomerName() != null && mOrderBuilder.getCustomerName().length() > 0) {
			mCustomerName.setText(mOrderBuilder.getCustomerName());
		}
		mCustomerPhone = (EditText) mStep1View.findViewById(R.id.ppmarket_customer_phone_editText);
		if (mOrderBuilder.getCustomerPhone() != null && mOrderBuilder.getCustomerPhone().length() > 0) {
			mCustomerPhone.setText(mOrderBuilder.getCustomerPhone());
		}
		mBusinessNumberEditText = (EditText) mStep1View.findViewById(R.id.ppmarket_business_number_editText);
		mBusinessNameEditText = (EditText) mStep1View.findViewById(R.id.ppmarket_business_name_editText);
		mBusinessNumberLayout = (LinearLayout) mStep1View.findViewById(R.id.ppmarket_business_number_layout);
		if (mOrderBuilder.getBusinessNumber() != null && mOrderBuilder.getBusinessNumber().length() > 0) {
			mBusinessNumberEditText.setText(mOrderBuilder.getBusinessNumber());
		}
		mBusinessNameLayout = (LinearLayout) mStep1View.findViewById(R.id.ppmarket_business_name_layout);
		if (mOrderBuilder.getBusinessTitle() != null && mOrderBuilder.getBusinessTitle().length() > 0) {
			mBusinessNameEditText.setText(mOrderBuilder.getBusinessTitle());
		}

		mBusinessNumberBtn = (Button) mStep1View.findViewById(R.id.ppmarket_business_number_button);
		mBusinessNumberBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDialog(Define.Dialog.PP_Market_Is_Need_Business);
			}
		});
		// Must run after the business layouts and button are looked up, since it toggles them from
		// the builder's flag.
		updateBusinessNumberLayout();

		mNoteBtn = (Button) mStep1View.findViewById(R.id.ppmarket_insert_note_button);
		mNoteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mNoteBtn.setVisibility(View.GONE);
				mNoteEditText.setVisibility(View.VISIBLE);
			}
		});
		mNoteEditText = (EditText) mStep1View.findViewById(R.id.ppmarket_note_editText);
		// A saved note keeps the note field open; with no note, the field stays hidden behind the
		// button that reveals it.
		if (mOrderBuilder.getNote() != null && mOrderBuilder.getNote().length() > 0) {
			mNoteBtn.setVisibility(View.GONE);
			mNoteEditText.setVisibility(View.VISIBLE);
			mNoteEditText.setText(mOrderBuilder.getNote());
		} else {
			mNoteBtn.setVisibility(View.VISIBLE);
			mNoteEditText.setVisibility(View.GONE);
		}

		Button explanationBtn = (Button) mStep1View.findViewById(R.id.ppmarket_explanation_button);
		explanationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String content = getString(R.string.pp_market_explanation_content);

				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View explanationView = inflater.inflate(R.layout.pp_market_expanation_layout, null);

				TextView contentTextView = (TextView) explanationView
						.findViewById(R.id.pp_market_explanation_content_textview);
				contentTextView.setText(content);

				Button btn = (Button) explanationView.findViewById(R.id.pp_market_explanation_button);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (mExplanationPw.isShowing()) {
							mExplanationPw.dismiss();
						}

						// Cleared so the field is null while no popup is open; each tap on the
						// explanation button builds a new popup.
						mExplanationPw = null;
					}
				});

				// Sized 50 px smaller than the step view in each direction and placed 25 px from
				// the left and 50 px from the top; for example, a 720x1200 view gives a 670x1150
				// popup.
				mExplanationPw = new PopupWindow(explanationView, mStep1View.getWidth() - 50,
						mStep1View.getHeight() - 50);
				mExplanationPw.showAtLocation(mStep1View, Gravity.LEFT | Gravity.TOP, 25, 50);
			}
		});

		// Looked up through the activity window, which holds the animator and so all four step
		// views.
		mTreatyCheckBox = (CheckBox) findViewById(R.id.ppmarket_treaty_checkbox);
		mTreatyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// The next button works only while the terms box is ticked, and its text colour
				// changes to match.
				mStep1NextBtn.setEnabled(isChecked);
				if (!isChecked) {
					mStep1NextBtn.setTextColor(getResources().getColor(R.color.pp_market_button_text_disable_color));
				} else {
					mStep1NextBtn.setTextColor(getResources().getColor(R.color.pp_market_button_text_color));
				}
			}
		});
		// Syncs the enabled state with the current tick when the step is set up again, since the
		// listener fires only on a change.
		mStep1NextBtn.setEnabled(mTreatyCheckBox.isChecked());
	}

	private void initStep2Views() {
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		ImageView titleImageView = ((ImageView) mStep2View.findViewById(R.id.pp_market_title_bg));
		titleImageView.setLayoutParams(new LinearLayout.LayoutParams(width, width / 6));

		Button cancelBtn = (Button) mStep2View.findViewById(R.id.ppmarket_step2_cancel);
		Button nextBtn = (Button) mStep2View.findViewById(R.id.ppmarket_step2_next);
		cancelBtn.setOnClickListener(mBtnListener);
		nextBtn.setOnClickListener(mBtnListener);

		TextView titleTextView = (TextView) mStep2View.findViewById(R.id.ppmarket_family_store_number_title);
		// The two extra arguments are markup placed around part of the title string, which
		// Html.fromHtml renders as bold coloured text.
		String titleStr = String.format(getString(R.string.pp_market_family_store_title), "<b><font color='#7E0000'>",
				"</font></b>");
		titleTextView.setText(Html.fromHtml(titleStr));

		mFamilyStoreNumberEditText = (EditText) mStep2View.findViewById(R.id.ppmarket_family_store_number_editText);
		mFamilyStoreWebView = (WebView) mStep2View.findViewById(R.id.ppmarket_family_store_number_webView);

		// Created once and reused, since this setup repeats on each resume.
		if (mLoadingPd == null) {
			mLoadingPd = new ProgressDialog(this);
		}

		mLoadingPd.setMessage(getString(R.string.str_loading));
		mLoadingPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		WebSettings webSettings = mFamilyStoreWebView.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptEnabled(true);
		// The spinner appears when a page starts and hides when it finishes; the isShowing checks
		// stop a repeated show or dismiss across several page loads.
		mFamilyStoreWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				if (!mLoadingPd.isShowing()) {
					mLoadingPd.show();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				if (mLoadingPd.isShowing()) {
					mLoadingPd.dismiss();
				}
			}
		});

		// Loaded afresh on every step-2 setup, including each resume.
		mFamilyStoreWebView.loadUrl("http://www.family.com.tw/mobile/wtb/shop_search.aspx ");
	}

	private void initStep3Views() {
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		ImageView titleImageView = ((ImageView) mStep3View.findViewById(R.id.pp_market_title_bg));
		titleImageView.setLayoutParams(new LinearLayout.LayoutParams(width, width / 6));

		Button modifyBtn = (Button) mStep3View.findViewById(R.id.ppmarket_step3_modify);
		Button nextBtn = (Button) mStep3View.findViewById(R.id.ppmarket_step3_next);
		modifyBtn.setOnClickListener(mBtnListener);
		nextBtn.setOnClickListener(mBtnListener);

		TextView productNameTextView = (TextView) mStep3View.findViewById(R.id.ppmarket_order_product_name);
		TextView productCountTextView = (TextView) mStep3View.findViewById(R.id.ppmarket_order_product_count);
		TextView productTotalPriceTextView = (TextView) mStep3View.findViewById(R.id.ppmarket_order_total_price);
		TextView customerNameTextView = (TextView) mStep3View.findViewById(R.id.ppmarket_order_customer_name);
		TextView customerPhoneTextView = (TextView) mStep3View.findViewById(R.id.ppmarket_order_customer_phone);

		TextView businessNumberTextView = (TextView) mStep3View.findViewById(R.id.ppmarket_order_business_number);
		TextView businessNameTextView = (TextView) mStep3View.findViewById(R.id.ppmarket_order_business_title);

		TextView familyStoreNumberTextView = (TextView) mStep3View.findViewById(R.id.ppmarket_order_family_store_number);
		TextView noteTextView = (TextView) mStep3View.findViewById(R.id.ppmarket_order_note);

		// Freezes the builder into the order that the summary, the send task and step 4 all read;
		// returning to step 3 after an edit builds a new one.
		mMarketOrder = mOrderBuilder.create();
		productNameTextView.setText(mMarketOrder.getProductName());
		productCountTextView.setText(String.valueOf(mMarketOrder.getProductCount()));
		productTotalPriceTextView.setText(String.valueOf(mMarketOrder.getProductTotalPrice()));
		customerNameTextView.setText(mMarketOrder.getCustomerName());
		customerPhoneTextView.setText(mMarketOrder.getCustomerPhone());
		familyStoreNumberTextView.setText(mMarketOrder.getFamilyStoreNumber());
		businessNumberTextView.setText(mMarketOrder.getBusinessNumber());
		businessNameTextView.setText(mMarketOrder.getBusinessTitle());
		noteTextView.setText(mMarketOrder.getNote());

		// Optional rows are hidden when their value is empty, so an order without business details
		// or a note shows no blank rows.
		if (mMarketOrder.getBusinessNumber().length() == 0) {
			mStep3View.findViewById(R.id.ppmarket_order_business_number_layout).setVisibility(View.GONE);
		} else {
			mStep3View.findViewById(R.id.ppmarket_order_business_number_layout).setVisibility(View.VISIBLE);
		}

		if (mMarketOrder.getBusinessTitle().length() == 0) {
			mStep3View.findViewById(R.id.ppmarket_order_business_title_layout).setVisibility(View.GONE);
		} else {
			mStep3View.findViewById(R.id.ppmarket_order_business_title_layout).setVisibility(View.VISIBLE);
		}

		if (mMarketOrder.getNote().length() == 0) {
			mStep3View.findViewById(R.id.ppmarket_order_note_layout).setVisibility(View.GONE);
		} else {
			mStep3View.findViewById(R.id.ppmarket_order_note_layout).setVisibility(View.VISIBLE);
		}
	}

	private void initStep4Views() {
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		ImageView titleImageView = ((ImageView) mStep4View.findViewById(R.id.pp_market_title_bg));
		titleImageView.setLayoutParams(new LinearLayout.LayoutParams(width, width / 6));

		TextView messageTextView = (TextView) mStep4View.findViewById(R.id.pp_finish_message_textview);
		// Count and total price come from the order sent in step 3, in the argument order the
		// format string expects.
		messageTextView.setText(String.format(getString(R.string.pp_finish_message_1), mMarketOrder.getProductCount(),
				mMarketOrder.getProductTotalPrice()));

		Button finishBtn = (Button) mStep4View.findViewById(R.id.ppmarket_step4_finish);
		finishBtn.setOnClickListener(mBtnListener);
	}

	/**
	 * Shared by the buttons of every step; each forward move pairs showNext with mViewIndex++ and
	 * then initUI, so the new step gets set up.
	 */
	private View.OnClickListener mBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.ppmarket_step1_cancel:
			case R.id.ppmarket_step2_cancel:
			// Cancel on steps 1 and 2 and finish on step 4 all just close the activity.
			case R.id.ppmarket_step4_finish:
				PPMarketActivity.this.finish();
				break;
			case R.id.ppmarket_step1_next:
				// Copies the step-1 fields into the builder first, so the checks below test what
				// is typed now.
				saveOrder();
				// Checks run in order and stop at the first failure, showing its warning dialog.
				// They reject an empty name, then a phone under 10 characters (9 digits fails),
				// then, only when business details are wanted, a business number under 8
				// characters.
				if (mOrderBuilder.getCustomerName() == null || mOrderBuilder.getCustomerName().length() == 0) {
					showDialog(Define.Dialog.PP_Market_Customer_Name_Empty);
					break;
				} else if (mOrderBuilder.getCustomerPhone() == null
						|| mOrderBuilder.getCustomerPhone().length() < 10) {
					showDialog(Define.Dialog.PP_Market_Customer_Phone_Format_Error);
					break;
				} else if (mOrderBuilder.getIsNeedBusinessNumber()
						&& (mOrderBuilder.getBusinessNumber() == null || mOrderBuilder.getBusinessNumber().length() < 8)) {
					showDialog(Define.Dialog.PP_Market_Business_Number_Format_Error);
					break;
				}

				viewAnimator.showNext();
				mViewIndex++;
				initUI();
				break;

			case R.id.ppmarket_step2_next:
				// The store number only has to be non-empty; no format is checked here.
				saveFamilyStoreNumber();
				if (mOrderBuilder.getFamilyStoreNumber() == null || mOrderBuilder.getFamilyStoreNumber().length() == 0) {
					showDialog(Define.Dialog.PP_Market_Family_Store_Number_Empty);
					break;
				}

				viewAnimator.showNext();
				mViewIndex++;
				initUI();
				break;

			case R.id.ppmarket_step3_modify:
				// From step 3 (index 2) this moves back twice to reach step 1, keeping the index
				// in step with the animator, and step 1 then refills from the builder.
				while (mViewIndex > 0) {
					viewAnimator.showPrevious();
					mViewIndex--;
				}
				initUI();
				break;

			case R.id.ppmarket_step3_next:
				// The flag stops a second tap from sending the same order again while one is still
				// sending.
				if (!mIsOrderSending) {
					new OrderTask(mMarketOrder).execute();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * True from OrderTask.onPreExecute until onPostExecute; both run on the main thread, as does
	 * the click handler that checks it.
	 */
	private boolean mIsOrderSending = false;

	/**
	 * Encodes and sends one order off the main thread while a spinner dialog shows. On success it
	 * moves to step 4; otherwise it shows the failure dialog and stays on step 3.
	 */
	private class OrderTask extends AsyncTask<Void, Void, Boolean> {
		private PPMarketOrder mOrder;
		private ProgressDialog mPd;

		public OrderTask(PPMarketOrder order) {
			super();
			mOrder = order;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mIsOrderSending = true;
			mPd = new ProgressDialog(PPMarketActivity.this);
			mPd.setTitle(R.string.str_confirm_order);
			mPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mPd.setMessage(getString(R.string.str_waiting));
			if (!mPd.isShowing()) {
				mPd.show();
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mPd.isShowing()) {
				mPd.dismiss();
			}

			// Success moves from step 3 to step 4, whose message reads mMarketOrder.
			if (result) {
				viewAnimator.showNext();
				mViewIndex++;
				initUI();
			} else {
				showDialog(Define.Dialog.PP_Market_Send_Order_fail);
			}

			// Cleared after either outcome, so a failed send can be retried.
			mIsOrderSending = false;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs on the worker thread; the boolean from executeCommand becomes the task result
			// unchanged.
			byte[] data = SuperStoreUtility.getEncodeData(mOrder);
			boolean result = SuperStoreUtility.executeCommand(SuperStoreUtility.Command_Send_Data, data);
			log("result = " + result);
			return result;
		}
	}

	/**
	 * When business details are wanted, shows both business rows and the matching button label;
	 * otherwise hides both rows. Typed values stay in the fields either way.
	 */
	private void updateBusinessNumberLayout() {
		if (mOrderBuilder.getIsNeedBusinessNumber()) {
			mBusinessNumberLayout.setVisibility(View.VISIBLE);
			mBusinessNameLayout.setVisibility(View.VISIBLE);
			mBusinessNumberBtn.setText(R.string.pp_market_business_number);
		} else {
			mBusinessNumberLayout.setVisibility(View.GONE);
			mBusinessNameLayout.setVisibility(View.GONE);
			mBusinessNumberBtn.setText(R.string.pp_market_no_business_number);
		}
	}

	private void saveOrder() {
		// The product name is always the app name string, never user input.
		mOrderBuilder.setProductName(getString(R.string.app_name));
		// Parses the count button text, which is only ever set to a number, either from the
		// builder or from the count dialog.
		mOrderBuilder.setProductCount(Integer.valueOf(mProductCountBtn.getText().toString()));
		mOrderBuilder.setCustomerName(mCustomerName.getText().toString());
		mOrderBuilder.setCustomerPhone(mCustomerPhone.getText().toString());
		mOrderBuilder.setBusinessNumber(mBusinessNumberEditText.getText().toString());
		mOrderBuilder.setBusinessName(mBusinessNameEditText.getText().toString());
		mOrderBuilder.setNote(mNoteEditText.getText().toString());
		// Device and app details are sent with each order.
		mOrderBuilder.setInfo(getADParameter());
	}

	private void saveFamilyStoreNumber() {
		mOrderBuilder.setFamilyStoreNumber(mFamilyStoreNumberEditText.getText().toString());
	}

	/**
	 * Builds key=value text holding the device model, OS type and version, the app version and the
	 * package name. Each entry is followed by the literal characters backslash, backslash, n
	 * rather than a newline, because of how the Java literal is written. Returns an empty string
	 * if the app's own package info cannot be found.
	 */
	private String getADParameter() {
		String OSVersion = android.os.Build.VERSION.RELEASE;
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "."
					+ CommonUtility.getBuildDate();
			String productName = PPMarketActivity.this.getPackageName();
			StringBuilder sb = new StringBuilder();
			sb.append("HWV=" + Build.MODEL + "\\\\n");
			sb.append("OSType=Android\\\\n");
			sb.append("OSV=" + OSVersion + "\\\\n");
			sb.append("SWV=" + version + "\\\\n");
			sb.append("Product=" + productName);
			return sb.toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this once per id and then reuses the dialog, so the listeners here must
		// read current fields rather than capture values.
		AlertDialog.Builder builder = new AlertDialog.Builder(PPMarketActivity.this);

		switch (id) {
		case Define.Dialog.PP_Market_Product_Count:
			builder.setItems(mItems, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int index) {
					// Turns the chosen entry into the count (index 1 gives "2"), then shows count
					// times unit price followed by a currency suffix.
					int count = Integer.valueOf(mItems[index].toString());
					mProductCountBtn.setText(String.valueOf(count));
					mOrderBuilder.setProductCount(count);
					mProductTotalPriceTextView
							.setText(mOrderBuilder.getProductCount() * mOrderBuilder.getProductUnitPrice() + "元");
				}
			});
			return builder.create();

		case Define.Dialog.PP_Market_Customer_Name_Empty:
			builder.setTitle(R.string.str_warning).setMessage(R.string.pp_market_customer_name_warning)
					.setPositiveButton(R.string.str_confirm, null);
			return builder.create();

		case Define.Dialog.PP_Market_Customer_Phone_Format_Error:
			builder.setTitle(R.string.str_warning).setMessage(R.string.pp_market_customer_phone_warning)
					.setPositiveButton(R.string.str_confirm, null);
			return builder.create();

		case Define.Dialog.PP_Market_Business_Number_Format_Error:
			builder.setTitle(R.string.str_warning).setMessage(R.string.pp_market_business_number_warning)
					.setPositiveButton(R.string.str_confirm, null);
			return builder.create();

		case Define.Dialog.PP_Market_Business_Title_Empty:
			builder.setTitle(R.string.str_warning).setMessage(R.string.pp_market_business_name_warning)
					.setPositiveButton(R.string.str_confirm, null);
			return builder.create();

		case Define.Dialog.PP_Market_Family_Store_Number_Empty:
			builder.setTitle(R.string.str_warning).setMessage(R.string.pp_market_family_store_number_warning)
					.setPositiveButton(R.string.str_confirm, null);
			return builder.create();

		case Define.Dialog.PP_Market_Is_Need_Business:
			CharSequence[] items = {getString(R.string.pp_market_business_number),
					getString(R.string.pp_market_no_business_number)};
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The first item means business details are wanted; the second means they are
					// not.
					mOrderBuilder.setIsNeedBusinessNumber(which == 0);
					updateBusinessNumberLayout();
				}
			});
			return builder.create();

		case Define.Dialog.PP_Market_Send_Order_fail:
			builder.setTitle(R.string.str_warning).setMessage(R.string.pp_order_send_fail)
					.setPositiveButton(R.string.str_confirm, null);
			return builder.create();
		}
		// Unknown ids fall through to the platform default.
		return super.onCreateDialog(id);
	}

	private void log(String message) {
		// Debug logging is switched off when Global.mIsCNVersion is true.
		if (!Global.mIsCNVersion) {
			Log.d(TAG, message);
		}
	}
}

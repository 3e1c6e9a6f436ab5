/*
 * Shows a promotion screen that holds either a built-in gallery of images and animated GIFs or a
 * remote web page, and the choice is made after a check that runs off the main thread. onCreate
 * wires the buttons, hides one of the two button rows and starts InitTask. InitTask's
 * onPostExecute shows the gallery only when SuperStoreUtility's check passes and the device time
 * zone maps to "TW". Otherwise it loads the URL from getAdUrl into mWebView. The back key walks
 * mWebView's history before finishing, and onDestroy detaches and destroys mWebView.
 */
package com.zenvetia.viatalkbt.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.advertisement.PPMarketActivity;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;
import com.zenvetia.viatalkbt.utility.SuperStoreUtility;

import java.util.Locale;
import java.util.TimeZone;

public class PromotionAdActivity extends Activity {
    private final static String TAG = "PromotionAdActivity";
    private PopupWindow mPw;
    private WebView mWebView;
    private LinearLayout mWebViewLayout;
    private LinearLayout mImageLayout;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        log("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advertisement_layout);
        Intent mIntent = getIntent();
        // When the extra is absent this defaults to true, which keeps the remind/skip row and
        // hides the close row. Passing false gives the reverse, so exactly one of the two rows is
        // ever hidden.
        boolean isShowButton = mIntent.getBooleanExtra("isShowButton", true);
        Button mRemindButton = (Button) findViewById(R.id.ad_remind_button);
        mRemindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button mSkipButton = (Button) findViewById(R.id.ad_skip_button);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the remind and close buttons, which only finish, skip also stores -1 as
                // the reminder count before finishing.
                PreferenceInfoManager.getInstance(PromotionAdActivity.this).setReminderCount(-1);
                finish();
            }
        });

        Button mCloseButton = (Button) findViewById(R.id.ad_close_button);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (!isShowButton) {
            LinearLayout mLayout = (LinearLayout) findViewById(R.id.ad_button_linerlayout);
            mLayout.setVisibility(android.view.View.GONE);
        } else {
            LinearLayout mLayout = (LinearLayout) findViewById(R.id.ad_close_button_linerlayout);
            mLayout.setVisibility(android.view.View.GONE);
        }

        mWebView = (WebView) findViewById(R.id.ad_webView);
        mWebViewLayout = (LinearLayout) findViewById(R.id.web_layout);
        mImageLayout = (LinearLayout) findViewById(R.id.ad_viatalk_info_layout);
        // The three view fields must be assigned before this call, because onPostExecute reads
        // them on the main thread once the background check returns.
        new InitTask().execute();
    }

    private class InitTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs on a background thread. It must yield a non-null Boolean, because onPostExecute
            // unboxes it in the condition.
            return SuperStoreUtility.executeCommand(SuperStoreUtility.Command_Check, null);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean isCheckPassed) {
            super.onPostExecute(isCheckPassed);
            log("isCheckPassed = " + isCheckPassed);
            // Because of short-circuit evaluation, the time zone is consulted only after the check
            // has passed. If either test fails, the remote page is shown instead.
            if (isCheckPassed && isTaiwanRegional()) {
                mWebView.setVisibility(View.GONE);
                mImageLayout.setVisibility(View.VISIBLE);
                // Each image is decoded from resources and rescaled to the screen width on the
                // main thread, so larger drawables lengthen the delay before the screen appears.
                Bitmap bitmap1 = getScaledBitmap(R.drawable.viatalk_info_01);
                Bitmap bitmap2 = getScaledBitmap(R.drawable.viatalk_info_02);
                Bitmap bitmap3 = getScaledBitmap(R.drawable.viatalk_info_03);
                Bitmap bitmap4 = getScaledBitmap(R.drawable.viatalk_info_04);
                Bitmap bitmap5 = getScaledBitmap(R.drawable.viatalk_info_05);
                ImageView imageView = (ImageView) findViewById(R.id.ad_viatalk_info_image1);
                imageView.setImageBitmap(bitmap1);

                ImageView image2 = (ImageView) findViewById(R.id.ad_viatalk_info_image2);
                image2.setImageBitmap(bitmap2);
                // The last three entries of the gallery are WebViews rather than ImageViews, so
                // the GIF assets below are rendered by the web engine with zoom and wide-viewport
                // settings.
                WebView webView3 = (WebView) findViewById(R.id.ad_viatalk_info_image3);
                WebView webView4 = (WebView) findViewById(R.id.ad_viatalk_info_image4);
                WebView webView5 = (WebView) findViewById(R.id.ad_viatalk_info_image5);
                WebSettings settings3 = webView3.getSettings();
                settings3.setSupportZoom(true);
                settings3.setBuiltInZoomControls(true);
                settings3.setJavaScriptEnabled(true);
                settings3.setLoadWithOverviewMode(true);
                settings3.setUseWideViewPort(true);
                WebSettings settings4 = webView4.getSettings();
                settings4.setSupportZoom(true);
                settings4.setBuiltInZoomControls(true);
                settings4.setJavaScriptEnabled(true);
                settings4.setLoadWithOverviewMode(true);
                settings4.setUseWideViewPort(true);
                WebSettings settings5 = webView5.getSettings();
                settings5.setSupportZoom(true);
                settings5.setBuiltInZoomControls(true);
                settings5.setJavaScriptEnabled(true);
                settings5.setLoadWithOverviewMode(true);
                settings5.setUseWideViewPort(true);

                webView3.setWebViewClient(new WebViewClient());
                webView3.loadUrl("file:///android_asset/viatalk_info_03.gif");

                webView4.setWebViewClient(new WebViewClient());
                webView4.loadUrl("file:///android_asset/viatalk_info_04.gif");

                webView5.setWebViewClient(new WebViewClient());
                webView5.loadUrl("file:///android_asset/viatalk_info_05.gif");

                // The region is tested again when the image is tapped, so a time zone change after
                // the screen opened stops the market screen from launching.
                image2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isTaiwanRegional()) {
                            startPPMarket();
                        }
                    }
                });
            } else {
                mWebView.setVisibility(View.VISIBLE);
                mImageLayout.setVisibility(View.GONE);
                // The fallback page depends on the OS version, app version, locale country and
                // time zone, all read when this branch runs.
                String htmlPath = getAdUrl(PromotionAdActivity.this);
                WebSettings settings = mWebView.getSettings();
                settings.setLoadWithOverviewMode(true);
                settings.setUseWideViewPort(true);
                settings.setJavaScriptEnabled(true);
                mWebView.setWebViewClient(new WebViewClient());
                mWebView.loadUrl(htmlPath);
            }
        }
    }

    /**
     * Keeps the aspect ratio while matching the screen width. For example, a 720×1200 source on a
     * 1080-pixel-wide screen gives a scale of 1.5 and a result of 1080×1800. Fractional heights
     * are truncated by the int cast, and filtering is off.
     */
    private Bitmap getScaledBitmap(int drawable) {
        Bitmap source = BitmapFactory.decodeResource(getResources(), drawable);
        int sourceHeight = source.getHeight();
        int sourceWidth = source.getWidth();
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        log("height = " + sourceHeight);
        log("width = " + sourceWidth);
        log("screenWidth = " + screenWidth);
        float scaleWidth = ((float) screenWidth) / sourceWidth;
        log("scale = " + scaleWidth);

        return Bitmap.createScaledBitmap(source, screenWidth, (int) (sourceHeight * scaleWidth), false);
    }

    /**
     * Uses the default time zone, not the locale, so a device set to Taipei time counts as Taiwan
     * whatever its language. The result depends entirely on how CommonUtility.convertIDToCode maps
     * the zone ID.
     */
    private boolean isTaiwanRegional() {
        log("isTaiwanRegional");
        String timeZoneID = TimeZone.getDefault().getID();
        log("timeZoneID = " + timeZoneID);
        String timeZoneCode = CommonUtility.convertIDToCode(timeZoneID);
        log("timeZoneCode = " + timeZoneCode);
        return timeZoneCode.equals("TW");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only key-down events are acted on. A back press is always consumed here, while other
        // keys go to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Only mWebView's history is consulted. In gallery mode it never loads a page,
                    // so canGoBack is false and back finishes the activity.
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        finish();
                    }
                    return true;
                default:
                    return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPw != null && mPw.isShowing()) {
            mPw.dismiss();
        }
        // The WebView is removed from its parent layout before its cache and history are cleared
        // and it is destroyed. A WebView still attached to the view hierarchy should not be
        // destroyed.
        if (mWebViewLayout != null) {
            mWebViewLayout.removeView(mWebView);
        }
        if (mWebView != null) {
            CommonUtility.unbindDrawables(mWebView);
            mWebView.clearCache(true);
            mWebView.clearHistory();
            mWebView.destroy();
        }
    }

    /**
     * Builds the promotion URL by plain string concatenation, with no URL encoding. For example,
     * OS "10", versionName "2.1" and a build date D give "OSV=10&SWV=2.1.D".
     */
    public String getAdUrl(Context context) {
        String osVersion = Build.VERSION.RELEASE;
        log("osVersion = " + osVersion);
        String timeZoneID = TimeZone.getDefault().getID();
        log("timeZoneID = " + timeZoneID);
        String timeZoneCode = CommonUtility.convertIDToCode(timeZoneID);
        log("timeZoneCode = " + timeZoneCode);
        // Despite the variable name, this is the locale's country code, for example "TW" for a
        // zh_TW locale, not a language code.
        String currentLang = Locale.getDefault().getCountry();
        log("currentLang = " + currentLang);
        PackageInfo pinfo = null;
        try {
            // If the app's own package cannot be found, only a stack trace is printed and pinfo
            // stays null when versionName is read below.
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String appVersion = pinfo.versionName + "." + CommonUtility.getBuildDate();
        log("appVersion = " + appVersion);
        String appName = "viatalk";
        log("appName = " + appName);
        String htmlPath = "https://mobile.promo.example/index.asp?OSType=Android&OSV=" + osVersion + "&";
        htmlPath += "SWV=" + appVersion + "&";
        htmlPath += "Product=" + appName + "&";
        htmlPath += "lang-ver=" + currentLang + "&";
        htmlPath += "Regional=" + timeZoneCode;
        log("htmlPath = " + htmlPath);
        return htmlPath;
    }

    private void startPPMarket() {
        log("startPPMarket");
        Intent intent = new Intent();
        intent.setClass(PromotionAdActivity.this, PPMarketActivity.class);
        startActivity(intent);
    }

    /**
     * Debug output is suppressed entirely whenever Global.mIsCNVersion is true.
     */
    private void log(String message) {
        if (!Global.mIsCNVersion) {
            Log.d(TAG, message);
        }
    }
}

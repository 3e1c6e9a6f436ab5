/*
 * Shows the privacy policy page in a WebView. The page is picked from the country code of the
 * device locale. The accept, reject and close buttons of the shared layout are hidden, so only the
 * page is visible. The page is loaded once in onCreate, and the WebView is destroyed in onDestroy
 * after the layout's drawables are unbound.
 */
package com.zenvetia.viatalkbt.main;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.utility.CommonUtility;

public class PrivacyPolicyActivity extends Activity {
    private static final String TAG = "PrivacyPolicyActivity";
    WebView mWebView = null;
    ImageButton mCloseBtn = null;
    String mUrl = null;

    private Button mAcceptBtn;
    private Button mRejectBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        setContentView(R.layout.help);

        mWebView = (WebView) findViewById(R.id.ime_help_view);
        mCloseBtn = (ImageButton) findViewById(R.id.help_close_button);

        mAcceptBtn = (Button) findViewById(R.id.btn_accept_terms);
        mRejectBtn = (Button) findViewById(R.id.btn_reject_terms);
        mAcceptBtn.setVisibility(View.GONE);
        mRejectBtn.setVisibility(View.GONE);
        mCloseBtn.setVisibility(View.GONE);

        mUrl = "https://vendor.example/manual/Privacy_Policy";

        Configuration config = getResources().getConfiguration();
        String country = config.locale.getCountry();
        // The choice rests on the country, not the language, and compareToIgnoreCase returning 0
        // means a case-insensitive match. For example, a country of "hk" picks Privacy_CHT.htm. An
        // empty or unlisted country falls through to Privacy_ENG.htm.
        if (country.compareToIgnoreCase("CN") == 0) {
            mUrl += "/Privacy_CHS.htm";
        } else if (country.compareToIgnoreCase("TW") == 0 || country.compareToIgnoreCase("HK") == 0) {
            mUrl += "/Privacy_CHT.htm";
        } else if (
                country.compareToIgnoreCase("JA") == 0 || country.compareToIgnoreCase("JP") == 0
                        || country.compareToIgnoreCase("JAP") == 0) {
            mUrl += "/Privacy_JP.htm";
        } else if (
                country.compareToIgnoreCase("KO") == 0 || country.compareToIgnoreCase("KR") == 0
                        || country.compareToIgnoreCase("KOR") == 0) {
            mUrl += "/Privacy_KR.htm";
        } else {
            mUrl += "/Privacy_ENG.htm";
        }
        mWebView.loadUrl(mUrl);
    }

    @Override
    public void onPause() {
        super.onPause();

        mCloseBtn.invalidate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation is requested again after every configuration change, so the screen keeps
        // following the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    protected void onDestroy() {
        // Drawables are unbound before super.onDestroy, while the layout can still be found by id.
        CommonUtility.unbindDrawables(findViewById(R.id.help_relative_layout));
        super.onDestroy();

        // The WebView is destroyed and the field is cleared so it is not used after this point.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
    }
}

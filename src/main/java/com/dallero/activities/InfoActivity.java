/*
 * Displays either a page of HTML or a web address in a WebView under a sub-header, with an
 * optional action button, all configured by intent extras. onCreate builds the fixed parts and
 * sets a default button action that returns RESULT_OK. onResume then reads the extras again each
 * time the screen resumes, so replacement button actions and the loaded content follow the current
 * intent. The CLASS extra saved in onResume is what onBackPressed later uses to find the screen to
 * return to, unless the caller asked for a result.
 */
package com.dallero.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

public class InfoActivity extends BaseActivity {

    private WebView m_WebView;
    private String m_ClassName;
    private TextView m_TextSubHeader;
    private Button m_ButtonOK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        initLayout("InfoActivity",this);

        getHeader().setTitle(getString(R.string.text_sun_advice_activity));

        m_WebView = (WebView) findViewById(R.id.text_information);
        m_TextSubHeader = (TextView)findViewById(R.id.text_sub_header);
        m_ButtonOK = (Button)findViewById(R.id.button_ok);
        // A fully transparent colour int, so whatever is behind the WebView shows through the
        // page.
        m_WebView.setBackgroundColor(0x00000000);

        m_WebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        getHeader().setMenuButtonVisible(View.INVISIBLE);

        getHeader().setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Default action for callers that started this screen for a result: it logs acceptance,
        // reports RESULT_OK and closes. onResume may replace this listener.
        m_ButtonOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                DorsalorApplication.logEvent("Action","Accept Disclaimer");
                InfoActivity.this.setResult(RESULT_OK);
                InfoActivity.this.finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        String subHeader = this.getIntent().getStringExtra("HEADER");
        String info = this.getIntent().getStringExtra("TEXT");
        String analyticsTitle = this.getIntent().getStringExtra("ANALYTICS_TITLE");

        if (getIntent().hasExtra("TITLE_HEADER")) {
            String title = getIntent().getStringExtra("TITLE_HEADER");
            getHeader().setTitle(title);
        }
        DorsalorApplication.logScreen(this,analyticsTitle);

        // The button stays hidden unless SHOW_OK_BUTTON is present, whatever listener it carries.
        if (getIntent().hasExtra("SHOW_OK_BUTTON")) {
            m_ButtonOK.setVisibility(View.VISIBLE);
        } else {
            m_ButtonOK.setVisibility(View.GONE);
        }

        // GO_TO_UV_FORECAST and GO_BACK_BUTTON each replace the label and the listener. If both
        // are present, the GO_BACK_BUTTON listener is set last and wins.
        if (getIntent().hasExtra("GO_TO_UV_FORECAST")) {
            m_ButtonOK.setText(getString(R.string.menu_item_uv_index));
            m_ButtonOK.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    DorsalorApplication.logEvent("Action","Show Forecast");
                    Intent intent = new Intent(view.getContext(), UvIndexActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("FROM_UV_INDEX", true);
                    InfoActivity.this.startActivity(intent);
                }
            });
        }

        if (getIntent().hasExtra("GO_BACK_BUTTON")) {
            m_ButtonOK.setText(getString(R.string.button_ok));
            m_ButtonOK.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    // Copies the stored privacy policy version, or 0 when none is stored, into the
                    // user-specific key. It then closes without setting a result.
                    UtilsSharedPreferences preferences;
                    preferences = new UtilsSharedPreferences(view.getContext());
                    int privacyPolicyVersion = preferences.getInt(GlobalConstants.PREF_KEY_PRIVACY_POLICY_VERSION, 0);
                    preferences.putInt(GlobalConstants.PREF_KEY_PRIVACY_POLICY_VERSION_USER, privacyPolicyVersion);
                    InfoActivity.this.finish();
                }
            });
        }

        // Read here so that onBackPressed can rebuild an intent for the calling screen from its
        // class name.
        m_ClassName = this.getIntent().getStringExtra("CLASS");


        m_TextSubHeader.setText(subHeader);

        if (getIntent().hasExtra("HIDE_SUB_HEADER")) {
            m_TextSubHeader.setVisibility(View.GONE);
        }

        // With IS_LINK, TEXT is treated as an address to load. Without it, TEXT is HTML that has
        // styling injected first.
        if (getIntent().hasExtra("IS_LINK")) {
            m_WebView.loadUrl(info);
        } else {
            // For example, a resource of the form #AARRGGBB keeps only #RRGGBB, because the
            // leading three characters are dropped.
            String headerHexColor = "#"+ getResources().getString(R.string.colorDorsalor).substring(3); //substring gets rid of the non-functional alpha transparency..
            String fontUrl = "file:///android_asset/" + Utils.getFontName(getBaseContext());
            String data = info;
            // Only the literal placeholder <style /> is replaced, with a font face loaded from
            // assets, that font applied to the body, and the headerColor class. HTML without the
            // placeholder keeps its own styling.
            data = data.replace("<style />","<style>" +
                    "@font-face { " +
                     "font-family: 'appFont'; " +
                     "src: url('" + fontUrl + "');" +
                     "} " +
                    "body { " +
                        "font-family: 'appFont'; " +
                    "} " +
                    ".headerColor { " +
                        "color: " + headerHexColor +"; " +
                     "} " +
                 "</style>");
            data = data.replaceAll("img src=\"\\\\S{1,}\"","");
            Utils.log(data);
            // The asset base URL lets the font URL and any relative references resolve to bundled
            // assets.
            m_WebView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", null);
        }
    }

    /**
     * An open drawer is closed and nothing else happens. Otherwise a FOR_RESULT caller gets
     * RESULT_CANCELED, and any other caller is restarted from the CLASS name with X_CLASS passed
     * along. If that class cannot be found, the exception is ignored and no screen is started, but
     * this one still finishes.
     */
    @Override
    public void onBackPressed() {
        boolean goBackButton = this.getIntent().hasExtra("GO_BACK_BUTTON");

        if (isDrawerOpen()) {
            hideDrawer();
        }
        else {
            if(getIntent().hasExtra("FOR_RESULT")) {
                setResult(RESULT_CANCELED);
            } else {
                DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
                Intent intent = null;
                Class prevActivity = null;
                try {
                    prevActivity = Class.forName(m_ClassName);
                } catch (ClassNotFoundException e) {
                }

                if(prevActivity != null) {
                    intent = new Intent(getBaseContext(), prevActivity);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("X_CLASS",getIntent().getStringExtra("X_CLASS"));

                    startActivity(intent);
                }
            }
            finish();
        }

    }
}

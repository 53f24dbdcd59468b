/*
 * Lets the user pick one of six skin types by tapping an image, then shows that type's description
 * and moves on through sign-up or back to editing. Each tap writes the type to the shared current
 * user and calls loadData. loadData re-reads that user, highlights the chosen image and sets the
 * header and button text; onResume calls it again so the screen matches the user on return. The
 * Next button branches on edit mode, sign-in state and a boolean resource: it may go back, open
 * the coin screen, open settings, or open a disclaimer for a result. An accepted disclaimer starts
 * the service with the CREATE_ACCOUNT category, and the receiver, registered only between onResume
 * and onPause, turns its success or failure broadcast into navigation or a toast.
 */
package com.dallero.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.fitzpatrick.FitzpatrickData;
import com.dallero.domain.services.common.DorsalorService;
import com.dallero.utils.Utils;
import com.dallero.view.InfoView;

public class CreateUserSkintypeActivity extends BaseActivity {
    /**
     * Six image slots at indexes 0 to 5 for skin types 1 to 6; the loop in onCreate stores each
     * image's 1-based type in its tag.
     */
    private ImageView[] m_ImageSkintype = new ImageView[6];
    private Button mBtnAdvancedSkinTypeTest;
    private boolean mFromUserEdit;
    private Button m_buttonNext;
    private TextView m_TextQuestion;
    private TextView m_TextInfoText;
    private TextView m_TextInfoHeader;
    private InfoView m_InfoView;
    private RelativeLayout m_LayoutInfoBox;
    /**
     * Description per type, indexed by type minus one, so type 3 shows m_InfoTexts[2].
     */
    private String[] m_InfoTexts = new String[6];
    /**
     * Selected type, where 0 means nothing chosen yet; Next refuses to continue while it is 0, and
     * loadData then falls back to the current user's stored type.
     */
    private int m_SkinType = 0;
    private double m_SkinTypeDecimal = 0;
    /**
     * Canonical class name, passed to InfoActivity as the CLASS extra.
     */
    private String m_Class;
    /**
     * Handles the account service's outcome; progress is hidden first whatever the action, and any
     * action other than CREATE_ACCOUNT_OK is treated as failure.
     */
    private BroadcastReceiver m_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();
            if (intent.getAction().equals("CREATE_ACCOUNT_OK")) {
                DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
                // On success, opens planning marked as a new user with CLEAR_TOP, and finish
                // removes this screen so back cannot return to it.
                Intent i = new Intent(getBaseContext(), PlanningActivity.class);
                i.putExtra("FROM_NEW_USER", true);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            } else {
                // On failure the toast text is whatever the broadcast carries in its MSG extra.
                String s = intent.getStringExtra("MSG");
                showToast(s, Toast.LENGTH_SHORT);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_create_user_skintype);
        initLayout("CreateUserSkintypeActivity", this);
        m_Class = this.getClass().getCanonicalName();
        getHeader().setMenuButtonVisible(View.INVISIBLE);
        getHeader().setTitle(getString(R.string.header_text_sign_up));
        getHeader().setBackButton(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mBtnAdvancedSkinTypeTest = (Button) findViewById(R.id.btn_advanced_skin_type_test);
        m_LayoutInfoBox = (RelativeLayout) findViewById(R.id.layout_info_box);
        m_TextInfoHeader = (TextView) findViewById(R.id.text_skind_type_header);
        m_TextInfoText = (TextView) findViewById(R.id.text_skind_type_info);
        // Lets the description TextView scroll when the text is taller than the view.
        m_TextInfoText.setMovementMethod(new ScrollingMovementMethod());
        m_InfoView = (InfoView) findViewById(R.id.view_info);
        m_TextQuestion = (TextView) findViewById(R.id.text_question_real);
        m_InfoView.setInformation(getString(R.string.text_info_skin_type));
        // Tapping the question text opens the info overlay; its close button and onBackPressed
        // hide it again.
        m_TextQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_InfoView.setVisibility(View.VISIBLE);
            }
        });
        m_InfoView.setOnCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_InfoView.setVisibility(View.GONE);
            }
        });
        m_ImageSkintype[0] = (ImageView) findViewById(R.id.image_skintype_one);
        m_ImageSkintype[1] = (ImageView) findViewById(R.id.image_skintype_two);
        m_ImageSkintype[2] = (ImageView) findViewById(R.id.image_skintype_three);
        m_ImageSkintype[3] = (ImageView) findViewById(R.id.image_skintype_four);
        m_ImageSkintype[4] = (ImageView) findViewById(R.id.image_skintype_five);
        m_ImageSkintype[5] = (ImageView) findViewById(R.id.image_skintype_six);
        m_InfoTexts[0] = getString(R.string.text_skin_type_1_text);
        m_InfoTexts[1] = getString(R.string.text_skin_type_2_text);
        m_InfoTexts[2] = getString(R.string.text_skin_type_3_text);
        m_InfoTexts[3] = getString(R.string.text_skin_type_4_text);
        m_InfoTexts[4] = getString(R.string.text_skin_type_5_text);
        m_InfoTexts[5] = getString(R.string.text_skin_type_6_text);
        m_buttonNext = (Button) findViewById(R.id.button_next);
        // Tags start at 1 so each tag equals the skin type rather than the array index, e.g.
        // m_ImageSkintype[2] gets tag 3.
        int i = 1;
        for (ImageView img : m_ImageSkintype) {
            img.setTag(i);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag was stored as an Integer, so toString then parseInt recovers the
                    // 1-based type.
                    int i = Integer.parseInt(v.getTag().toString());
                    m_SkinType = i;
                    // This stores the integer type in SkinTypeDecimal because loadData reads
                    // SkinTypeDecimal on SunSense builds. Without it, a click there would be
                    // overwritten by the old value. SkinType is what the account requests and
                    // the protection advice read.
                    DorsalorApplication.CurrentUser.SkinTypeDecimal = m_SkinType;
                    DorsalorApplication.CurrentUser.SkinType = m_SkinType;
                    DorsalorApplication.logEvent("Action", "Select Skin Type", "" + i);
                    // Redraws with the new pick; because m_SkinType is now non-zero, loadData does
                    // not replace it with the stored value.
                    loadData();
                }
            });
            i++;
        }

        mBtnAdvancedSkinTypeTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DorsalorApplication.CurrentFitzpatrickData = new FitzpatrickData();
                DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
                Intent i = new Intent(v.getContext(), Fitzpatrick1Activity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        });

        m_buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DorsalorApplication.logEvent("Action", "Next");
                // Reached only if nothing was tapped and loadData found no stored type greater
                // than 0.
                if (m_SkinType == 0) {
                    showToast(getString(R.string.text_skin_type_warning), Toast.LENGTH_SHORT);
                } else {
                    // In edit mode, back navigation returns to EditUserActivity. The pick stays on
                    // CurrentUser.SkinTypeDecimal and SkinType from the click handler.
                    if (getIntent().hasExtra("EDIT_USER")) {
                        onBackPressed();
                    } else {
                        DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
                        // Signed-in users either go to the coin screen or see the disclaimer,
                        // whose acceptance creates the account; users not signed in just move to
                        // the next sign-up step.
                        if (Utils.isSignedIn(getBaseContext())) {
                            if (getResources().getBoolean(R.bool.showSunSenseCoinScreen)) {
                                Intent i = new Intent(v.getContext(), CoinTypeActivity.class);
                                i.putExtra("FROM_ACTIVITY", "CREATE_USER");
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                                finish();
                            } else {
                                //Show the disclaimer; the account is created once it is accepted
                                Intent i = new Intent(v.getContext(), InfoActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.putExtra("TITLE_HEADER", getString(R.string.menu_item_disclaimer));
                                i.putExtra("HEADER", getString(R.string.menu_item_disclaimer));
                                i.putExtra("ANALYTICS_TITLE", "Disclaimer");
                                // The disclaimer body is read from a raw resource and passed as
                                // the TEXT extra.
                                i.putExtra("TEXT", Utils.readRawFile(getBaseContext(), R.raw.disclaimer_sunsense_en));
                                i.putExtra("SHOW_OK_BUTTON", true);
                                i.putExtra("CLASS", m_Class);
                                // Together with the request code, this routes the disclaimer's
                                // answer to onActivityResult instead of finishing this screen.
                                i.putExtra("FOR_RESULT", true);
                                startActivityForResult(i, GlobalConstants.REQUEST_CODE_SHOW_DISCLAIMER);
                            }
                        } else {
                            Intent i;
                            //Move the user one screen ahead
                            if (getResources().getBoolean(R.bool.showSunSenseCoinScreen)) {
                                i = new Intent(v.getContext(), CoinTypeActivity.class);
                            } else {
                                i = new Intent(v.getContext(), CreateUserSettingActivity.class);
                            }
                            i.putExtra("FROM_ACTIVITY", "CREATE_USER");
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        }
                    }
                }
            }
        });
        DorsalorApplication.logScreen(this, "Skin Type");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted disclaimer proceeds; with no network it just toasts, and the user can
        // tap Next again.
        if (requestCode == GlobalConstants.REQUEST_CODE_SHOW_DISCLAIMER && resultCode == RESULT_OK) {
            if (Utils.isNetworkAvailable(getBaseContext())) {
                DorsalorApplication.logEvent("Action", "Create User Finish");
                // The progress dialog stays up until m_Receiver gets a result or onPause hides it.
                showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);
                //Start service to create the account
                Intent i = new Intent(getBaseContext(), DorsalorService.class);
                // The service's reply comes back as a broadcast to m_Receiver, which only listens
                // while this screen is resumed.
                i.addCategory("CREATE_ACCOUNT");
                startService(i);
            } else {
                showToast(getString(R.string.text_no_network), Toast.LENGTH_SHORT);
            }
        } else {
            // Any other request code or result, such as a dismissed disclaimer, only shows this
            // reminder.
            showToast(getString(R.string.text_finish_disclaimer), Toast.LENGTH_LONG);
        }
    }

    private void adjustImageViews() {
        float scale = getResources().getDisplayMetrics().density;
        int padding = (int) (2 * scale);
        for (ImageView img : m_ImageSkintype) {
            img.setBackgroundResource(R.drawable.rect_stroke_up);
            img.setPadding(padding, padding, padding, padding);
        }
    }

    private void loadData() {
        // An empty UserUuid gets the add-user title and keeps the button text from the layout;
        // otherwise the button reads OK in edit mode, and during sign-up it reads Finish when
        // signed in or Next when not, matching what Next's click does.
        if (DorsalorApplication.CurrentUser.UserUuid.equals("")) {
            getHeader().setTitle(getString(R.string.button_add_user));
        } else {
            if (getIntent().hasExtra("EDIT_USER")) {
                getHeader().setTitle(getString(R.string.text_edit_user_activity));
                m_buttonNext.setText(getString(R.string.button_ok));
            } else {
                getHeader().setTitle(getString(R.string.button_signup));
                if (Utils.isSignedIn(getBaseContext())) {
                    m_buttonNext.setText(getString(R.string.button_finish));
                } else {
                    m_buttonNext.setText(getString(R.string.button_next));
                }
            }
        }
        // Falls back to the stored type only when nothing was picked, so a tap made on this screen
        // is kept.
        if (m_SkinType == 0) {
            m_SkinType = DorsalorApplication.CurrentUser.SkinType;
        }
        // The cast drops the fraction, so a stored 3.7 shows as type 3, and this replaces
        // m_SkinType even after a tap.
        if (Utils.isSunSense(getBaseContext())) {
            m_SkinType = (int) DorsalorApplication.CurrentUser.SkinTypeDecimal;
        }
        // With a value of 0 or less, the images and info box are left as they are; a value above 6
        // matches no image, so all six get the unselected circle.
        if (m_SkinType > 0) {
            int i = 1;
            for (ImageView img : m_ImageSkintype) {
                // Only the matching image gets the selected circle, and the info box shows the
                // header plus the number and text i - 1.
                if (i == m_SkinType) {
                    img.setBackgroundResource(R.drawable.circle_stroke_down);
                    m_TextInfoHeader.setText(getString(R.string.text_skin_type_header) + " " + i);
                    m_TextInfoText.setText(m_InfoTexts[i - 1]);
                    m_LayoutInfoBox.setVisibility(View.VISIBLE);
                } else {
                    img.setBackgroundResource(R.drawable.circle_stroke_up);
                }
                i++;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so results that arrive while this screen is
        // paused are not received.
        IntentFilter filter = new IntentFilter();
        filter.addAction("CREATE_ACCOUNT_OK");
        filter.addAction("CREATE_ACCOUNT_FAILED");
        registerReceiver(m_Receiver, filter);
        // Refreshes on every resume, so the selection and labels follow the shared current user.
        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Progress is hidden here because the receiver that would hide it stops listening below.
        hideProgress();
        // unregisterReceiver throws if the receiver is not registered; any exception is swallowed
        // so pausing continues.
        try {
            unregisterReceiver(m_Receiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open info overlay, and only the next back navigates.
        if (m_InfoView.getVisibility() == View.VISIBLE) {
            m_InfoView.setVisibility(View.GONE);
        } else {
            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
            Intent i;
            // The EDIT_USER extra picks the screen to return to, opened with CLEAR_TOP and a
            // rightward swipe.
            if (getIntent().hasExtra("EDIT_USER")) {
                i = new Intent(getBaseContext(), EditUserActivity.class);
            } else {
                i = new Intent(getBaseContext(), CreateUserActivity.class);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }

}

/*
 * Shows a consent screen with four checkboxes (SS, GA, FA, DS) and lets the user change and save
 * them through ConsentPresenter. On each resume the presenter asks for the stored consent, which
 * comes back through showConsent. That call sets both the current flags and the First snapshots
 * used to detect unsaved edits. Row clicks flip the current flags and redraw the check images. The
 * OK button saves GA, FA and DS when SS is on, and otherwise shows a warning whose follow-up can
 * delete the account. The FROM intent extra ("Start", "Coin", "Planning" or absent) decides which
 * dialog appears, whether back is ignored, and which screen comes next.
 */
package com.dallero.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.entity.account.UserData;
import com.dallero.presenter.consent.ConsentPresenter;
import com.dallero.presenter.consent.IConsentView;

public class ConsentActivity extends BaseActivity implements IConsentView {
    // Members
    private ConsentPresenter m_Presenter;
    /**
     * m_SS, m_GA, m_FA and m_DS hold the current checkbox states, and the First fields hold the
     * values last loaded by showConsent; didChange compares the two sets. All are false until
     * showConsent sets them.
     */
    private boolean m_GA, m_FA, m_DS, m_SS, m_SSFirst, m_GAFirst, m_FAFirst, m_DSFirst;
    // Elements
    private ImageView m_ImageCheckSS, m_ImageCheckGA, m_ImageCheckFA, m_ImageCheckDS;
    private Button m_ButtonOK;
    private RelativeLayout m_LayoutSS, m_LayoutGA, m_LayoutFA, m_LayoutDS;


    // **********************************************************************************************
    //
    // BaseActivity implementation
    //
    // **********************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById lookups below, or they would return null.
        setContentView(R.layout.activity_consent);
        initLayout("ConsentActivity", this);

        // header
        getHeader().setTitle(getString(R.string.text_content_activity_name));
        // The header back arrow goes through onBackPressed, so it gets the same FROM-based
        // handling and unsaved-change check as the device back key.
        getHeader().setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // elements
        m_ButtonOK = (Button) findViewById(R.id.button_next);
        m_LayoutSS = (RelativeLayout) findViewById(R.id.layout_ss);
        m_LayoutGA = (RelativeLayout) findViewById(R.id.layout_ga);
        m_LayoutFA = (RelativeLayout) findViewById(R.id.layout_fa);
        m_LayoutDS = (RelativeLayout) findViewById(R.id.layout_ds);
        m_ImageCheckSS = (ImageView) findViewById(R.id.image_check_ss);
        m_ImageCheckGA = (ImageView) findViewById(R.id.image_check_ga);
        m_ImageCheckFA = (ImageView) findViewById(R.id.image_check_fa);
        m_ImageCheckDS = (ImageView) findViewById(R.id.image_check_ds);

        // buttons
        m_ButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With SS unchecked nothing is saved. A user coming from the Start screen only
                // gets an informational dialog, while any other caller is offered account deletion
                // instead.
                if (!m_SS) {
                    if (getIntent().hasExtra("FROM") && getIntent().getStringExtra("FROM").equals("Start")) {
                        showWarningDialogThree();
                    }
                    else {
                        showWarningDialogTwo();
                    }
                }
                else {
                    // SS is not passed because this branch is reached only when it is checked.
                    m_Presenter.saveConsent(m_GA, m_FA, m_DS);
                }
            }
        });

        m_LayoutSS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecking SS goes through a confirmation dialog that clears it on OK, while
                // checking it takes effect at once.
                if (m_SS) {
                    showWarningDialogOne();
                }
                else {
                    // m_SS is false in this branch, so the flip always sets it to true.
                    m_SS = !m_SS;
                    updateButtons();
                }
            }
        });

        m_LayoutGA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GA, FA and DS toggle freely; nothing is stored until OK is pressed.
                m_GA = !m_GA;
                updateButtons();
            }
        });

        m_LayoutFA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_FA = !m_FA;
                updateButtons();
            }
        });

        m_LayoutDS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_DS = !m_DS;
                updateButtons();
            }
        });
    }


    // **********************************************************************************************
    //
    // Helpers
    //
    // **********************************************************************************************
    private void showWarningDialogOne() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.text_warning);
        builder.setMessage(Html.fromHtml(getString(R.string.text_consent_warning_message_one_first) + "<br/><br/>" +
                getString(R.string.text_consent_warning_message_one_second)));

        builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Only the OK button clears SS; cancel leaves it checked.
        builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                m_SS = false;
                updateButtons();
            }
        });

        builder.create().show();
    }

    private void showWarningDialogTwo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.text_warning);
        // Html.fromHtml turns the markup into styled text so the line break and the red second
        // paragraph render.
        builder.setMessage(Html.fromHtml(getString(R.string.text_consent_warning_message_two_first) + "<br/><br/><font color='red'>" +
                getString(R.string.text_consent_warning_message_two_second) + "</font>"));

        builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The progress shown here is hidden again in logUserOff or showError.
                showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);
                m_Presenter.deleteAccount();
            }
        });

        builder.create().show();
    }

    /**
     * Used in the Start flow. It has only an OK button that just closes, so SS stays unchecked and
     * the user remains on this screen.
     */
    private void showWarningDialogThree() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.text_warning);
        builder.setMessage(Html.fromHtml(getString(R.string.text_consent_warning_message_two_first) + "<br/><br/>" +
                getString(R.string.text_consent_warning_message_two_thrid)));

        builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Shown on back when didChange reports edits. OK leaves through goToSettings without saving
     * them.
     */
    private void showWarningDialogDiscardCharges() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.text_warning);
        builder.setMessage(getString(R.string.text_consent_warning_discard));

        builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                goToSettings();
            }
        });

        builder.create().show();
    }


    // **********************************************************************************************
    //
    // Consent Presenter
    //
    // **********************************************************************************************
    @Override
    public void onResume() {
        super.onResume();

        // The presenter is built once and reused on later resumes, but getConsent runs on every
        // resume, so stored consent is requested again each time the screen comes back.
        if (m_Presenter == null) {
            m_Presenter = new ConsentPresenter(getBaseContext(), this);
        }
        m_Presenter.getConsent();
        // From the Coin screen the header menu button is hidden, and onBackPressed ignores back in
        // that case.
        if (getIntent().hasExtra("FROM") && getIntent().getStringExtra("FROM").equals("Coin")) {
            getHeader().setMenuButtonVisible(View.INVISIBLE);
        }
    }

    // **********************************************************************************************
    //
    // Consent Presenter Interface
    //
    // **********************************************************************************************
    @Override
    public void showConsent(boolean ss, boolean ga, boolean fa, boolean ds) {
        m_SS = ss;
        m_GA = ga;
        m_FA = fa;
        m_DS = ds;

        // These snapshot the loaded values for didChange. For example, loaded GA=true and then
        // toggled off gives m_GA=false against m_GAFirst=true, so back shows the discard warning.
        m_SSFirst = ss;
        m_GAFirst = ga;
        m_FAFirst = fa;
        m_DSFirst = ds;

        updateButtons();
    }

    @Override
    public void goToSettings() {
        if (getIntent().hasExtra("FROM") && getIntent().getStringExtra("FROM").equals("Start")) {
            // Start uses SWIPE_DIRECTION_LEFT; each other path sets SWIPE_DIRECTION_RIGHT before
            // starting the next screen.
            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
            // The Start flow resets the global account and user to fresh objects before opening
            // account creation.
            DorsalorApplication.CurrentAccount = new AccountData();
            DorsalorApplication.CurrentUser = new UserData();

            DorsalorApplication.logEvent("Action", "Sign Up");

            // Create Account Screen and finish activity
            Intent startIntent = new Intent(getBaseContext(), CreateAccountActivity.class);
            // CLEAR_TOP removes activities above the target if it is already in the back stack,
            // and finish then drops this one.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startIntent);
            finish();
        }
        else if (getIntent().hasExtra("FROM")) {
            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
            Intent i;
            // Any FROM value other than Start and Planning leads to CoinActivity, including an
            // unexpected value.
            if (getIntent().getStringExtra("FROM").equals("Planning")) {
                i = new Intent(getBaseContext(), PlanningActivity.class);
            }
            else {
                i = new Intent(getBaseContext(), CoinActivity.class);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }

        else {
            // Without FROM the screen returns to settings.
            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
            Intent i = new Intent(getBaseContext(), SettingsActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void logUserOff() {
        // The progress from the deletion dialog is hidden before logging out.
        hideProgress();
        logOut();
    }

    @Override
    public void showError(String error) {
        // Hides any progress from the deletion flow so it does not stay on screen with the error.
        hideProgress();
        showToast(error, Toast.LENGTH_LONG);
    }


    // **********************************************************************************************
    //
    // Interface
    //
    // **********************************************************************************************
    private void updateButtons() {
        // Redraws all four check images from the current flags; it is called after every toggle
        // and after showConsent loads values.
        if (m_SS) {
            m_ImageCheckSS.setImageResource(R.drawable.check_on);
        }
        else {
            m_ImageCheckSS.setImageResource(R.drawable.check_off);
        }
        if (m_GA) {
            m_ImageCheckGA.setImageResource(R.drawable.check_on);
        }
        else {
            m_ImageCheckGA.setImageResource(R.drawable.check_off);
        }
        if (m_FA) {
            m_ImageCheckFA.setImageResource(R.drawable.check_on);
        }
        else {
            m_ImageCheckFA.setImageResource(R.drawable.check_off);
        }
        if (m_DS) {
            m_ImageCheckDS.setImageResource(R.drawable.check_on);
        }
        else {
            m_ImageCheckDS.setImageResource(R.drawable.check_off);
        }
    }

    private boolean didChange() {
        // True if any of the four flags differs from its loaded value. Toggling a row twice
        // restores equality, so it counts as no change.
        boolean change = false;

        if (m_SS != m_SSFirst) {
            change = true;
        }
        if (m_GA != m_GAFirst) {
            change = true;
        }
        if (m_FA != m_FAFirst) {
            change = true;
        }
        if (m_DS != m_DSFirst) {
            change = true;
        }

        return change;
    }


    // **********************************************************************************************
    //
    // BaseActivity Implementation
    //
    // **********************************************************************************************
    @Override
    public void onBackPressed() {
        // From Start, back returns to StartActivity without saving or prompting.
        if (getIntent().hasExtra("FROM") && getIntent().getStringExtra("FROM").equals("Start")) {
            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
            Intent i = new Intent(getBaseContext(), StartActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
        else if (getIntent().hasExtra("FROM") && getIntent().getStringExtra("FROM").equals("Coin")) {
            // back is ignored when opened from the coin screen
        }
        else {
            // Unsaved edits trigger the discard dialog. With none, goToSettings picks the next
            // screen from FROM, or settings when FROM is absent.
            if (didChange()) {
                showWarningDialogDiscardCharges();
            }
            else {
                goToSettings();
            }
        }
    }
}

/*
 * Sets the tan level of DorsalorApplication.CurrentUser from three tappable rows. Each row writes
 * 0, 1 or 2 into TanLevel and redraws the highlight through toggleTanType. onCreate remembers the
 * starting level so the header back button can restore it. onResume picks save or plain mode from
 * the FROM_COIN and FROM_PLANNING extras, registers the result receiver only for save mode,
 * reloads CurrentUser and redraws. onPause unregisters the receiver. In save mode OK starts
 * DorsalorService with category UPDATE_USER, and the receiver leaves on UPDATE_USER_OK or shows
 * the MSG extra otherwise.
 */
package com.dallero.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.repository.AccountRepository;
import com.dallero.domain.services.common.DorsalorService;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

/**
 * Lets the selected user pick one of three tan levels (0, 1, 2). Each tap writes straight into
 * CurrentUser. With FROM_COIN or FROM_PLANNING, OK saves through DorsalorService. Otherwise it
 * returns to EditUserActivity.
 */
public class EditTanActivity extends BaseActivity {
    private UtilsSharedPreferences m_Pref;

    /**
     * Tap targets for the three levels. The matching ImageViews below only show which level is
     * selected.
     */
    private LinearLayout m_SkintypeUnexposed, m_SkintypeSlightTan, m_SkintypeTanned;

    private ImageView m_ImageSkintypeUnexposed, m_ImageSkintypeSlightlyTan,
    m_ImageSkintypeTanned;

    private Button m_ButtonOk;

    /**
     * The level CurrentUser had after onCreate's loadData. Only the header back button puts it
     * back.
     */
    private int oldTanLevel;

    private BroadcastReceiver m_Receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            hideProgress();

            Utils.log("RECEIVED GOT " + intent.getAction());

            if (intent.getAction().equals("UPDATE_USER_OK")) {
                showToast(getString(R.string.text_edit_user_updated), Toast.LENGTH_SHORT);
                onBackPressed();
            } else {
                String msg = intent.getStringExtra("MSG");
                showToast(msg, Toast.LENGTH_SHORT);
                checkAuth();
            }
        }
    };

    /*
         * Override Methods
         */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tan);

        m_Pref = new UtilsSharedPreferences(getBaseContext());
        // Must run before oldTanLevel is captured, so that in save mode the remembered level is
        // the stored user's.
        loadData();

        m_SkintypeUnexposed = (LinearLayout) findViewById(R.id.skintype_unexposed);
        m_SkintypeSlightTan = (LinearLayout) findViewById(R.id.skintype_slighttan);
        m_SkintypeTanned = (LinearLayout) findViewById(R.id.skintype_tanned);

        m_ImageSkintypeUnexposed = (ImageView) findViewById(R.id.image_skintype_unexposed);
        m_ImageSkintypeSlightlyTan = (ImageView) findViewById(R.id.image_skintype_slightly_tan);
        m_ImageSkintypeTanned = (ImageView) findViewById(R.id.image_skintype_tanned);


        m_ButtonOk = (Button) findViewById(R.id.btn_ok);

        oldTanLevel = DorsalorApplication.CurrentUser.TanLevel;

        m_ButtonOk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // No value is copied here because each row tap has already written TanLevel into
                // CurrentUser.
                DorsalorApplication.logEvent("Action", "TanLevel", DorsalorApplication.CurrentUser.TanLevel + "");

                DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;

                // FROM_COIN and FROM_PLANNING mean save now. Otherwise the edit stays in
                // CurrentUser for EditUserActivity.
                if (getIntent().hasExtra("FROM_COIN") || getIntent().hasExtra("FROM_PLANNING")) {
                    showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);

                    Intent i = new Intent(getBaseContext(), DorsalorService.class);
                    i.addCategory("UPDATE_USER");
                    startService(i);
                } else {

                    Intent i = new Intent(EditTanActivity.this.getBaseContext(), EditUserActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
            }
        });
        m_SkintypeUnexposed.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Takes effect in CurrentUser at once, before OK is pressed. The system back key
                // goes straight to onBackPressed and keeps it.
                DorsalorApplication.CurrentUser.TanLevel = 0;
                toggleTanType();
            }
        });
        m_SkintypeSlightTan.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                DorsalorApplication.CurrentUser.TanLevel = 1;
                toggleTanType();
            }
        });
        m_SkintypeTanned.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                DorsalorApplication.CurrentUser.TanLevel = 2;
                toggleTanType();
            }
        });

        initLayout("EditUserActivity", this);

        getHeader().setTitle(getString(R.string.edit_tan_header));
        getHeader().setMenuButtonVisible(View.INVISIBLE);
        getHeader().setBackButton(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Undoes the taps before leaving. This applies only to the header button, because
                // onBackPressed itself does not restore the level.
                DorsalorApplication.CurrentUser.TanLevel = oldTanLevel;
                onBackPressed();
            }
        });

        // First draw. onResume redraws again after reloading.
        toggleTanType();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getIntent().hasExtra("FROM_COIN") || getIntent().hasExtra("FROM_PLANNING")) {
            m_ButtonOk.setText(getString(R.string.button_save));
            IntentFilter filter = new IntentFilter();
            filter.addAction("UPDATE_USER_OK");
            filter.addAction("UPDATE_USER_FAILED");
            registerReceiver(m_Receiver, filter);
        } else {
            m_ButtonOk.setText(getString(R.string.button_ok));
        }

        // Runs after onCreate's load too. With FROM_COIN or FROM_PLANNING each resume replaces
        // CurrentUser with the stored user, discarding taps not yet saved.
        loadData();
        // Redrawn because loadData may have replaced CurrentUser with a user at a different level.
        toggleTanType();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            hideProgress();
            // Throws when the screen was in plain mode and never registered. The empty catch
            // absorbs it.
            unregisterReceiver(m_Receiver);
        } catch (Exception e) {
        }
    }

    /**
     * Clears all three rings to circle_stroke_up, then marks only the one matching TanLevel. For
     * example, TanLevel 1 leaves only the slightly-tan image on circle_stroke_down. A level
     * outside 0 to 2 leaves none marked.
     */
    private void toggleTanType() {
        m_ImageSkintypeUnexposed.setBackgroundResource(R.drawable.circle_stroke_up);
        m_ImageSkintypeSlightlyTan.setBackgroundResource(R.drawable.circle_stroke_up);
        m_ImageSkintypeTanned.setBackgroundResource(R.drawable.circle_stroke_up);


        if (DorsalorApplication.CurrentUser.TanLevel == 0) {
            m_ImageSkintypeUnexposed.setBackgroundResource(R.drawable.circle_stroke_down);
        } else if (DorsalorApplication.CurrentUser.TanLevel == 1) {
            m_ImageSkintypeSlightlyTan.setBackgroundResource(R.drawable.circle_stroke_down);
        } else if (DorsalorApplication.CurrentUser.TanLevel == 2) {
            m_ImageSkintypeTanned.setBackgroundResource(R.drawable.circle_stroke_down);
        }
    }

    /**
     * With no stored account it calls logOut and returns without touching CurrentUser.
     */
    private void loadData() {
        String uuid = m_Pref.getString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, "");

        AccountData acc = new AccountRepository(getBaseContext()).getAccount();
        if (acc == null) {
            logOut();
            return;
        }

        // From EditUserActivity, CurrentUser is the user being edited, with its unsaved edits.
        if (getIntent().hasExtra("FROM_COIN") || getIntent().hasExtra("FROM_PLANNING"))
            DorsalorApplication.CurrentUser = acc.getUser(uuid);
    }

    @Override
    public void onBackPressed() {

        DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;

        Intent i;
        // FROM_COIN is tested first, so it wins when both extras are present. CLEAR_TOP returns to
        // an existing instance of the target.
        if (getIntent().hasExtra("FROM_COIN")) {
            i = new Intent(EditTanActivity.this.getBaseContext(), CoinActivity.class);
        } else if (getIntent().hasExtra("FROM_PLANNING")) {
            i = new Intent(EditTanActivity.this.getBaseContext(), PlanningActivity.class);
        } else {
            i = new Intent(EditTanActivity.this.getBaseContext(), EditUserActivity.class);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
}

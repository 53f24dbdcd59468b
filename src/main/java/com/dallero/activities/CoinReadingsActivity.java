/*
 * Lets the user pick a tan level and enter a reading, and shows a skin type value derived from
 * them. The reading is either a typed number or one of three answer buttons, depending on the
 * device type. onCreate loads the stored account and selected user into the shared
 * DorsalorApplication.CurrentUser, which the other methods read. OK copies the tan level and skin
 * type into that user and asks DorsalorService for UPDATE_USER. The receiver, registered only
 * between onResume and onPause, moves on to CoinActivity once UPDATE_USER_OK arrives. Cancel and
 * the header back button return to ExperienceQuestionActivity.
 */
package com.dallero.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.entity.uv.SPF;
import com.dallero.data.repository.AccountRepository;
import com.dallero.domain.services.common.DorsalorService;
import com.dallero.domain.services.uv.UVDataManager;
import com.dallero.utils.UtilsSharedPreferences;
import com.dallero.view.PopupSPFView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class CoinReadingsActivity extends BaseActivity {
    private LinearLayout skintypeUnexposed;
    private LinearLayout skintypeSlightTan;
    private LinearLayout skintypeTanned;
    private EditText etReadingsInput;
    private TextView m_TextMeasurement;

    private ImageView imageSkintypeUnexposed;
    private ImageView imageSkintypeSlightlyTan;
    private ImageView imageSkintypeTanned;

    /**
     * Last accepted reading, kept so a later tan-level tap can recompute with it.
     */
    private double currentCoinReading;
    /**
     * 0, 1 or 2, set by the three tap areas in that order.
     */
    private int tanLevel;
    /**
     * The value shown on screen and saved by OK. It starts as the user's stored skin type and is
     * replaced by calculateTanLevel.
     */
    private int skinType;
    private TextView tvSkinType;
    private TextView tvDoseQuestion;

    private ArrayList<Integer> m_SPFS = new ArrayList<>();
    /**
     * 0 stands for no SPF and is shown as NO.
     */
    private int m_CurrentSPFValue = 0;
    /**
     * 0 means no answer button chosen yet; 1 to 3 is the chosen button.
     */
    private int m_ButtonAnswer = 0;

    private Button btn1, btn2, btn3;
    private Button btnOk;
    private Button btnCancel;
    private Button btnSPF;

    private UtilsSharedPreferences m_Pref;

    private AccountData m_Account;

    private PopupSPFView m_PopupSPFView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 means no reading yet. A tan level tapped before any reading leaves the skin type.
        currentCoinReading = -1;
        setContentView(R.layout.activity_coin_reading);
        m_Pref = new UtilsSharedPreferences(getBaseContext());
        initLayout("Coin reading", this);

        getHeader().setTitle(getString(R.string.text_experience_header));
        getHeader().setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redirectToQuestionScreen();
            }
        });

        skintypeUnexposed = (LinearLayout) findViewById(R.id.skintype_unexposed);
        skintypeSlightTan = (LinearLayout) findViewById(R.id.skintype_slighttan);
        skintypeTanned = (LinearLayout) findViewById(R.id.skintype_tanned);

        imageSkintypeUnexposed = (ImageView) findViewById(R.id.image_skintype_unexposed);
        imageSkintypeSlightlyTan = (ImageView) findViewById(R.id.image_skintype_slightly_tan);
        imageSkintypeTanned = (ImageView) findViewById(R.id.image_skintype_tanned);

        etReadingsInput = (EditText) findViewById(R.id.coin_dose_input);
        m_TextMeasurement = (TextView) findViewById(R.id.measurements_explanation);
        tvSkinType = (TextView) findViewById(R.id.skin_type);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnOk = (Button) findViewById(R.id.btn_ok);
        btnSPF = (Button) findViewById(R.id.button_spf);
        m_PopupSPFView = (PopupSPFView) findViewById(R.id.popup_spf);

        tvDoseQuestion = (TextView) findViewById(R.id.dose_question);
        btn1 = (Button) findViewById(R.id.button1);
        btn2 = (Button) findViewById(R.id.button2);
        btn3 = (Button) findViewById(R.id.button3);

        // Must run before the next two lines because it replaces DorsalorApplication.CurrentUser.
        loadUser();
        // If loadUser found no account, it has called logOut and returned without setting a user.
        // In that case the rest of setup is skipped.
        if (isFinishing()) return;

        // Both start from the stored user, so the screen shows the saved skin type until a reading
        // arrives.
        tanLevel = DorsalorApplication.CurrentUser.TanLevel;
        skinType = DorsalorApplication.CurrentUser.SkinType;

        updateCurrentSkinType();
        toggleTanType();
        updateSPFButton();
        updateQuestion();

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's number is used as the reading. Example: stored skin type 2, tan
                // level 0 and button 3 give (2 + 0 + 3) % 6 = 5.
                m_ButtonAnswer = 1;
                updateQuestion();
                calculateTanLevel((double) m_ButtonAnswer);
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_ButtonAnswer = 2;
                updateQuestion();
                calculateTanLevel((double) m_ButtonAnswer);
            }
        });

        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_ButtonAnswer = 3;
                updateQuestion();
                calculateTanLevel((double) m_ButtonAnswer);
            }
        });

        // Cancel only hides the popup; the current SPF value stays.
        m_PopupSPFView.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_PopupSPFView.setVisibility(View.GONE);
            }
        });
        m_PopupSPFView.setOnOKClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Integer> selectedSPFs = m_PopupSPFView.getSelected();
                // A single 0 selection means no SPF; otherwise the first selected value becomes
                // the current one.
                if (selectedSPFs.size() == 1 && selectedSPFs.get(0) == 0) {
                    m_CurrentSPFValue = 0;
                } else {
                    m_CurrentSPFValue = selectedSPFs.get(0);
                }

                updateSPFButton();
                m_PopupSPFView.setVisibility(View.GONE);
            }
        });
        btnSPF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is put in single mode with a title and gets fresh SPF entries from
                // UVDataManager each time it opens.
                m_PopupSPFView.setSignleMode(true);
                m_PopupSPFView.setTitle(getString(R.string.spf_popup_text_recommend_coin));
                ArrayList<SPF> spfs = UVDataManager.getSPFs(getBaseContext());
                DorsalorApplication.logEvent("Action", "Show SPF popup");

                // Marks the entry equal to the current value so the popup opens with it chosen.
                for (SPF spf : spfs) {
                    if (spf.Value == m_CurrentSPFValue) {
                        spf.Selected = true;
                    }
                }
                m_PopupSPFView.setSPFs(spfs);
                m_PopupSPFView.setVisibility(View.VISIBLE);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                redirectToQuestionScreen();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveValues();
            }
        });

        // Positive numeric input is passed on, anything else becomes -1 and is ignored
        RxTextView.textChanges(etReadingsInput)
                .flatMap(charSequence -> {
                    // Runs for every text change. The debounce that follows passes on only the
                    // last value once typing has paused for 500 ms. Results are observed on the
                    // main thread because calculateTanLevel updates views. Example: typing 4, 4.,
                    // 4.5 quickly delivers only 4.5.
                    String text = charSequence.toString();
                    try {
                        Double currentDoesInputNumber = Double.parseDouble(text);
                        if (currentDoesInputNumber > 0) {
                            return Observable.just(currentDoesInputNumber);
                        }
                    } catch (NumberFormatException e) {
                    }

                    return Observable.just(-1d);
                })
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(number -> {
                    if (number != -1d) {
                        calculateTanLevel(number);
                    }
                });

        skintypeUnexposed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap area sets its level, redraws the highlight and recomputes with the last
                // reading.
                tanLevel = 0;
                toggleTanType();
                calculateTanLevel(currentCoinReading);
            }
        });

        skintypeSlightTan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tanLevel = 1;
                toggleTanType();
                calculateTanLevel(currentCoinReading);
            }
        });

        skintypeTanned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tanLevel = 2;
                toggleTanType();
                calculateTanLevel(currentCoinReading);
            }
        });
    }

    private void updateQuestion() {
        // DeviceType 0 or 2 asks for one of three answer buttons; any other type asks for a typed
        // reading. Only one kind of input is visible at a time.
        if (DorsalorApplication.CurrentUser.DeviceType == 0 || DorsalorApplication.CurrentUser.DeviceType == 2) {
            tvDoseQuestion.setText(getString(R.string.text_coin_readings_questions_bt));
            etReadingsInput.setVisibility(View.GONE);

            btn1.setVisibility(View.VISIBLE);
            btn2.setVisibility(View.VISIBLE);
            btn3.setVisibility(View.VISIBLE);
        } else {
            tvDoseQuestion.setText(getString(R.string.text_coin_readings_questions));
            etReadingsInput.setVisibility(View.VISIBLE);

            btn1.setVisibility(View.GONE);
            btn2.setVisibility(View.GONE);
            btn3.setVisibility(View.GONE);
        }

        // Highlights only the chosen button; with 0 no button is highlighted.
        if (m_ButtonAnswer == 0) {
            toggleButton(btn1, false);
            toggleButton(btn2, false);
            toggleButton(btn3, false);
        } else if (m_ButtonAnswer == 1) {
            toggleButton(btn1, true);
            toggleButton(btn2, false);
            toggleButton(btn3, false);
        } else if (m_ButtonAnswer == 2) {
            toggleButton(btn1, false);
            toggleButton(btn2, true);
            toggleButton(btn3, false);
        } else if (m_ButtonAnswer == 3) {
            toggleButton(btn1, false);
            toggleButton(btn2, false);
            toggleButton(btn3, true);
        }
    }

    private void toggleButton(Button p_Button, boolean p_Selected) {
        if (p_Selected) {
            // Selected buttons get white text on the pressed drawable; the others get the app
            // colour on the normal drawable.
            p_Button.setTextColor(Color.parseColor("#FFFFFF"));
            p_Button.setBackground(getResources().getDrawable(R.drawable.button_orange_down));
        } else {
            p_Button.setTextColor(getResources().getColor(R.color.colorDorsalor));
            p_Button.setBackground(getResources().getDrawable(R.drawable.button_orange));
        }
    }

    /**
     * Only UPDATE_USER_OK is registered for this receiver. On delivery it hides progress, shows a
     * toast and moves to CoinActivity.
     */
    private BroadcastReceiver m_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();
            if (intent.getAction().equals("UPDATE_USER_OK")) {
                showToast(getString(R.string.text_edit_user_updated), Toast.LENGTH_SHORT);
                redirectToCoinActivity();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("UPDATE_USER_OK");
        // Registered on every resume and removed in onPause, so the save result is only handled
        // while the screen is in front.
        registerReceiver(m_Receiver, intentFilter);

        String txt = getString(R.string.text_calculation_explanation);
        // The X placeholder in the explanation text is replaced by a device name chosen with the
        // same DeviceType rule as updateQuestion.
        if (DorsalorApplication.CurrentUser.DeviceType == 0 || DorsalorApplication.CurrentUser.DeviceType == 2) {
            txt = txt.replace("X", "SunSense Pro");
        } else {
            txt = txt.replace("X", "SunSense One");
        }
        m_TextMeasurement.setText(txt);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(m_Receiver);
    }

    private void saveValues() {
        // Writes into the shared CurrentUser before starting the service. The service intent
        // carries only the UPDATE_USER category, and progress stays up until the receiver hides
        // it.
        DorsalorApplication.CurrentUser.TanLevel = this.tanLevel;
        DorsalorApplication.CurrentUser.SkinType = this.skinType;
        showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);
        Intent intent = new Intent(getBaseContext(), DorsalorService.class);
        intent.addCategory("UPDATE_USER");
        startService(intent);
    }


    private void redirectToQuestionScreen() {
        // Both redirects set the right swipe direction, bring the target up with CLEAR_TOP and
        // finish this screen.
        DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
        Intent intent = new Intent(getBaseContext(), ExperienceQuestionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void redirectToCoinActivity() {
        DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
        Intent intent = new Intent(getBaseContext(), CoinActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


    /**
     * Sets skinType from the user's stored skin type, the tan level and the reading, so the same
     * inputs always give the same result. Example: skin 3, tan 1, reading 4.5 gives 8.5 % 6 = 2.5,
     * cast to 2. The result is always 0 to 5. A tan level tapped before any reading (-1) changes
     * nothing.
     */
    private void calculateTanLevel(Double coinOutput) {
        if (coinOutput == -1d) return;
        currentCoinReading = coinOutput;
        Integer newTanLevel = (int) ((DorsalorApplication.CurrentUser.SkinType + tanLevel + coinOutput) % 6);

        // Java's % keeps the sign of the dividend, so a negative sum gives a negative result; it
        // is made positive here.
        if (newTanLevel < 0) {
            newTanLevel = newTanLevel * -1;
        }

        skinType = newTanLevel;

        updateCurrentSkinType();
    }

    private void updateCurrentSkinType() {
        tvSkinType.setText(String.valueOf(skinType));
    }

    private void loadUser() {
        AccountRepository accountRepository = new AccountRepository(getBaseContext());
        // Falls back to an empty string when no user is selected, and getUser receives that value.
        String s_CurrentSelectedUser = m_Pref.getString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, "");

        m_Account = accountRepository.getAccount();

        // With no stored account, logOut is called and CurrentUser is left as it was.
        if (m_Account == null) {
            logOut();
            return;
        }
        m_SPFS = UVDataManager.getSPFProducts(getBaseContext(), m_Account.SPF);

        // Replaces the shared CurrentUser, which the rest of this screen reads.
        DorsalorApplication.CurrentUser = m_Account.getUser(s_CurrentSelectedUser);
    }

    private void updateSPFButton() {
        if (m_CurrentSPFValue == 0) {
            btnSPF.setText("NO");
        } else {
            btnSPF.setText(m_CurrentSPFValue + "");
        }
    }

    private void toggleTanType() {
        // All three are reset first, then only the one matching tanLevel is marked. A level
        // outside 0 to 2 leaves none marked.
        imageSkintypeUnexposed.setBackgroundResource(R.drawable.circle_stroke_up);
        imageSkintypeSlightlyTan.setBackgroundResource(R.drawable.circle_stroke_up);
        imageSkintypeTanned.setBackgroundResource(R.drawable.circle_stroke_up);

        if (tanLevel == 0) {
            imageSkintypeUnexposed.setBackgroundResource(R.drawable.circle_stroke_down);
        } else if (tanLevel == 1) {
            imageSkintypeSlightlyTan.setBackgroundResource(R.drawable.circle_stroke_down);
        } else if (tanLevel == 2) {
            imageSkintypeTanned.setBackgroundResource(R.drawable.circle_stroke_down);
        }
    }
}

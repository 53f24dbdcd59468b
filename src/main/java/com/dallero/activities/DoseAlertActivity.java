/*
 * Full-screen dose alert that shows the DOSE_TEXT extra, wakes the display and appears over the
 * lock screen. DorsalorRingService is started on each onResume and stopped in onPause and by the
 * OK button, which then returns to CoinActivity. A delayed task also closes the screen if OK is
 * never pressed.
 */
package com.dallero.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dorsalor.suncoach.R;
import com.dallero.domain.services.alarm.DorsalorRingService;
import com.dallero.utils.Utils;

public class DoseAlertActivity extends BaseActivity {
    private Button m_ButtonOk;
    private TextView m_TextDoseAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dose_alert);
        initLayout("DoseAlertActivity", this);

        // Set in onCreate so the alert can show over a locked device and light the screen as soon
        // as it starts.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        m_ButtonOk = (Button) findViewById(R.id.button_ok);
        m_TextDoseAlert = (TextView) findViewById(R.id.text_dose_alert);
        getHeader().setMenuButtonVisible(View.INVISIBLE);

        // A missing DOSE_TEXT extra leaves the text view empty.
        String text = getIntent().getStringExtra("DOSE_TEXT");
        m_TextDoseAlert.setText(text);

        m_ButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ring is stopped here and again by onPause when the screen goes; stopping a
                // service that is not running has no effect.
                stopRingTone();
                Intent intent = new Intent(v.getContext(), CoinActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        // Close the alert screen automatically after two minutes
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Utils.log("Stop screen");

                // finish from this task also leads to onPause, which stops the ring.
                finish();
            }
        }, 120000L);
    }

    /**
     * Exceptions from stopService are swallowed, so leaving the screen does not fail because of
     * the ring service.
     */
    private void stopRingTone() {
        try {
            Intent intent = new Intent(getBaseContext(), DorsalorRingService.class);
            stopService(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Started on every resume, so the ring starts again if the alert returns to the front
        // before OK or the timeout.
        Intent intent = new Intent(getBaseContext(), DorsalorRingService.class);
        startService(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRingTone();
    }
}

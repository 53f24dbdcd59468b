/*
 * Shows one of two device descriptions, chosen in onResume from the intent's TYPE extra, with the
 * matching title, image, paragraphs and button text. For type 1 the OK button stores the type as
 * the current user's DeviceType and returns to EditUserActivity. For any other type it opens
 * ConnectActivity instead. The header back button and the system back key both return to
 * EditUserActivity without storing anything.
 */
package com.dallero.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;

public class CoinProductActivity extends BaseActivity {

    private Button m_ButtonOk;
    private ImageView m_ImageCoin;
    private TextView m_TextP1;
    private TextView m_TextP2;

    /**
     * 1 selects the first description and any other value the second. It is overwritten from the
     * intent on each resume.
     */
    private int m_Type = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_product);
        initLayout("CoinProductActivity", this);

        getHeader().setTitle(getString(R.string.text_coin_classic));
        getHeader().setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redirectBack(false);
            }
        });

        m_ButtonOk = (Button) findViewById(R.id.btn_ok);
        m_ImageCoin = (ImageView) findViewById(R.id.image_coin);
        m_TextP1 = (TextView) findViewById(R.id.coin_first_paragraph);
        m_TextP2 = (TextView) findViewById(R.id.coin_second_paragraph);

        m_ButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 1 stores the type and leaves. Any other type opens ConnectActivity without
                // finishing this screen, so it stays on the back stack.
                if (m_Type == 1) {
                    redirectBack(true);
                } else {
                    DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
                    Intent intent = new Intent(v.getContext(), ConnectActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // A missing TYPE extra falls back to 1. This runs on resume, so m_Type and the views match
        // before the OK button can be tapped.
        m_Type = getIntent().getIntExtra("TYPE", 1);
        if (m_Type == 1) {
            getHeader().setTitle(getString(R.string.text_coin_classic));
            m_ButtonOk.setText(getString(R.string.button_ok));
            m_ImageCoin.setImageResource(R.drawable.coin_classic);
            m_TextP1.setText(getString(R.string.text_coin_classic_first_paragraph));
            m_TextP2.setText(getString(R.string.text_coin_classic_second_paragraph));
        } else {
            getHeader().setTitle(getString(R.string.text_coin_bt));
            m_ButtonOk.setText(getString(R.string.button_connect));
            m_ImageCoin.setImageResource(R.drawable.coin_bt);
            m_TextP1.setText(getString(R.string.text_coin_bt_first_paragraph));
            m_TextP2.setText(getString(R.string.text_coin_bt_second_paragraph));
        }
    }

    @Override
    public void onBackPressed() {
        redirectBack(false);
    }

    /**
     * Shared by the header back, the system back and OK for type 1. Only OK passes true, so
     * leaving any other way keeps the user's DeviceType as it was.
     */
    private void redirectBack(boolean p_DoSave) {
        if (p_DoSave) {
            DorsalorApplication.CurrentUser.DeviceType = m_Type;
        }
        DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
        Intent intent = new Intent(getBaseContext(), EditUserActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}

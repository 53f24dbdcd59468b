/*
 * Shows the photo from the shared temporary file and lets the user accept or cancel it. OK copies
 * the temporary file name into the shared current file name and returns RESULT_OK. Cancel, the
 * header back button and the system back all set RESULT_CANCELED and open the edit or create user
 * screen, depending on EDIT_USER. The image is reloaded from the temporary file on every resume.
 */
package com.dallero.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;

public class CropPhotoActivity extends BaseActivity {
    private Button m_ButtonCancel;
    private Button m_ButtonOk;
    private ImageView m_ImagePhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_crop_photo);
        initLayout("CropPhotoActivity", this);

        getHeader().setTitle(getString(R.string.text_crop_photo_activity));
        getHeader().setMenuButtonVisible(View.INVISIBLE);
        getHeader().setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        m_ImagePhoto = (ImageView) findViewById(R.id.image_photo);
        m_ButtonOk = (Button) findViewById(R.id.button_ok);
        m_ButtonCancel = (Button) findViewById(R.id.button_cancel);
        m_ButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DorsalorApplication.logEvent("Action", "OK");
                // Accepting only swaps the shared name; the caller is expected to read
                // CurrentFilename after RESULT_OK.
                DorsalorApplication.CurrentFilename = DorsalorApplication.CurrentTempFilename;
                setResult(RESULT_OK);
                finish();
            }
        });
        m_ButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DorsalorApplication.logEvent("Action", "Cancel");
                goBack();
            }
        });
        DorsalorApplication.logScreen(this, "Photo");
    }


    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    private void loadData() {
        m_ImagePhoto.setImageBitmap(DorsalorApplication.getBitmapFromFile(DorsalorApplication.CurrentTempFilename, 1));
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    private void goBack() {
        // The result is set before finish so a caller that used startActivityForResult sees the
        // cancel, even though the user screen is also started here with CLEAR_TOP.
        setResult(RESULT_CANCELED);
        DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
        Intent i;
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

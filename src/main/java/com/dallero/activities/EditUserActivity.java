/*
 * Lets the user edit the profile held in DorsalorApplication.CurrentUser: name, age, device type
 * and photo, with links to the tan, skin type and sensitivity screens. Click handlers either
 * change CurrentUser fields in memory or start another screen and finish this one, and loadData
 * and markButtons redraw every view from CurrentUser. Saving and photo processing go through
 * DorsalorService: save and onActivityResult start it with a category, and its reply broadcasts
 * reach m_Receiver, which redraws the screen. m_Receiver is registered in onResume and
 * unregistered in onPause, and m_CoinService is created in onResume, so save and the unpair dialog
 * rely on onResume having run. The photo flow runs permission checks, camera capture, service
 * processing, cropping, and finally an update of Photo.
 */
package com.dallero.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.repository.CoinReadingUVIRepository;
import com.dallero.data.repository.DataAccess;
import com.dallero.domain.services.alarm.DorsalorAlarms;
import com.dallero.domain.services.common.DorsalorService;
import com.dallero.domain.services.sunsensepro.CoinService;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;
import com.dallero.view.OnDismissListener;
import com.dallero.view.DorsalorEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class EditUserActivity extends BaseActivity {

    //	View
    private RelativeLayout m_LayoutPhoto;
    private LinearLayout m_LayoutCamera;
    private ImageView m_ImagePhotoBack;
    private ImageView m_ImagePhoto;
    private DorsalorEditText m_EditName;
    private TextView m_EditTan;
    private TextView m_TextWristband;
    private TextView m_TextYearOfBirth;
    private TextView m_TextSkinType;
    private TextView m_TextSensitivity;
    private Button m_ButtonSave;
    private Button m_ButtonNone;
    private Button m_ButtonSunSenseOne;
    private Button m_ButtonSunSensePro;

    /**
     * Overlay holding the age list; showList makes it visible, and picking an item or pressing
     * back hides it.
     */
    private RelativeLayout m_LayoutList;
    private ListView m_ListYear;
    /**
     * Holds the strings "3" to "100", filled once in onCreate, so item i is the age i+3; showList
     * and loadData both rely on that range.
     */
    private ArrayList<String> m_Items;
    private ArrayAdapter<String> m_Adapter;


    //	Object
    private CoinService m_CoinService;

    /**
     * Set by save and read by m_Receiver on UPDATE_USER_OK; true leaves the screen after a
     * successful save, and false, as passed by the unpair dialog, keeps the user here.
     */
    private boolean m_GoBack = true;

    /**
     * The list is created here, before onCreate passes it to the ArrayAdapter, which shows this
     * same list instance.
     */
    public EditUserActivity() {
        m_Items = new ArrayList<String>();
    }

    /**
     * Binds the views and attaches the listeners. Each navigation handler sets SwipeDirection,
     * starts its target with CLEAR_TOP and finishes this activity.
     */
    @SuppressLint("ClickableViewAccessibility")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_user);
        this.initLayout("EditUserActivity", this);

        getHeader().setTitle(getString(R.string.text_edit_user_activity));
        getHeader().setMenuButtonVisible(View.INVISIBLE);
        // The header back button and onBackPressed, when the age list is hidden, both end in
        // goBack.
        getHeader().setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        m_LayoutPhoto = (RelativeLayout) findViewById(R.id.layout_photo_circle);
        m_LayoutCamera = (LinearLayout) findViewById(R.id.layout_camera);
        m_ImagePhotoBack = (ImageView) findViewById(R.id.image_photo_back);
        m_ImagePhoto = (ImageView) findViewById(R.id.image_photo);
        m_EditName = (DorsalorEditText) findViewById(R.id.edit_name);
        m_TextYearOfBirth = (TextView) findViewById(R.id.edit_year);
        m_TextSkinType = (TextView) findViewById(R.id.edit_skintype);
        m_TextSensitivity = (TextView) findViewById(R.id.edit_sensitivity);
        m_TextWristband = (TextView) findViewById(R.id.edit_wristband);
        m_ButtonSave = (Button) findViewById(R.id.button_save);
        m_ButtonNone = (Button) findViewById(R.id.button_none);
        m_ButtonSunSenseOne = (Button) findViewById(R.id.btn_coin_classic);
        m_ButtonSunSensePro = (Button) findViewById(R.id.btn_coin_bt);
        m_EditTan = (TextView) findViewById(R.id.edit_tan);

        m_LayoutList = (RelativeLayout) findViewById(R.id.layout_list);
        m_ListYear = (ListView) findViewById(R.id.list_year);
        m_Adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.text_list_item, m_Items);
        m_ListYear.setAdapter(m_Adapter);

        m_EditTan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
                Intent i = new Intent(getBaseContext(), EditTanActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        });

        m_ButtonNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 2 is the paired Pro coin, which markButtons highlights on the Pro button;
                // leaving it must go through the unpair dialog. Any other type is reset in memory
                // only and is persisted by a later Save.
                if (DorsalorApplication.CurrentUser.DeviceType == 2)
                    showWarningDialog(0);
                else {
                    DorsalorApplication.CurrentUser.DeviceType = 0;
                    DorsalorApplication.CurrentUser.CoinUUID = "";
                    DorsalorApplication.CurrentUser.DeviceReapplyAlert = false;
                    DorsalorApplication.CurrentUser.DeviceDoseAlert = false;

                    markButtons();
                }
            }
        });
        m_ButtonSunSenseOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From type 2 the dialog sets type 1 and saves without opening the product screen;
                // otherwise CoinProductActivity opens with TYPE 1.
                if (DorsalorApplication.CurrentUser.DeviceType == 2)
                    showWarningDialog(1);
                else {
                    DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
                    Intent i = new Intent(getBaseContext(), CoinProductActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("TYPE", 1);
                    startActivity(i);
                    finish();
                }
            }
        });
        m_ButtonSunSensePro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
                // A user already on type 2 gets DeviceActivity for the paired coin; any other type
                // opens the product screen with TYPE 2.
                if (DorsalorApplication.CurrentUser.DeviceType == 2) {
                    Intent i = new Intent(getBaseContext(), DeviceActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                } else {
                    Intent i = new Intent(getBaseContext(), CoinProductActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("TYPE", 2);
                    startActivity(i);
                    finish();
                }
            }
        });
        m_ButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(true);
            }
        });
        m_LayoutPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCamera();
            }
        });
        m_TextSensitivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DorsalorApplication.logEvent("Action", "Edit User Sensitivity");
                DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
                Intent i = new Intent(view.getContext(), EditSensitivityActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        });
        m_TextSkinType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DorsalorApplication.logEvent("Action", "Edit User Skin Type");
                DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
                Intent i = new Intent(view.getContext(), CreateUserSkintypeActivity.class);
                i.putExtra("EDIT_USER", true);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        });

        m_ListYear.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item text is an age, so subtracting it from the current year stores a birth
                // year in YearOfBirth; picking "30" stores the current year minus 30, and loadData
                // later reverses this to show "30" again.
                String year = m_Items.get(position);
                int y = Integer.parseInt(year);

                Calendar cal = Calendar.getInstance();
                int current_year = cal.get(Calendar.YEAR);
                int age = current_year - y;

                Utils.log("Set year " + age);
                DorsalorApplication.CurrentUser.YearOfBirth = age;

                // Hiding the overlay before loadData leaves the redrawn form visible.
                m_LayoutList.setVisibility(View.GONE);

                loadData();
            }
        });

        // Adds 98 entries, ages 3 through 100; the loops in showList and loadData use the same
        // bounds to map an age to its index.
        m_Items.clear();
        for (int i = 3; i <= 100; i++)
            m_Items.add("" + i);

        // The adapter wraps m_Items itself, so in-place changes to the list need this notify
        // before the ListView shows them.
        m_Adapter.notifyDataSetChanged();

        m_TextWristband.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DorsalorApplication.logEvent("Action", "Edit User Wristband");
                // Tapping the wristband row only shows a toast and changes no user data.
                showToast(getString(R.string.text_connect_wristband), Toast.LENGTH_SHORT);
            }
        });
        m_EditName.setOnDissmissListener(new OnDismissListener() {
            @Override
            public void onDissmiss() {
                DorsalorApplication.logEvent("Action", "Edit User Name");
                // Typed text reaches CurrentUser.Name only when the field fires its dismiss
                // callback.
                DorsalorApplication.CurrentUser.Name = m_EditName.getText().toString();
            }
        });
        m_TextYearOfBirth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored birth year is turned back into an age so showList can scroll to it.
                Calendar cal = Calendar.getInstance();
                int current_year = cal.get(Calendar.YEAR);
                int age = current_year - DorsalorApplication.CurrentUser.YearOfBirth;
                showList(age);
            }
        });

        DorsalorApplication.logScreen(this, "Edit User");
    }

    /**
     * Records go_back for m_Receiver, then, only when a network is available, shows a blocking
     * progress dialog, persists coins through m_CoinService and starts DorsalorService with
     * UPDATE_USER. The result arrives later as UPDATE_USER_OK or UPDATE_USER_FAILED.
     */
    private void save(boolean go_back) {
        m_GoBack = go_back;

        // Offline, only a toast is shown and CurrentUser keeps its edits in memory.
        if (Utils.isNetworkAvailable(getBaseContext())) {
            DorsalorApplication.logEvent("Action", "Save User");
            showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);

            Intent service = new Intent(getBaseContext(), DorsalorService.class);
            service.addCategory("UPDATE_USER");

            // Coins are saved through m_CoinService before the update service is started.
            m_CoinService.SaveCoins();

            startService(service);
        } else
            showToast(getString(R.string.text_no_network), Toast.LENGTH_SHORT);
    }

//    ALERT DIALOG

    private void showWarningDialog(final int new_type) {
        // new_type is 0 from the None button or 1 from the SunSense One button. Yes runs the
        // unpair steps in order: remove the user's service, delete the coin, call removeLike on
        // the preferences with the user UUID, delete stored coin readings, then set the new type,
        // clear CoinUUID and call save(false) so the screen stays open.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.text_warning));
        dialog.setMessage("User is paired with a SunSense Pro coin. Do you want to unpair?");
        dialog.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

                DorsalorApplication.removeServiceForUser(DorsalorApplication.CurrentUser.UserUuid);

                m_CoinService.DeleteCoinForUser(DorsalorApplication.CurrentUser.UserUuid);

                UtilsSharedPreferences _prefs = new UtilsSharedPreferences(getBaseContext());
                _prefs.removeLike(DorsalorApplication.CurrentUser.UserUuid);

                CoinReadingUVIRepository _coinReadingRepository = new CoinReadingUVIRepository(DataAccess.Database, getBaseContext(), DorsalorApplication.LockDB);
                _coinReadingRepository.deleteCoinReadings(DorsalorApplication.CurrentUser.UserUuid);

                DorsalorApplication.CurrentUser.DeviceType = new_type;
                DorsalorApplication.CurrentUser.CoinUUID = "";


                save(false);
            }
        });
        // Cancel only closes the dialog, leaving the pairing and DeviceType as they were.
        dialog.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });

        dialog.create().show();
    }

    private void showMessageDialog(String message, final int type) {
        // Non-cancelable, so the user must press OK. OK then sends the permission request matching
        // type, 1 for camera and 2 for storage; any other type just closes the dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(getString(R.string.app_name));
        alertDialog.setMessage(message);

        alertDialog.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (type == 1)
                    ActivityCompat.requestPermissions(EditUserActivity.this, new String[]{android.Manifest.permission.CAMERA}, GlobalConstants.REQUEST_PERMISSION_CAMERA);
                else if (type == 2)
                    ActivityCompat.requestPermissions(EditUserActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, GlobalConstants.REQUEST_PERMISSION_STORAGE);
            }
        });
        alertDialog.create().show();
    }

//    PICTURES

    private void showCamera() {
        // Permissions are checked in sequence, camera first, then storage. Each grant in
        // onRequestPermissionsResult calls showCamera again, so a user missing both goes through
        // two rounds before the camera opens. When a rationale should be shown, only a toast
        // appears and no request is made in that call.
        if (ContextCompat.checkSelfPermission(EditUserActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(EditUserActivity.this, Manifest.permission.CAMERA)) {
                showToast(getString(R.string.permisson_camera).replace("X", getString(R.string.app_name)), Toast.LENGTH_LONG);
            } else {
                showMessageDialog(getString(R.string.text_user_picture_warning), 1);
            }
        } else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showToast(getString(R.string.permisson_storage).replace("X", getString(R.string.app_name)), Toast.LENGTH_LONG);
            else
                showMessageDialog(getString(R.string.text_start_storage_warning), 2);
        } else {
            DorsalorApplication.logEvent("Action", "Edit User Picture");

            // The capture always goes to current_user.png in the app directory on external
            // storage, and any earlier file at that path is deleted first.
            File file = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.dorsalor_directory) + "/", "current_user.png");
            if (file.exists())
                file.delete();

            Uri mImageUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                mImageUri = FileProvider.getUriForFile(this, "com.getsunsense.coin.provider", file);
            else
                mImageUri = Uri.fromFile(file);

            // The path is stored in the application-wide CurrentTempFilename field, where it stays
            // after this activity is recreated.
            DorsalorApplication.CurrentTempFilename = file.getAbsolutePath();

            // removeBitmap is called for the current photo and the temp path before the camera
            // writes the new image.
            DorsalorApplication.removeBitmap(DorsalorApplication.CurrentUser.Photo, 4);
            DorsalorApplication.removeBitmap(DorsalorApplication.CurrentTempFilename, 1);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            // The result comes back to onActivityResult as REQUEST_CODE_ADD_PICTURE.
            this.startActivityForResult(intent, GlobalConstants.REQUEST_CODE_ADD_PICTURE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A grant calls showCamera again, which moves on to the storage check or to the camera. An
        // empty result array, as on a cancelled request, is handled as a denial.
        if (requestCode == GlobalConstants.REQUEST_PERMISSION_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                showCamera();
            else
                showToast(getString(R.string.permisson_camera_deny).replace("X", getString(R.string.app_name)), Toast.LENGTH_LONG);
        } else if (requestCode == GlobalConstants.REQUEST_PERMISSION_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                showCamera();
            else
                showToast(getString(R.string.permisson_storage_deny).replace("X", getString(R.string.app_name)), Toast.LENGTH_LONG);
        }
    }

//    LIST

    private void showList(int age) {
        // An age of 0, which happens when YearOfBirth equals the current year, becomes 20 and
        // selects index 17. Ages 3 to 100 map to index age-3; any other age, including the full
        // current year when YearOfBirth is 0, leaves index at 98, one past the last item.
        if (age == 0)
            age = 20;

        int index = 0;
        for (int i = 3; i <= 100; i++) {
            if (i == age)
                break;
            index++;
        }
        m_ListYear.setSelection(index);

        m_LayoutList.setVisibility(View.VISIBLE);
    }


//	BASE ACTIVITY EVENTS

    @Override
    public void onResume() {
        // Runs on every resume: creates a new CoinService, registers the receiver for the four
        // service replies and redraws, so changes made to CurrentUser by other screens appear
        // here.
        super.onResume();

        m_CoinService = new CoinService(getBaseContext());

        IntentFilter filter = new IntentFilter();
        filter.addAction("HANDLE_IMAGE_OK");
        filter.addAction("HANDLE_IMAGE_FAILED");
        filter.addAction("UPDATE_USER_OK");
        filter.addAction("UPDATE_USER_FAILED");
        registerReceiver(m_Receiver, filter);

        loadData();
        markButtons();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Exceptions from hideProgress or unregisterReceiver are ignored, so pausing always
        // finishes.
        try {
            hideProgress();
            unregisterReceiver(m_Receiver);
        } catch (Exception ex) {
        }
    }

    /**
     * Handles DorsalorService replies. HANDLE_IMAGE_OK opens cropping and UPDATE_USER_OK confirms
     * the save. HANDLE_IMAGE_FAILED and UPDATE_USER_FAILED both fall to the last branch, which
     * shows the MSG extra and calls checkAuth.
     */
    private BroadcastReceiver m_Receiver = new BroadcastReceiver() {

        // The progress dialog is hidden for every reply, since both service calls show one before
        // starting. The redraw at the end also runs for every reply, including after a successful
        // save has already started leaving.
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();

            Utils.log("RECEIVED GOT " + intent.getAction());

            if (intent.getAction().equals("HANDLE_IMAGE_OK")) {
                Intent i = new Intent(getBaseContext(), CropPhotoActivity.class);
                i.putExtra("EDIT_USER", true);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The cropper's result returns to onActivityResult as REQUEST_CODE_EDIT_PICTURE,
                // where Photo is updated.
                startActivityForResult(i, GlobalConstants.REQUEST_CODE_EDIT_PICTURE);
            } else {
                if (intent.getAction().equals("UPDATE_USER_OK")) {
                    showToast(getString(R.string.text_edit_user_updated), Toast.LENGTH_SHORT);
                    // After a confirmed update, coin state is reloaded through initCoins before
                    // any navigation.
                    DorsalorApplication.initCoins(getBaseContext());

                    // False only when save was called from the unpair dialog, so the user stays to
                    // see the new device type.
                    if (m_GoBack)
                        onBackPressed();
                } else {
                    // The failure message comes from the broadcast's MSG extra and is shown before
                    // checkAuth runs.
                    String msg = intent.getStringExtra("MSG");
                    showToast(msg, Toast.LENGTH_SHORT);

                    checkAuth();
                }
            }

            loadData();
            markButtons();
        }
    };

    /**
     * Highlights the one button matching DeviceType 0, 1 or 2; any other value leaves all three
     * styles as they were. With no current user the activity closes.
     */
    private void markButtons() {
        if (DorsalorApplication.CurrentUser != null) {
            if (DorsalorApplication.CurrentUser.DeviceType == 0) {
                toggleButton(m_ButtonSunSensePro, false);
                toggleButton(m_ButtonSunSenseOne, false);
                toggleButton(m_ButtonNone, true);
            } else if (DorsalorApplication.CurrentUser.DeviceType == 1) {
                toggleButton(m_ButtonSunSenseOne, true);
                toggleButton(m_ButtonSunSensePro, false);
                toggleButton(m_ButtonNone, false);
            } else if (DorsalorApplication.CurrentUser.DeviceType == 2) {
                toggleButton(m_ButtonSunSenseOne, false);
                toggleButton(m_ButtonSunSensePro, true);
                toggleButton(m_ButtonNone, false);
            }
        } else
            finish();
    }

    @SuppressWarnings("deprecation")
    private void toggleButton(Button button, boolean is_true) {
        if (is_true) {
            button.setTextColor(Color.parseColor("#FFFFFF"));
            button.setBackground(getResources().getDrawable(R.drawable.button_orange_down));
        } else {
            button.setTextColor(getResources().getColor(R.color.colorDorsalor));
            button.setBackground(getResources().getDrawable(R.drawable.button_orange));
        }
    }

    /**
     * Fills every field from CurrentUser and logs out when there is none. Photo is compared with
     * equals, so it has to be non-null.
     */
    private void loadData() {
        Utils.log("loadData");
        if(DorsalorApplication.CurrentUser == null){
            logOut();
        } else {
            m_EditTan.setText(getString(R.string.text_current_tan_level) + " " + getTanLevelString());

            // A non-empty Photo hides the camera placeholder and shows the image, and an empty one
            // shows the placeholder instead.
            if (!DorsalorApplication.CurrentUser.Photo.equals("")) {
                m_LayoutCamera.setVisibility(View.GONE);
                m_ImagePhoto.setImageBitmap(DorsalorApplication.getBitmapFromFile(DorsalorApplication.CurrentUser.Photo, 4));
                m_ImagePhotoBack.setVisibility(View.VISIBLE);
            } else {
                m_LayoutCamera.setVisibility(View.VISIBLE);
                m_ImagePhotoBack.setVisibility(View.GONE);
            }

            m_EditName.setText(DorsalorApplication.CurrentUser.Name);

            int y = DorsalorApplication.CurrentUser.YearOfBirth;
            // A YearOfBirth of 0 or less shows only the label. Otherwise the age is recovered and
            // looked up: age 30 gives index 27 and the text "30", while an age outside 3 to 100
            // leaves index at 98, equal to m_Items.size(), so the raw age is shown.
            if (y > 0) {
                Calendar cal = Calendar.getInstance();
                int current_year = cal.get(Calendar.YEAR);
                int age = current_year - y;

                int index = 0;
                for (int i = 3; i <= 100; i++) {
                    if (i == age)
                        break;
                    index++;
                }

                m_TextYearOfBirth.setText(getString(R.string.text_profile_year_of_birth) + ": " + (index < m_Items.size() ? m_Items.get(index) : "" + age));
            } else
                m_TextYearOfBirth.setText(getString(R.string.text_profile_year_of_birth));

            // SunSense builds show the value from getSkinTypeSunSense, and others show the raw
            // SkinType field.
            if (Utils.isSunSense(getBaseContext()))
                m_TextSkinType.setText(getString(R.string.text_edit_user_skintype) + ": " + DorsalorApplication.CurrentUser.getSkinTypeSunSense());
            else
                m_TextSkinType.setText(getString(R.string.text_edit_user_skintype) + ": " + DorsalorApplication.CurrentUser.SkinType);

            String sens = "";
            // Zero shows "0 %" without calling getSensitivity, positive values get an explicit
            // "+", and negative values use the text from getSensitivity as returned.
            if (DorsalorApplication.CurrentUser.Sensitivity == 0)
                sens = "0 %";
            else if (DorsalorApplication.CurrentUser.Sensitivity > 0)
                sens = "+" + Utils.getSensitivity(getBaseContext(), DorsalorApplication.CurrentUser.Sensitivity) + " %";
            else if (DorsalorApplication.CurrentUser.Sensitivity < 0)
                sens = Utils.getSensitivity(getBaseContext(), DorsalorApplication.CurrentUser.Sensitivity) + " %";
            m_TextSensitivity.setText(getString(R.string.text_edit_user_sensitivity) + ": " + sens);
        }
    }

//	PRIVATE METHODS

    private void goBack() {
        // Sets a rightward swipe and saves the notification settings before picking the target.
        // OpenedBy "EditUsers" or "Coin" returns to that screen; otherwise SunSense builds go to
        // PlanningActivity for a standalone user and to CoinActivity otherwise, and other builds
        // go to PlanningActivity. OpenedBy must be non-null because equals is called on it.
        DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;

        DorsalorAlarms.saveSunSenseNotifications(getBaseContext());

        Intent i;

        if (DorsalorApplication.OpenedBy.equals("EditUsers"))
            i = new Intent(getBaseContext(), EditUsersActivity.class);
        else if (DorsalorApplication.OpenedBy.equals("Coin"))
            i = new Intent(getBaseContext(), CoinActivity.class);
        else if (Utils.isSunSense(getBaseContext())) {
            if (Utils.isCurrentUserStandalone(getBaseContext()))
                i = new Intent(getBaseContext(), PlanningActivity.class);
            else
                i = new Intent(getBaseContext(), CoinActivity.class);
        } else
            i = new Intent(getBaseContext(), PlanningActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    private String getTanLevelString() {
        String ret;
        // TanLevel 0 is unexposed and 1 is slight tan; any other value, negative ones included, is
        // shown as deep tan.
        if (DorsalorApplication.CurrentUser.TanLevel == 0)
            ret = getString(R.string.text_unexposed);
        else if (DorsalorApplication.CurrentUser.TanLevel == 1)
            ret = getString(R.string.text_slight_tan);
        else
            ret = getString(R.string.text_deep_tan);

        return ret;
    }

//	BASE ACTIVITY OVERRIDES

    @Override
    public void onBackPressed() {
        // An open age list is closed first, and only a later back press leaves through goBack.
        if (m_LayoutList.getVisibility() == View.VISIBLE)
            m_LayoutList.setVisibility(View.GONE);
        else
            goBack();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This callback runs before onResume, so the photo change made here is drawn by the
        // loadData call in onResume.
        super.onActivityResult(requestCode, resultCode, data);

        Utils.log("onActivityResult " + requestCode);

        // A successful capture is handed to DorsalorService, whose HANDLE_IMAGE_OK broadcast then
        // opens CropPhotoActivity. A cancelled capture does nothing.
        if (requestCode == GlobalConstants.REQUEST_CODE_ADD_PICTURE && resultCode == RESULT_OK) {
            showProgress(getString(R.string.app_name), getString(R.string.text_profile_handle_image));

            Intent service = new Intent(getBaseContext(), DorsalorService.class);
            service.addCategory("HANDLE_IMAGE");
            startService(service);
        } else if (requestCode == GlobalConstants.REQUEST_CODE_EDIT_PICTURE && resultCode == RESULT_OK) {
            // After cropping, NewPhoto is set, removeBitmap is called for both the old photo and
            // CurrentFilename, and then Photo is pointed at CurrentFilename.
            Utils.log("Refresh " + DorsalorApplication.CurrentFilename + " " + DorsalorApplication.CurrentUser.Photo);
            DorsalorApplication.CurrentUser.NewPhoto = true;

            DorsalorApplication.removeBitmap(DorsalorApplication.CurrentUser.Photo, 4);
            DorsalorApplication.removeBitmap(DorsalorApplication.CurrentFilename, 4);

            DorsalorApplication.CurrentUser.Photo = DorsalorApplication.CurrentFilename;
        }
    }
}

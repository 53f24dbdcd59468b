/*
 * Sign-up screen that collects a name, an age picked from a 0 to 100 list and an optional camera
 * photo, writing each into the shared static DorsalorApplication.CurrentUser as it changes. A
 * photo goes through a chain: the camera app writes the file, DorsalorService is started, its
 * result broadcast reaches m_Receiver, which opens CropPhotoActivity, whose result sets
 * CurrentUser.Photo. loadData redraws the screen from CurrentUser after each step and on every
 * resume. The receiver is registered only between onResume and onPause, so result broadcasts are
 * seen only while this screen is in front.
 */
package com.dallero.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.domain.services.common.DorsalorService;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;
import com.dallero.view.InfoView;
import com.dallero.view.OnDismissListener;
import com.dallero.view.DorsalorEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * First sign-up step, collecting name, age and an optional photo into
 * DorsalorApplication.CurrentUser before moving on to CreateUserSkintypeActivity.
 */
public class CreateUserActivity extends BaseActivity {

	// Layout
	private LinearLayout m_LayoutDummy;
	private LinearLayout m_LayoutCamera;
	private RelativeLayout m_LayoutPhoto;
	private ImageView m_ImagePhoto;
	private DorsalorEditText m_EditTextName;
	private TextView m_TextYearOfBirth;
	private InfoView m_InfoView;
	private TextView m_TextQuestion;
	private Button m_ButtonNext;

	/**
	 * Overlay holding the age list; its visibility doubles as the "picker open" state that
	 * onBackPressed checks.
	 */
	private RelativeLayout m_LayoutList;
	private ListView m_ListYear;

	private ArrayAdapter<String> m_Adapter;
	/**
	 * Backing list shared with m_Adapter; it holds ages as strings, "0" to "100", so a list
	 * position equals the age it shows.
	 */
	private ArrayList<String> m_Items = new ArrayList<String>();

	// ====================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_user);
		initLayout("CraeteUserActivity", this);
		
		// The menu button is hidden, so only the back button leaves this screen from the header.
		getHeader().setMenuButtonVisible(View.INVISIBLE);
		getHeader().setTitle(getString(R.string.header_text_sign_up));
		getHeader().setBackButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		m_LayoutDummy = (LinearLayout) findViewById(R.id.layout_dummy);
		m_LayoutPhoto = (RelativeLayout) findViewById(R.id.layout_photo_circle);
		m_LayoutCamera = (LinearLayout) findViewById(R.id.layout_camera);
		m_ImagePhoto = (ImageView) findViewById(R.id.image_photo);

		m_EditTextName = (DorsalorEditText) findViewById(R.id.editText_name);
		m_TextYearOfBirth = (TextView) findViewById(R.id.text_year_of_birth);

		m_LayoutList = (RelativeLayout) findViewById(R.id.layout_list);
		m_ListYear = (ListView) findViewById(R.id.list_year);

		m_Adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.text_list_item, m_Items);
		m_ListYear.setAdapter(m_Adapter);

		m_InfoView = (InfoView) findViewById(R.id.view_info);
		m_TextQuestion = (TextView) findViewById(R.id.text_question_real);
		m_ButtonNext = (Button) findViewById(R.id.button_next);

		// Setup Info view
		m_InfoView.setInformation(getString(R.string.text_info_user));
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

		m_LayoutPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCamera();
			}
		});

		// When the name field is dismissed, the typed name is stored at once so loadData, which
		// rewrites the field from CurrentUser, does not lose it.
		m_EditTextName.setOnDissmissListener(new OnDismissListener() {
			@Override
			public void onDissmiss() {
				DorsalorApplication.CurrentUser.Name = m_EditTextName.getText().toString();
				m_EditTextName.clearFocus();
				
				InputMethodManager imm = (InputMethodManager) CreateUserActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(m_EditTextName.getWindowToken(), 0);
			}
		});

		m_ListYear.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The picked item is an age, not a year; for example picking "30" stores Age 30
				// and YearOfBirth as the current year minus 30.
				String year = m_Items.get(position);
				int age = Integer.parseInt(year);
				DorsalorApplication.CurrentUser.Age = age;

				Calendar cal = Calendar.getInstance();
				int c_year = cal.get(Calendar.YEAR);
				int year_of_birth = c_year - age;
				DorsalorApplication.CurrentUser.YearOfBirth = year_of_birth;
				
				m_LayoutList.setVisibility(View.GONE);
				loadData();
			}
		});

		// populate list
		m_Items.clear();
		// 101 entries, ages 0 to 100 inclusive, filled before any click can reach the list.
		for (int i = 0; i <= 100; i++) {
			m_Items.add("" + i);
		}
		m_Adapter.notifyDataSetChanged();

		// With no stored YearOfBirth the age passed is 0, which showList turns into a starting
		// position of 20.
		m_TextYearOfBirth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int age = 0;
				if (DorsalorApplication.CurrentUser.YearOfBirth > 0) {
					Calendar cal = Calendar.getInstance();
					int c_year = cal.get(Calendar.YEAR);

					age = c_year - DorsalorApplication.CurrentUser.YearOfBirth;
				}

				showList(age);
			}
		});

		// Checks run in order: under-age warning for users not signed in, then missing name, then
		// missing year, then infant age; only if all pass is the step saved.
		m_ButtonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DorsalorApplication.logEvent("Action", "Next");
				
				String name = m_EditTextName.getText().toString().trim();
				int year_of_birth = DorsalorApplication.CurrentUser.YearOfBirth;

				// The under-16 check uses the stored Age, while the later checks recompute age
				// from YearOfBirth; on this path the dialog's OK closes the whole screen.
				if (!Utils.isSignedIn(getBaseContext())) {
					if (year_of_birth > 0) {
						if (DorsalorApplication.CurrentUser.Age < 16) {
							String warning = getString(R.string.text_create_account_warning_under_age);
							showMessageDialog(warning, 0);
							return;
						}
					}
				}

				if (name.equals("")) {
					String warning = getString(R.string.text_profile_warning_name);
					showToast(warning, Toast.LENGTH_SHORT);
				} else {
					if (year_of_birth == 0) {
						String warning = getString(R.string.text_profile_warning_year);
						showToast(warning, Toast.LENGTH_SHORT);
					} else {
						Calendar cal = Calendar.getInstance();
						int c_year = cal.get(Calendar.YEAR);
						int age = c_year - year_of_birth;

						// An age of 0, 1 or 2 is refused here; an age of 3 goes on.
						if (age <= 2) {
							String warning = getString(R.string.text_profile_warning_infant);
							showToast(warning, Toast.LENGTH_SHORT);
						} else {
							Utils.log("SAVE YEAR " + DorsalorApplication.CurrentUser.YearOfBirth);

							DorsalorApplication.CurrentUser.Name = name;
							DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;

							Intent nextIntent = new Intent(CreateUserActivity.this, CreateUserSkintypeActivity.class);
							// CLEAR_TOP plus finish keeps one sign-up screen on the back stack at
							// a time.
							nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(nextIntent);
							finish();
						}
					}
				}
			}
		});
		
		DorsalorApplication.logScreen(this, "Create User");
	}

	// ====================================================================
	private void showMessageDialog(final String message, final int action) {
		// The dialog cannot be cancelled, so its action runs only through OK: 0 closes the screen,
		// 1 asks for the camera permission, 2 asks for the storage permission, and any other value
		// only dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(CreateUserActivity.this);
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				
				if (action == 0) {
					CreateUserActivity.this.finish();
				} else if (action == 1) {
					ActivityCompat.requestPermissions(CreateUserActivity.this, new String[] { Manifest.permission.CAMERA }, GlobalConstants.REQUEST_PERMISSION_CAMERA);
				} else if (action == 2) {
					ActivityCompat.requestPermissions(CreateUserActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, GlobalConstants.REQUEST_PERMISSION_STORAGE);
				}
			}
		});

		builder.create().show();
	}
	
	// ====================================================================
    private void showCamera() {
		// Camera permission is checked before storage, so a user lacking both is asked for the
		// camera first; onRequestPermissionsResult calls back into this method, which then reaches
		// the storage check.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, only a toast is shown and no permission request is made on
			// that tap.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
				String message = getString(R.string.permisson_camera).replace("X", getString(R.string.app_name));
				showToast(message, Toast.LENGTH_LONG);
			} else {
				String message = getString(R.string.text_user_picture_warning);
				showMessageDialog(message, 1);
			}
			return;
		}
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.permisson_storage).replace("X", getString(R.string.app_name));
				showToast(message, Toast.LENGTH_LONG);
			} else {
				String message = getString(R.string.text_start_storage_warning);
				showMessageDialog(message, 2);
			}
			return;
		}
		
		DorsalorApplication.logEvent("Action", "Add Picture");
		
		// The photo always goes to the same file name, so each new picture overwrites the last.
		File file = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.dorsalor_directory) + "/", "current_user.png");
		
		Uri imageUri;
		// From Android N on, a file URI passed to another app throws, so a content URI from the
		// FileProvider is used instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			imageUri = FileProvider.getUriForFile(this, "com.getsunsense.coin.provider", file);
		} else {
			imageUri = Uri.fromFile(file);
		}
		
		// The path is kept in shared static state before the camera opens so later steps of the
		// photo chain can find the file.
		DorsalorApplication.CurrentTempFilename = file.getAbsolutePath();

		// drop any cached bitmap for the temp file before taking a new picture
		DorsalorApplication.removeBitmap(DorsalorApplication.CurrentTempFilename, 1);

		// EXTRA_OUTPUT makes the camera write the full image to imageUri rather than return a
		// thumbnail in the result intent.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

		startActivityForResult(intent, GlobalConstants.REQUEST_CODE_ADD_PICTURE);
    }
    
	// ====================================================================
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// A grant re-runs showCamera from the top, so both permission checks are made again before
		// the camera opens; an empty result array counts as a denial.
		if (requestCode == GlobalConstants.REQUEST_PERMISSION_CAMERA) {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				showCamera();
			} else {
				String message = getString(R.string.permisson_camera_deny).replace("X", getString(R.string.app_name));
				showToast(message, Toast.LENGTH_LONG);
			}
		} else if (requestCode == GlobalConstants.REQUEST_PERMISSION_STORAGE) {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				showCamera();
			} else {
				String message = getString(R.string.permisson_storage_deny).replace("X", getString(R.string.app_name));
				showToast(message, Toast.LENGTH_LONG);
			}
		}
	}
	
	// ====================================================================
	private void showList(int age) {
		// Age 0 means "not chosen yet", so the list opens at 20 instead of the top.
		if (age == 0) {
			age = 20;
		}

		int i_year = 0;
		// Counting starts at 0, so the position equals the age for ages 0 to 100 and is 100 for any
		// other age. For example, age 20 gives position 20.
		for (int i = 0; i < 100; i++) {
			if (i == age) {
				break;
			}

			i_year++;
		}

		// Only scrolls the list so that row is in view; nothing is stored until an item is
		// clicked.
		m_ListYear.setSelection(i_year);
		m_LayoutList.setVisibility(View.VISIBLE);
	}

	// ====================================================================
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Utils.log("onActivityResult " + requestCode);

		// A new picture is handed to DorsalorService with the HANDLE_IMAGE category. The progress
		// dialog stays up until m_Receiver gets a result broadcast.
		if (requestCode == GlobalConstants.REQUEST_CODE_ADD_PICTURE && resultCode == RESULT_OK) {
			showProgress(getString(R.string.app_name), getString(R.string.text_profile_handle_image));

			Intent profileIntent = new Intent(getBaseContext(), DorsalorService.class);
			profileIntent.addCategory("HANDLE_IMAGE");
			startService(profileIntent);
		} else if (requestCode == GlobalConstants.REQUEST_CODE_EDIT_PICTURE && resultCode == RESULT_OK) {
			// Set only after the crop step succeeds; a cancelled crop leaves the previous photo in
			// place.
			DorsalorApplication.CurrentUser.Photo = DorsalorApplication.CurrentFilename;
		}
	}

	// ====================================================================
	private void loadData() {
		// The title changes to the add-user text when signed in, since this screen is then adding
		// another user rather than signing up.
		if (Utils.isSignedIn(getBaseContext())) {
			getHeader().setTitle(getString(R.string.button_add_user));
		}

		// A non-empty Photo path hides the camera prompt and shows the saved image in its place.
		if (!DorsalorApplication.CurrentUser.Photo.equals("")) {
			m_LayoutCamera.setVisibility(View.GONE);
			m_ImagePhoto.setImageBitmap(DorsalorApplication.getBitmapFromFile(DorsalorApplication.CurrentUser.Photo, 4));
		} else {
			m_LayoutCamera.setVisibility(View.VISIBLE);
		}

		m_EditTextName.setText(DorsalorApplication.CurrentUser.Name);

		if (DorsalorApplication.CurrentUser.YearOfBirth > 0) {
			Calendar cal = Calendar.getInstance();
			int c_year = cal.get(Calendar.YEAR);

			int age = c_year - DorsalorApplication.CurrentUser.YearOfBirth;

			// The loop leaves i_year equal to age for ages 0 to 100 and at 101 for any other age.
			int i_year = 0;
			for (int i = 0; i <= 100; i++) {
				if (i == age) {
					break;
				}

				i_year++;
			}

			// 101 equals m_Items.size(), so an out-of-range age, for example 120, falls back to
			// printing the number itself.
			m_TextYearOfBirth.setText(i_year < m_Items.size() ? m_Items.get(i_year) : "" + age);
		} else {
			m_TextYearOfBirth.setText(getString(R.string.text_profile_year_of_birth));
		}
	}

	// ------------------------------------------------------------------------
	// BROADCAST RECEIVER
	// ------------------------------------------------------------------------
	private BroadcastReceiver m_Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The progress dialog shown in onActivityResult is closed for either result action.
			hideProgress();
			
			Utils.log("RECEIVED GOT " + intent.getAction());

			// On success the crop screen opens for a result; the failure action only closes the
			// progress dialog and redraws.
			if (intent.getAction().equals("HANDLE_IMAGE_OK")) {
				Intent cropActivityIntent = new Intent(getBaseContext(), CropPhotoActivity.class);
				cropActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(cropActivityIntent, GlobalConstants.REQUEST_CODE_EDIT_PICTURE);
			} else if (intent.getAction().equals("HANDLE_IMAGE_FAILED")) {

			}

			// Redraws in both cases, so the screen reflects CurrentUser as it stands after the
			// image step.
			loadData();
		}
	};

	// ====================================================================
	@Override
	public void onResume() {
		super.onResume();

		// Both actions are sent by the image step started in onActivityResult.
		IntentFilter filter = new IntentFilter();
		filter.addAction("HANDLE_IMAGE_OK");
		filter.addAction("HANDLE_IMAGE_FAILED");
		registerReceiver(m_Receiver, filter);

		loadData();
	}

	// ====================================================================
	@Override
	public void onPause() {
		super.onPause();

		// unregisterReceiver throws if the receiver is not registered; the catch keeps onPause
		// from failing in that case.
		try {
			hideProgress();
			unregisterReceiver(m_Receiver);
		} catch (Exception e) {

		}
	}

	// ====================================================================
	@Override
	public void onBackPressed() {
		// Back closes open overlays first, info view before the age list, and leaves the screen
		// only when neither is showing.
		if (m_InfoView.getVisibility() == View.VISIBLE) {
			m_InfoView.setVisibility(View.GONE);
		} else if (m_LayoutList.getVisibility() == View.VISIBLE) {
			m_LayoutList.setVisibility(View.GONE);
		} else {
			// Signed-in users return to the user list; otherwise the target depends on a stored
			// token, a Facebook sign-up start or an anonymous account, checked in that order.
			Intent nextIntent;
			if (Utils.isSignedIn(getBaseContext())) {
				nextIntent = new Intent(getBaseContext(), EditUsersActivity.class);
			} else {
				// An empty default means a missing token is treated the same as no token.
				String token = new UtilsSharedPreferences(getBaseContext()).getString(GlobalConstants.PREF_KEY_TOKEN, "");
				
				DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;

				if (!token.equals("")) {
					nextIntent = new Intent(getBaseContext(), StartActivity.class);
				} else if (getIntent().hasExtra("FROM_FACEBOOK")) {
					try {
						LoginManager.getInstance().logOut();
					} catch (Exception e) {
						
					}

					showToast("Create account using facebook is cancelled.", Toast.LENGTH_SHORT);
					nextIntent = new Intent(getBaseContext(), StartActivity.class);
				} else {
					// An anonymous account goes back to the start screen, while any other account
					// goes back to account creation.
					if (DorsalorApplication.CurrentAccount.isAnonymous()) {
						nextIntent = new Intent(getBaseContext(), StartActivity.class);	
					} else {
						nextIntent = new Intent(getBaseContext(), CreateAccountActivity.class);
					}
				}
			}
			// All back targets are opened with CLEAR_TOP, and this screen then finishes.
			nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(nextIntent);
			finish();
		}
	}
}

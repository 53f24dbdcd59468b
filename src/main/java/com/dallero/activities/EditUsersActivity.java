/*
 * Lists the users of the account loaded from AccountRepository and opens the screens for adding or
 * editing a user. Deleting a user or the whole account is confirmed in a dialog and then passed to
 * DorsalorService, with the operation chosen by intent category. The result comes back as a
 * broadcast to m_Receiver, which is registered only between onResume and onPause.
 * m_RestoreSelectedUser connects the delete dialog to the receiver, so that a failed delete can
 * undo the selected-user preference change made before the request.
 */
package com.dallero.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.adapters.UserAdapter;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.repository.AccountRepository;
import com.dallero.domain.services.common.DorsalorService;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

import java.util.ArrayList;

public class EditUsersActivity extends BaseActivity {

	private UtilsSharedPreferences m_Pref;
	private UserAdapter m_Adapter;

	/**
	 * Backing list shared with m_Adapter. loadData clears and refills this same instance and then
	 * notifies the adapter, so the field must never be reassigned to a new list.
	 */
	private ArrayList<UserData> m_Items = new ArrayList<UserData>();

	private ListView m_ListUsers;
	private Button m_ButtonAdd;

	private AccountData m_Account;

	/**
	 * Selected-user UUID replaced by the delete dialog, or null when no preference change is
	 * pending. It is set only when the user being deleted was the selected one, cleared on
	 * DELETE_USER_OK, and written back on DELETE_USER_FAILED.
	 */
	private String m_RestoreSelectedUser = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_users);
		initLayout("EditUsersActivity", this);
		getHeader().setTitle(getString(R.string.text_edit_users_activity));
		getHeader().setMenuButtonVisible(View.INVISIBLE);
		getHeader().setBackButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		m_Pref = new UtilsSharedPreferences(this.getBaseContext());

		m_ButtonAdd = (Button) findViewById(R.id.button_add);

		m_ListUsers = (ListView) findViewById(R.id.list_members);
		m_Adapter = new UserAdapter(this, this, m_Items);
		m_ListUsers.setAdapter(m_Adapter);

		// Before CreateUserActivity starts, the shared DorsalorApplication state is reset to a
		// blank UserData with empty file names, so no user or file left by an earlier screen is
		// carried into it.
		m_ButtonAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DorsalorApplication.logEvent("Action", "Add user");

				DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
				AccountRepository ar = new AccountRepository(EditUsersActivity.this.getBaseContext());

				DorsalorApplication.SwipeDirection 	= GlobalConstants.SWIPE_DIRECTION_LEFT;
				// The account is read fresh from the repository here, not taken from m_Account.
				DorsalorApplication.CurrentAccount 	= ar.getAccount();
				DorsalorApplication.CurrentUser 		= new UserData();
				DorsalorApplication.CurrentTempFilename = "";
				DorsalorApplication.CurrentFilename 	= "";

				Intent intent = new Intent(v.getContext(), CreateUserActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(intent);
			}
		});

		DorsalorApplication.logScreen(this, "Edit Users");
	}

	@Override
	public void onPause() {
		super.onPause();

		hideProgress();

		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
		// The catch lets onPause finish in that case.
		try {
			unregisterReceiver(m_Receiver);
		} catch (Exception e) {}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The receiver is registered on each resume and removed in onPause, so service results are
		// handled only while this screen is in the foreground.
		IntentFilter filter = new IntentFilter();
		filter.addAction("DELETE_USER_OK");
		filter.addAction("DELETE_USER_FAILED");
		filter.addAction("DELETE_ACCOUNT_OK");
		filter.addAction("DELETE_ACCOUNT_FAILED");
		filter.addAction("SAVE_ACCOUNT_SETTINGS_OK");
		filter.addAction("SAVE_ACCOUNT_SETTINGS_FAILED");
		registerReceiver(m_Receiver, filter);

		// Reloading on every resume picks up users that were added or changed in
		// CreateUserActivity or EditUserActivity.
		loadData();
	}

	/**
	 * position indexes m_Items, so it must come from the list the adapter shows. ArrayList.get
	 * throws IndexOutOfBoundsException for a value out of range. The chosen user reaches
	 * EditUserActivity through DorsalorApplication.CurrentUser, not through an intent extra.
	 */
	public void showUser(int position) {
		DorsalorApplication.OpenedBy = "EditUsers";
		DorsalorApplication.CurrentUser = m_Items.get(position);

		DorsalorApplication.logEvent("Action", "Edit User");

		DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;

		Intent intent = new Intent(this.getBaseContext(), EditUserActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Network availability is checked when the dialog is built. When offline, only a toast appears
	 * and no dialog is shown.
	 */
	public void makeDeleteUserDialog(final String user_uuid) {
		if (Utils.isNetworkAvailable(this.getBaseContext())) {
			DorsalorApplication.logEvent("Action", "Delete User");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.app_name));
			builder.setMessage(getString(R.string.text_edit_user_delete));
			builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					
					showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);

					// The preference is switched before the service runs and switched back if the
					// delete later fails.
					String selectedUser = m_Pref.getString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, "");
					String accountUser 	= m_Pref.getString(GlobalConstants.PREF_KEY_ACCOUNT_USER_UUID, "");

					// Fall back to the account owner when the selected user is deleted
					m_RestoreSelectedUser = null;
					if (selectedUser.equals(user_uuid)) {
						m_RestoreSelectedUser = selectedUser;
						m_Pref.putString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, accountUser);
					}

					// The service reads the operation from the category and the target user from
					// the USER_UUID extra.
					Intent intent = new Intent(getBaseContext(), DorsalorService.class);
					intent.addCategory("DELETE_USER");
					intent.putExtra("USER_UUID", user_uuid);
					startService(intent);

				}
			});
			builder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		} else {
			showToast(getString(R.string.text_no_network), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * The warning joins two string resources as HTML, with the second shown in red. The user id
	 * goes to the service under the CURRENT_USER_UUID extra.
	 */
	public void makeDeleteAccountDialog(final String user_uuid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.text_warning));
		builder.setMessage(Html.fromHtml(getString(R.string.text_settings_warning_delete_account)
				+ "<br/><br/><font color='red'>"
				+ getString(R.string.text_consent_warning_message_two_second)
				+ "</font>"));
		builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);

				Intent intent = new Intent(getBaseContext(), DorsalorService.class);
				intent.putExtra("CURRENT_USER_UUID", user_uuid);
				intent.addCategory("DELETE_ACCOUNT");
				startService(intent);
			}
		});
		builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Replaces the list contents with m_Account.Users in stored order. It runs on each resume and
	 * after successful delete-user and save-settings broadcasts.
	 */
	private void loadData() {
		m_Items.clear();

		m_Pref = new UtilsSharedPreferences(this.getBaseContext());
		AccountRepository ar = new AccountRepository(this.getBaseContext());
		m_Account = ar.getAccount();

		for (UserData us : m_Account.Users) {
			m_Items.add(us);
		}

		m_Adapter.notifyDataSetChanged();
	}

	/**
	 * SettingsActivity is started with CLEAR_TOP and this activity is then finished, so it does
	 * not stay on the back stack.
	 */
	private void goBack() {
		DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
		Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		finish();
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first and leaves the screen only on a second press.
		if (isDrawerOpen()) {
			hideDrawer();
		} else {
			goBack();
		}
	}

	private BroadcastReceiver m_Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			// Progress is hidden for every action, because any broadcast ends the request that
			// showProgress stood for.
			hideProgress();

			if (intent.getAction().equals("DELETE_USER_OK")) {
				m_RestoreSelectedUser = null;
				showToast(getString(R.string.text_edit_user_deleted), Toast.LENGTH_SHORT);

				loadData();
			} else if (intent.getAction().equals("DELETE_ACCOUNT_OK")) {
				showToast(getString(R.string.text_edit_account_deleted), Toast.LENGTH_SHORT);

				Intent intentAuth = new Intent(EditUsersActivity.this.getBaseContext(), StartActivity.class);
				intentAuth.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// setFlags replaces all flags, so CLEAR_TOP from the previous line is dropped.
				// NEW_TASK with CLEAR_TASK empties the task and makes StartActivity its root.
				intentAuth.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intentAuth);

				finish();
			} else {
				if (intent.getAction().equals("SAVE_ACCOUNT_SETTINGS_OK")) {
					showToast(getString(R.string.text_settings_saved), Toast.LENGTH_SHORT);

					loadData();
				} else {
					// Failure broadcasts carry the error text
					String msg = intent.getStringExtra("MSG");

					// All three failure actions reach this branch, but only DELETE_USER_FAILED
					// with a pending change writes the old UUID back. In the example above, the
					// preference goes from "A" back to "B". Clearing the field stops a second
					// failure broadcast from writing it again.
					if (intent.getAction().equals("DELETE_USER_FAILED") && m_RestoreSelectedUser != null) {
						m_Pref.putString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, m_RestoreSelectedUser);
						m_RestoreSelectedUser = null;
					}

					showToast(msg, Toast.LENGTH_SHORT);

					// checkAuth runs after every failure, including failed account deletion and
					// failed settings saving.
					checkAuth();
				}
			}
		}
	};
}

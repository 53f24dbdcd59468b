/*
 * Persists the signed-in account and its users in two SQLite tables, account and user, plus
 * consent flags in shared preferences. Each public method opens the database by name, works under
 * a shared lock object, and closes it in a finally block. addAccount writes the account row and
 * then each user through addUser on the same connection. getAccount reads the first account row
 * and fills its Users from getUsers.
 */
package com.dallero.data.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.entity.account.ConsentData;
import com.dallero.data.entity.account.UserData;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

import java.util.ArrayList;

public class AccountRepository {
	private Context m_Context;
	private String m_TableName = "account";
	private String m_Database;
	/**
	 * Holds the object DorsalorApplication.LockDB referred to at construction; getAccount locks on
	 * this copy while other methods lock on the static field directly.
	 */
	private String m_LockDB;
	
	public AccountRepository(Context c) {
		m_Context = c;
		m_Database = DataAccess.Database;
		m_LockDB = DorsalorApplication.LockDB;

	}
	
	private void updateConsent(ConsentData consentData) {
		UtilsSharedPreferences p = new UtilsSharedPreferences(m_Context);
		p.putBoolean(GlobalConstants.PREF_KEY_CONSENT_GA, consentData.GA);
		p.putBoolean(GlobalConstants.PREF_KEY_CONSENT_FA, consentData.FA);
		p.putBoolean(GlobalConstants.PREF_KEY_CONSENT_DS, consentData.DS);
	}
			
	public void deleteAccounts() {
		// Clears both tables, users as well as accounts, in one locked section.
		synchronized (DorsalorApplication.LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
			try {
				db.delete(m_TableName, null, null);
				db.delete("user", null, null);
			} finally {
				db.close();
			}
		}	
	}
	
	public AccountData getAccount() {
		synchronized (m_LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);


			Cursor cursor = null;
			try {
				// The projection's first entry is one comma-joined list of ten column names, so
				// cursor indexes 0 to 9 follow that list's order.
				cursor = db.query (m_TableName, 
						new String[] { "AccountUuid, Email, Password, DeviceNotificationToken, Backer, SunscreenAlert, ProtectionAlert, DailyReminder, SPF, AccountType" }, 
						null, null, null, null, null);

				AccountData accountData = null;
				// Only the first row is read; with no rows the method returns null and no users
				// are loaded.
				if (cursor.moveToFirst()) {
					accountData = new AccountData();
					accountData.AccountUuid = cursor.getString(0);
					accountData.Email = cursor.getString(1);
					accountData.Password = cursor.getString(2);
					accountData.DeviceNotificationToken = cursor.getString(3);
					// Booleans are stored as integers and read back as true only when the value is
					// exactly 1.
					accountData.Backer = cursor.getInt(4) == 1;
					accountData.SunscreenAlert = cursor.getInt(5) == 1;
					accountData.ProtectionAlert = cursor.getInt(6) == 1;
					accountData.DailyReminder = cursor.getInt(7) == 1;
					accountData.SPF = cursor.getInt(8);
					accountData.AccountType = cursor.getInt(9);
					// getUsers runs on the same open connection before the finally block closes
					// it.
					accountData.Users = getUsers(db, accountData.AccountUuid);
				}
				return accountData;
			} finally {
				if (cursor != null)
					cursor.close();
				db.close();
			}
			
		}
	}
	
	/**
	 * Collects every user row whose AccountUuid matches, in cursor order; returns an empty list
	 * when none match.
	 */
	private ArrayList<UserData> getUsers(SQLiteDatabase db, String accountUuid) {
		ArrayList<UserData> users = new ArrayList<UserData>();
		Cursor cursor = null;
		try {
			// Ten columns come from the joined first entry, and the seven separate names follow as
			// indexes 10 to 16.
			cursor = db.query (
					"user",
					new String[] { 
							"UserUuid, Name, YearOfBirth, Gender, HairColor, WristbandUUID, Photo, TanLevel, Sensitivity, ArmBandConnectionTimestamp",
							"SkinTypeDecimal",
							"DeviceReapplyAlert",
							"DeviceDoseAlert",
							"SunsenseDeviceType",
							"ProtectionAlert",
							"SunscreenAlert",
							"CoinUUID"}, 
							"AccountUuid = ?", new String[] { String.valueOf(accountUuid) }, null, null, null);
	
			if (cursor.moveToFirst()) {
				do {
					UserData userData = new UserData();
					userData.UserUuid = cursor.getString(0);
					userData.Name = cursor.getString(1);
					userData.YearOfBirth = cursor.getInt(2);
					userData.Gender = cursor.getInt(3);
					// HairColor holds the skin type, matching addUser, which writes SkinType into
					// that column.
					userData.SkinType = cursor.getInt(4);
					userData.WristbandUUID = cursor.getString(5);
					userData.Photo = cursor.getString(6);
					if (userData.Photo == null)
						userData.Photo = "";
					userData.TanLevel = cursor.getInt(7);
					userData.Sensitivity = cursor.getInt(8);
					userData.ArmBandConnectionTimestamp = cursor.getInt(9);
					
					userData.SkinTypeDecimal = cursor.getDouble(10);
					// A stored decimal of 0 falls back to the integer skin type, e.g. SkinType 3
					// gives SkinTypeDecimal 3.0.
					if (userData.SkinTypeDecimal == 0)
						userData.SkinTypeDecimal = userData.SkinType; 
					userData.DeviceReapplyAlert = cursor.getInt(11) == 1;
					userData.DeviceDoseAlert = cursor.getInt(12) == 1;
					userData.DeviceType = cursor.getInt(13);
					userData.ProtectionAlert = cursor.getInt(14) == 1;
					userData.SunscreenAlert = cursor.getInt(15) == 1;
					userData.CoinUUID = cursor.getString(16);
					
					if (userData.CoinUUID == null)
						userData.CoinUUID = "";
					
					users.add(userData);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return users;
	}
	
	public void updateAccountSettings(String email, boolean sunscreenAlert, boolean protectionAlert, boolean dailyReminder) {
		synchronized (DorsalorApplication.LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
			try {
				ContentValues cv = new ContentValues();
				cv.put("SunscreenAlert", sunscreenAlert);
				cv.put("ProtectionAlert", protectionAlert);
				cv.put("DailyReminder", dailyReminder);
				// Rows are matched by email, and the logged count is the number of rows changed;
				// an unknown email changes none.
				int num = db.update("account", cv, "Email = ?", new String[] { String.valueOf(email) });
				Utils.log("Update Account " + num);
			} finally {
				db.close();
			}
		}
	}
	
	public void updateAccountSPF(String email, int spf) {
		synchronized(DorsalorApplication.LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
			try {
				ContentValues cv = new ContentValues();
				cv.put("SPF", spf);

				int num = db.update("account", cv, "Email = ?", new String[] { String.valueOf(email) });
				Utils.log("Update Account " + num);
			} finally {
				db.close();
			}
		}
	}

	public void addAccount(AccountData accountData) {
		// An account read back from the database carries no consent; the stored consent stays.
		if (accountData.Consent != null)
			updateConsent(accountData.Consent);
		
		synchronized (DorsalorApplication.LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
			try {
				ContentValues cv = new ContentValues();
				cv.put("AccountUuid", accountData.AccountUuid);
				cv.put("Email", accountData.Email);
				cv.put("Password", accountData.Password);
				cv.put("DeviceNotificationToken", accountData.DeviceNotificationToken);
				cv.put("Backer", accountData.Backer);
				cv.put("SunscreenAlert", accountData.SunscreenAlert);
				cv.put("ProtectionAlert", accountData.ProtectionAlert);
				cv.put("DailyReminder", accountData.DailyReminder);
				cv.put("SPF", accountData.SPF);
				cv.put("AccountType", accountData.AccountType);
				
				// SQLiteDatabase.insert returns -1 on failure, which is only logged, and the users
				// are still inserted afterwards.
				int i = (int) db.insert(m_TableName, null, cv);
				Utils.log("Added Account " + i);
				
				// Users are tied to the account by the AccountUuid passed here, not by any id
				// inside UserData.
				for (UserData user : accountData.Users)
					addUser(db, accountData.AccountUuid, user);
			} finally {
				db.close();
			}
		}
	}
	
	public void deleteUser(String userUuid) {
		synchronized (DorsalorApplication.LockDB) {
			SQLiteDatabase db = m_Context.openOrCreateDatabase(m_Database, Context.MODE_PRIVATE, null);
			try {
				// The column name is spelled UserUUID here, while reads and inserts use UserUuid.
				int i = db.delete("user", "UserUUID = ?", new String[] { String.valueOf(userUuid) });
				Utils.log("User deleted " + i);
			} finally {
				db.close();
			}
		}
	}
	
	/**
	 * Writes one user row without locking or closing, so callers must already hold the lock and
	 * own the open database.
	 */
	private void addUser(SQLiteDatabase db, String accountUuid, UserData user) {
		ContentValues cv = new ContentValues();
		cv.put("AccountUuid", accountUuid);
		cv.put("Name", user.Name);
		cv.put("Photo", user.Photo);
		cv.put("UserUuid", user.UserUuid);
		cv.put("WristbandUUID", user.WristbandUUID);
		cv.put("YearOfBirth", user.YearOfBirth);
		cv.put("Gender", user.Gender);
		cv.put("HairColor", user.SkinType);
		cv.put("TanLevel", user.TanLevel);
		cv.put("Sensitivity", user.Sensitivity);
		cv.put("SkinTypeDecimal", user.SkinTypeDecimal);
		cv.put("DeviceReapplyAlert", user.DeviceReapplyAlert);
		cv.put("DeviceDoseAlert", user.DeviceDoseAlert);
		cv.put("SunsenseDeviceType", user.DeviceType);
		cv.put("ProtectionAlert", user.ProtectionAlert);
		cv.put("SunscreenAlert", user.SunscreenAlert);
		cv.put("CoinUUID", user.CoinUUID);
		
		int j = (int) db.insert("user", null, cv);
		Utils.log("Added UserData " + j);
	}
}

/*
 * Reads, sets and clears the coin address held in each user row, and wraps the results as Coin
 * objects. getAllPairedCoins lists only users whose CoinUUID is non-empty. addCoin writes a coin's
 * address into its user's row, and deleteCoin blanks it with an empty string, which the listing
 * then skips. Each method locks, opens, works and closes within one call.
 */
package com.dallero.data.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallero.DorsalorApplication;
import com.dallero.data.entity.coin.Coin;

import java.util.ArrayList;

/**
 * Paired coins have no table of their own. A coin is the CoinUUID column of a row in the "user"
 * table. Uses the fixed file name and DorsalorApplication.LockDB.
 */
public class CoinRepository {
	private Context m_Context;

	/**
	 * Public and static, so every instance and any other code that reads this field share one file
	 * name.
	 */
	public static String Database = "dorsalor.db";
	
	public CoinRepository(Context context) {
		m_Context = context;
	}
	
	public ArrayList<Coin> getAllPairedCoins() {
		synchronized (DorsalorApplication.LockDB) {
			
			SQLiteDatabase database = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
			Cursor cursor = null;
			ArrayList<Coin> coins = new ArrayList<Coin>();
			try {
				// There is no filter: every user row is read, and unpaired rows are dropped in the
				// loop.
				cursor = database.query("user", new String[] { "UserUuid", "CoinUUID" }, null, null,
											null, null, null);
					
					for (boolean isNext = cursor.moveToFirst(); isNext; isNext = cursor
							.moveToNext()) {
						String userUUID = cursor.getString(0);
						String coinUUID = cursor.getString(1);

						// Null and empty both mean unpaired, so a blanked row and a never-set
						// column give the same result.
						if (coinUUID != null && !coinUUID.equals("")) {

							Coin coin = new Coin();

							coin.setAddress(coinUUID);
							coin.setUserUuid(userUUID);
							// Flagged as saved because this coin was built from a stored row.
							coin.setIsSavedInDb(true);

							coins.add(coin);
						}
					}
			}
		finally {
			if (cursor != null) {
				cursor.close();
			}
			database.close();
		}
			return coins;
	    } 
	}
	
	public void addCoin(Coin coin) {
		synchronized (DorsalorApplication.LockDB) {
			SQLiteDatabase database = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
			try {
				ContentValues values = new ContentValues();
			
				values.put("CoinUUID", coin.getAddress());
			
				// Updates and never inserts; if no user row has this UUID, nothing is written and
				// no error is raised.
				database.update("user", values, "UserUUID = ?", new String[] { String.valueOf(coin.getUserUuid()) });
			}
		finally {
			database.close();
		}
	    }
	}
	
	public void deleteCoin(Coin coin) {
		synchronized (DorsalorApplication.LockDB) {
			SQLiteDatabase database = m_Context.openOrCreateDatabase(Database, Context.MODE_PRIVATE, null);
			try {
				ContentValues values = new ContentValues();
			
				// An empty string, not null, marks the coin as removed; getAllPairedCoins treats
				// the two alike.
				values.put("CoinUUID", "");
				
				database.update("user", values, "UserUUID = ?", new String[] { String.valueOf(coin.getUserUuid()) });			}
		finally {
			database.close();
		}
		}
	}
	
}

/*
 * Keeps paired coins both in memory and in a coin repository. The constructor loads every paired
 * coin into a list and into a map keyed by user UUID, and SaveCoins writes the ones not yet saved.
 * Lookups and deletes go through one lock that all methods share.
 */
package com.dallero.domain.services.sunsensepro;

import android.content.Context;

import com.dallero.data.entity.coin.Coin;
import com.dallero.data.repository.CoinRepository;
import com.dallero.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CoinService {
    private CoinRepository mCoinRepository;
    /**
     * Keyed by user UUID; it is filled at load and updated on delete, but GetCoinForUser does not
     * refresh it.
     */
    private HashMap<String, Coin> coinsUsers;
    private ArrayList<Coin> mCoins;
    private Object lock = new Object();

    public CoinService(Context context) {
        mCoinRepository = new CoinRepository(context);
        coinsUsers = new HashMap<>();
        mCoins = new ArrayList<>();
        LoadPairedCoinsFromDb();
    }

    /**
     * Writes only coins not yet flagged as saved, then flags them. This runs while holding the
     * lock.
     */
    public void SaveCoins() {
        synchronized (lock) {
            for (Coin coin : mCoins) {
                if (!coin.getIsSavedInDb()) {
                    mCoinRepository.addCoin(coin);
                    coin.setIsSavedInDb(true);
                }
            }
        }
    }

    /**
     * Replaces mCoins with a fresh repository read before searching, so coins held only in memory
     * drop out of the list; it returns the first coin with this UUID, or null.
     */
    public Coin GetCoinForUser(String userUuid) {
        synchronized (lock) {
            mCoins = mCoinRepository.getAllPairedCoins();
            for (Coin coin : mCoins) {
                if (coin.getUserUuid().equals(userUuid)) {
                    return coin;
                }
            }
            return null;
        }
    }

    /**
     * Removes only the first matching coin, taking it out of the list, the map and the repository.
     */
    public void DeleteCoinForUser(String userUuid) {
        synchronized (lock) {
            Iterator<Coin> iterator = mCoins.iterator();
            while (iterator.hasNext()) {
                Coin coin = iterator.next();
                if (coin.getUserUuid().equals(userUuid)) {
                    coinsUsers.remove(coin.getUserUuid());
                    iterator.remove();
                    Utils.log("TRY REMOVE COIN");
                    mCoinRepository.deleteCoin(coin);
                    return;
                }
            }
        }
    }

    private void LoadPairedCoinsFromDb() {
        synchronized (lock) {
            for (Coin coin : mCoinRepository.getAllPairedCoins()) {
                coinsUsers.put(coin.getUserUuid(), coin);
                mCoins.add(coin);
            }
        }
    }
}

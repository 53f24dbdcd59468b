/*
 * Runs a one-minute Bluetooth LE scan that looks for coin devices linked to the account's users
 * and passes each coin's reported dose to DorsalorAlarms. grabDoses starts the scan and a stopper
 * thread, the scan callback parses matching advertisements, and stopScanning ends the scan,
 * forgets which coins were seen and calls DorsalorAlarms.setupDoseAlarm. The flag m_IsScanning
 * keeps a second grabDoses call from starting a parallel scan. The account and the no-SPF
 * preference are read again on every grabDoses call, so the callback works with the values current
 * when that scan started.
 */
package com.dallero.domain.services.dosegrabber;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.dallero.GlobalConstants;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.repository.AccountRepository;
import com.dallero.data.repository.DataAccess;
import com.dallero.domain.services.alarm.DorsalorAlarms;
import com.dallero.domain.services.uv.UVDataManager;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

import java.util.ArrayList;

public class DoseGrabberService {
    private Context m_Context;
    private AccountData m_Account;
    private AccountRepository m_AccountRepository;
    private DataAccess m_DataAccess;
    private BluetoothAdapter m_Adapter;
    private BluetoothLeScanner m_Scanner;
    private UtilsSharedPreferences m_Pref;
    /**
     * Bluetooth addresses already handled in the current scan, so each coin is reported at most
     * once per scan; it is emptied when the scan stops.
     */
    private ArrayList<String> m_HandledDevices;
    /**
     * Starts from the stored preference, but the callback may switch it to true for the rest of
     * the scan when the account has no SPF products.
     */
    private boolean m_NoSPF = false;
    private boolean m_IsScanning;
    /**
     * Volatile because grabDoses writes it and the stopper thread reads it; only the thread stored
     * here may stop the scan.
     */
    private volatile Thread m_Stopper;



    /**
     * With no Bluetooth adapter, m_Scanner stays null and grabDoses then returns without scanning.
     */
    public DoseGrabberService(Context context) {
        m_Context = context;
        m_Adapter = BluetoothAdapter.getDefaultAdapter();
        if (m_Adapter != null) {
            m_Scanner = m_Adapter.getBluetoothLeScanner();
        }
        m_DataAccess = new DataAccess(m_Context);
        m_Pref = new UtilsSharedPreferences(context);
        m_NoSPF = m_Pref.getBoolean(GlobalConstants.PREF_KEY_NO_SPF, false);
        m_AccountRepository = new AccountRepository(m_Context);
        m_Account = m_AccountRepository.getAccount();
        m_HandledDevices = new ArrayList<String>();
    }

    /**
     * Even without a scanner it clears the scanning flag and calls DorsalorAlarms.setupDoseAlarm,
     * so the next grab is requested either way.
     */
    public void stopScanning() {
        if (m_Scanner != null) {
            Utils.log("GRABBER Stop scanning");
            Utils.writeToFile("alarm", null, "Stop scanning");
            m_Scanner.stopScan(m_ScanCallback);
            m_HandledDevices = new ArrayList<String>();
        }
        m_IsScanning = false;
        DorsalorAlarms.setupDoseAlarm(m_Context);
    }

    public void grabDoses() {
        Utils.log("GRABBER IsScanning " + m_IsScanning + " Adapter " + (m_Adapter != null) + " Scanner " + (m_Scanner != null));
        if (!m_IsScanning) {
            if (m_Adapter != null && m_Scanner != null) {
                if (m_Adapter.isEnabled()) {
                    // Preference and account are refreshed here so changes made since construction
                    // apply to this scan.
                    m_NoSPF = m_Pref.getBoolean(GlobalConstants.PREF_KEY_NO_SPF, false);
                    m_Account = m_AccountRepository.getAccount();
                    if (m_Account != null) {
                        boolean scan = false;
                        // A scan starts only if at least one user has a non-empty CoinUUID;
                        // otherwise nothing happens and m_IsScanning stays false.
                        for (UserData user : m_Account.Users) {
                            if (user.CoinUUID != null && !user.CoinUUID.equals("")) {
                                scan = true;
                                break;
                            }
                        }
                        if (scan) {
                            Utils.log("GRABBER Start scanning");
                            Utils.writeToFile("alarm", null, "Start scanning");
                            ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
                            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
                            // No scan filters are passed, so every nearby advertisement reaches
                            // onScanResult, which does the matching itself.
                            m_Scanner.startScan(null, settingsBuilder.build(), m_ScanCallback);
                            m_IsScanning = true;
                            // Scanning is stopped again after one minute
                            Thread stopper = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // Exceptions, including an interrupt, are swallowed, in
                                        // which case this thread never calls stopScanning.
                                        Thread.sleep(1000 * 60);
                                        // A newer stopper replaces this one in m_Stopper, so an
                                        // older thread cannot end a scan it did not start.
                                        if (m_Stopper == this) {
                                            stopScanning();
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                            };
                            m_Stopper = stopper;
                            stopper.start();
                        }
                    }
                } else {
                    Utils.writeToFile("alarm", null, "Ignore bluetooth is not enabled");
                    Utils.log("GRABBER Ignore bluetooth is not enabled");
                }
            }
        } else {
            Utils.writeToFile("alarm", null, "Ignore start - Grabber is not finished");
            Utils.log("GRABBER Ignore start - Grabber is not finished");
        }
    }

    private ScanCallback m_ScanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            Utils.log("GRABBER onScanFailed " + errorCode);
            // Clearing the flag lets a later grabDoses start a new scan. The stopper thread still
            // runs its stop unless a newer scan has replaced it.
            m_IsScanning = false;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            ScanRecord record = result.getScanRecord();
            if (record != null) {
                byte[] bytes = record.getBytes();
                StringBuilder identifier = new StringBuilder();
                // Records of 10 bytes or fewer leave the identifier empty, so they never match
                // below.
                if (bytes.length > 10) {
                    for (byte b : getBytes(bytes, 5, 4)) {
                        identifier.append(String.format("%02X", b));
                    }
                }
                // The four bytes at offsets 5 to 8, printed as upper-case hex, must equal this
                // fixed pattern for the record to be treated as a coin.
                if (identifier.toString().equals("8A024342")) {
                    String address = device.getAddress();
                    // The address is marked as handled before the user lookup, so a coin with no
                    // linked user is also skipped for the rest of the scan.
                    if (!m_HandledDevices.contains(address)) {
                        m_HandledDevices.add(address);
                        UserData userData = null;
                        for (UserData user : m_Account.Users) {
                            if (address.equals(user.CoinUUID)) {
                                userData = user;
                                break;
                            }
                        }
                        if (userData != null) {
                            Utils.writeToFile("alarm", null, "Found user for coin " + userData.Name + " should alert " + userData.DeviceDoseAlert  + " " + address);
                            Utils.log("GRABBER Found user for coin " + userData.Name + " should alert " + userData.DeviceDoseAlert  + " " + address);
                            // Bytes 19 and 20 form a little-endian value divided by 100; for
                            // example 0x10, 0x27 gives 0x2710 = 10000, a dose of 100.0.
                            float dose = (float) (getValue16(bytes, 19) / 100.0);
                            ArrayList<Integer> user_spfs = UVDataManager.getSPFProducts(m_Context, m_Account.SPF);
                            float spf = 1;
                            if (!m_NoSPF) {
                                // Only the first SPF product is used; with none, the scan falls
                                // back to no-SPF mode and spf stays 1.
                                if (user_spfs.size() > 0) {
                                    spf = user_spfs.get(0);
                                } else {
                                    m_NoSPF = true;
                                }
                            }
                            // The dose is passed on only for users whose DeviceDoseAlert is set;
                            // otherwise it is logged and dropped.
                            if (userData.DeviceDoseAlert) {
                                DorsalorAlarms.checkIfDoseExceeded(m_Context, dose, userData, spf, m_NoSPF, true);
                            }
                        } else {
                            Utils.writeToFile("alarm", null, "No user is attached to this coin " + address);
                            Utils.log("GRABBER No user is attached to this coin " + address);
                        }
                    }
                }
            }
        }
    };

    private int getValue16(byte[] bytes, int index) {
        byte[] slice = getBytes(bytes, index, 2);
        int value16bit = ((slice[1] & 0xFF) << 8) | (slice[0] & 0xFF);
        return value16bit;
    }

    private int getValue8(byte[] bytes, int index) {
        byte[] slice = getBytes(bytes, index, 1);
        int value8bit = slice[0] & 0xFF;
        return value8bit;
    }

    private byte[] getBytes(byte[] source, int off, int len) {
        byte[] target = new byte[len];
        int targeti = 0;
        for (int i = off; i < (off + len); i++) {
            target[targeti] = source[i];
            targeti++;
        }
        return target;
    }
}

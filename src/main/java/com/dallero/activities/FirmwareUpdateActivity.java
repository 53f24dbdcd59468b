/*
 * Runs a firmware update over Bluetooth for the connected SunSense Pro coin, using the Nordic DFU
 * library, and shows its progress. onCreate builds a DfuServiceInitiator that points at an address
 * derived from the coin's address and at a zip on external storage. onResume registers a broadcast
 * receiver and a DFU progress listener, then either resumes a paused transfer or asks each
 * SunSenseProService to get ready. When the ready broadcast arrives, startUpload launches
 * DfuService and keeps its controller. Progress callbacks update the bar and the status text,
 * errors retry up to a fixed count, and onPause pauses the transfer and unregisters both
 * listeners.
 */
package com.dallero.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.domain.services.dfu.DfuService;
import com.dallero.domain.services.sunsensepro.SunSenseProService;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;
import com.dallero.view.PopupFirmwareErrorView;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class FirmwareUpdateActivity extends BaseActivity {
    // DFU
    private DfuServiceController m_Controller;
    /**
     * Built once in onCreate with the target address and zip path; startUpload reuses it for every
     * attempt.
     */
    private DfuServiceInitiator m_Starter;
    /**
     * Colon-separated address of the coin as the service reports it, or empty if no
     * SunSenseProService is registered. It is also used, unchanged, as the suffix of the
     * per-device firmware version key in onDfuCompleted.
     */
    private String m_CurrentMac = "";
    /**
     * Created on the thread running onCreate, the main thread, so the runnables posted to it can
     * touch views and call finish.
     */
    private Handler m_Handler;
    // UI
    private Button m_ButtonAbort;
    private ProgressBar m_ProgressBar;
    private TextView m_TextProgress;
    private PopupFirmwareErrorView m_PopupError;
    // Attemps to update if fails
    private int NUMBER_OF_UPDATE_ATTEMPS = 3;
    /**
     * Errors counted in the current run; reset to 0 in onCreate and on every onResume.
     */
    private int m_CurrentUpdateAttemp = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update);
        initLayout("FirmwareUpdateActivity", this);
        getHeader().setMenuButtonVisible(View.INVISIBLE);
        getHeader().setTitle(getString(R.string.text_update_activity_header));
        // Get the mac of the bluetooth connected
        for (SunSenseProService proService : DorsalorApplication.SunSenseProServices) {
            // Each pass overwrites the address, so with several services only the last one's
            // address is kept.
            m_CurrentMac = proService.getCoin().getAddress();
        }
        // Make mac target
        String hex = m_CurrentMac.replace(":", "");
        Utils.log("MAC1 " + hex);
        long number = Utils.hex2Decimal(hex);
        Utils.log("NUMBER " + number);
        // Convert to hex and make something like -> af:aa:c2
        hex = String.format("%012x", number + 1);
        String mac = Utils.toPrettyMac(hex);
        Utils.log("MAC2 " + mac);
        // Fixed location of the firmware package, resolved against the external storage root.
        String zipPath = Environment.getExternalStorageDirectory() + "/sunsense/ss.zip";
        // The initiator targets the incremented address, not m_CurrentMac; setKeepBond(true) asks
        // the library to keep the existing bond after the update.
        m_Starter = new DfuServiceInitiator(mac)
                .setKeepBond(true);
        m_Starter.setZip(zipPath);
        m_Handler = new Handler();
        // References
        m_PopupError       = (PopupFirmwareErrorView) findViewById(R.id.popup_firmware_error);
        m_ProgressBar      = (ProgressBar) findViewById(R.id.progress_status);
        m_TextProgress     = (TextView) findViewById(R.id.text_progress);
        m_ButtonAbort      = (Button) findViewById(R.id.button_abort);
        // A max of 100 lets onProgressChanged pass the library's percent straight to setProgress.
        m_ProgressBar.setMax(100);
        // The popup's update button only closes this activity.
        m_PopupError.setOnUpdateClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Remind me
        m_PopupError.setOnRemindMeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save a date
                UtilsSharedPreferences preferences = new UtilsSharedPreferences(getBaseContext());
                preferences.putString(GlobalConstants.PREF_KEY_FIRMWARE_POSTPONE, Utils.getCurrentDate());
                // Finish activity
                finish();
            }
        });
        // Abort the update and close
        m_ButtonAbort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first upload starts there is no controller, so the abort call is
                // skipped but the screen still closes.
                if (m_Controller != null) {
                    m_Controller.abort();
                }
                // Closing waits one second after the abort request; the toast and finish run on
                // the main thread through m_Handler.
                m_Handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showToast("Aborted", Toast.LENGTH_SHORT);
                        finish();
                    }
                }, 1000);
            }
        });
        m_CurrentUpdateAttemp = 0;
    }
    /**
     * Starts one DFU attempt: the bar spins until the first progress callback, and DfuService is
     * launched with the shared initiator. It is called by the ready broadcast and again by onError
     * for each retry.
     */
    public void startUpload() {
        m_ProgressBar.setIndeterminate(true);
        m_TextProgress.setText(R.string.dfu_status_connecting);
        m_Controller = m_Starter.start(getBaseContext(), DfuService.class);
    }
    /**
     * Reacts only to the ready action that onResume registers for; any other action is ignored.
     */
    private BroadcastReceiver m_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("SUNSENSE_PRO_READY_TO_UPLOAD_NEW_FIRMWARE")) {
                Utils.log("Start upload");
                startUpload();
            }
        }
    };
    @Override
    public void onResume() {
        super.onResume();
        // Resetting here gives each return to the screen a fresh set of attempts.
        m_CurrentUpdateAttemp = 0;
        IntentFilter filter = new IntentFilter();
        filter.addAction("SUNSENSE_PRO_READY_TO_UPLOAD_NEW_FIRMWARE");
        registerReceiver(m_Receiver, filter);
        // Registered while the screen is in the foreground and removed in onPause, so progress
        // callbacks only update views of a resumed activity.
        DfuServiceListenerHelper.registerProgressListener(this, m_DfuProgressListener);
        // A transfer paused by onPause is resumed. Otherwise each service is asked to prepare, and
        // the receiver registered above is already listening when that request goes out.
        if (m_Controller != null && m_Controller.isPaused()) {
            m_Controller.resume();
        } else {
            for (SunSenseProService proService : DorsalorApplication.SunSenseProServices) {
                proService.setReadyToUpdateFirmware();
            }
        }
    }
    /**
     * Maps each DFU library event to the progress bar and status text; the completion and error
     * callbacks also close the screen or start retries.
     */
    private final DfuProgressListener m_DfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            Utils.log("onDeviceConnecting");
            m_ProgressBar.setIndeterminate(true);
            m_TextProgress.setText(R.string.dfu_status_connecting);
        }
        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            Utils.log("onDfuProcessStarting");
            m_ProgressBar.setIndeterminate(true);
            m_TextProgress.setText(R.string.dfu_status_starting);
        }
        @Override
        public void onDeviceConnected(final String deviceAddress) {
            Utils.log("onDeviceConnected");
            m_TextProgress.setText(R.string.dfu_status_connecting);
        }
        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            Utils.log("onEnablingDfuMode");
        }
        @Override
        public void onProgressChanged(final String deviceAddress,
                                      final int percent,
                                      final float speed,
                                      final float avgSpeed,
                                      final int currentPart,
                                      final int partsTotal) {
            Utils.log("onProgressChanged " + percent + " " + speed + " " + avgSpeed + " " + currentPart + " " + partsTotal);
            // Turning off indeterminate mode here is what makes the percent visible; the earlier
            // phases leave the bar spinning.
            m_ProgressBar.setIndeterminate(false);
            m_ProgressBar.setProgress(percent);
            m_TextProgress.setText("Updating " + percent + "%");
        }
        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            Utils.log("onFirmwareValidating");
        }
        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            Utils.log("onDeviceDisconnecting");
            m_TextProgress.setText(R.string.dfu_status_disconnecting);
        }
        @Override
        public void onDeviceDisconnected(final String deviceAddress) {
            Utils.log("onDeviceDisconnected");
            m_TextProgress.setText(R.string.dfu_status_disconnecting);
        }
        @Override
        public void onDfuCompleted(String deviceAddress) {
            Utils.log("onDfuCompleted");
            m_TextProgress.setText(getString(R.string.text_update_completed));
            // Update the value of the firmware on the shared preferences
            UtilsSharedPreferences preferences = new UtilsSharedPreferences(getBaseContext());
            // Get last firmware version
            double version = preferences.getDouble(GlobalConstants.PREF_KEY_LAST_FIRMWARE_VERSION, 0);
            // Save this key depending on the mac
            preferences.putDouble(GlobalConstants.PREF_KEY_CURRENT_FIRMWARE_VERSION + m_CurrentMac, version);
            // Close after some seconds
            m_Handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        }
        @Override
        public void onDfuAborted(String deviceAddress) {
            m_TextProgress.setText(R.string.dfu_status_aborted);
        }
        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Utils.log("onError " + deviceAddress + " " + error + " " + errorType + " " + message);
            m_TextProgress.setText("Error " + message);
            // With a limit of 3, the first and second errors start a new upload, while the third
            // shows the popup and starts no further attempt.
            m_CurrentUpdateAttemp++;
            if (m_CurrentUpdateAttemp == NUMBER_OF_UPDATE_ATTEMPS) {
                m_PopupError.setVisibility(View.VISIBLE);
            } else {
                startUpload();
            }
        }
    };
    @Override
    public void onPause() {
        super.onPause();
        // Pausing keeps the transfer alive so that onResume can resume it instead of starting
        // again.
        if (m_Controller != null) {
            m_Controller.pause();
        }
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // the empty catch swallows it so onPause always goes on to remove the progress listener.
        try {
            unregisterReceiver(m_Receiver);
        } catch (Exception exception) {

        }
        DfuServiceListenerHelper.unregisterProgressListener(this, m_DfuProgressListener);
    }
}

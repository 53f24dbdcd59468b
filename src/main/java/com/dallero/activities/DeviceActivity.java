/*
 * Displays and manages the coin paired with the current user. onResume builds one DevicePresenter,
 * resumes it, registers a receiver for DorsalorService broadcasts and asks the presenter to load
 * the user's coin. onPause unregisters the receiver, so readings only reach the screen while it is
 * in front. The receiver checks each reading's USER_UUID against DorsalorApplication.CurrentUser,
 * then refreshes the text views. It also appends each UVI, dose and RGBW reading as a JSON line to
 * a data file named by the coin address, and tapping the firmware version text emails that file.
 * Back, cancel and a finished forget all return to EditUserActivity.
 */
package com.dallero.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.domain.services.common.DorsalorService;
import com.dallero.presenter.device.DevicePresenter;
import com.dallero.presenter.device.IDeviceView;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

import java.io.File;

/**
 * Shows the coin paired with DorsalorApplication.CurrentUser, live readings from DorsalorService
 * broadcasts, and the forget, locate and send-readings actions. The screen stays on while it is
 * open.
 */
public class DeviceActivity extends BaseActivity implements IDeviceView {
    private Button m_ButtonForget;
    private Button m_ButtonCancel;
    private Button m_ButtonLocate;
    private TextView m_TextDeviceName;
    private TextView m_TextMAC;
    private TextView m_TextBatteryLevel;
    private TextView m_TextVersion;
    private TextView m_TextAssociatedTo;
    private TextView m_TextCurrentState;
    private TextView m_TextData1;
    private TextView m_TextData2;
    private TextView m_TextData3;
    /**
     * Last signal strength from a SUNSENSE_PRO_RSSI broadcast. A value of 0 means none has been
     * seen yet, and the reconnecting state text then leaves the figure out.
     */
    private int m_CurrentRSSI = 0;
    /**
     * Coin address that names the readings file and appears in the email text. It is refreshed
     * from CurrentUser.CoinUUID in each onResume, and again just before a forget clears CoinUUID,
     * so forgetCoin still gets the old address.
     */
    private String m_MAGAddress = "";
    /**
     * Created lazily in initializePresenter, so the click handlers that call it depend on onResume
     * having run first.
     */
    private DevicePresenter m_DevicePresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        initLayout("DeviceActivity", this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getHeader().setTitle(getString(R.string.text_device_activity));
        getHeader().setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        m_TextDeviceName = (TextView) findViewById(R.id.text_device_name);
        m_TextMAC = (TextView) findViewById(R.id.text_mac);
        m_TextBatteryLevel = (TextView) findViewById(R.id.text_battery_level);
        m_TextVersion = (TextView) findViewById(R.id.text_firmware_version);
        m_TextAssociatedTo = (TextView) findViewById(R.id.text_associated_to);
        m_TextCurrentState = (TextView) findViewById(R.id.text_current_state);
        m_ButtonForget = (Button) findViewById(R.id.button_forget);
        m_ButtonCancel = (Button) findViewById(R.id.button_cancel);
        m_ButtonLocate = (Button) findViewById(R.id.button_locate);
        m_TextData1 = (TextView) findViewById(R.id.text_data_1);
        m_TextData2 = (TextView) findViewById(R.id.text_data_2);
        m_TextData3 = (TextView) findViewById(R.id.text_data_3);
        // Tapping the firmware version text, not a button, is the only place sendReadings is
        // triggered.
        m_TextVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReadings();
            }
        });
        m_ButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        m_ButtonLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_DevicePresenter.locate();
            }
        });
        m_ButtonForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Forget asks for confirmation first. Only Yes unlinks the coin; No just closes
                // the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(getString(R.string.text_warning));
                builder.setMessage("Do you want to remove coin from selected user?");
                builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The progress indicator stays up until the receiver's next broadcast,
                        // because onReceive hides it for every action.
                        showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting));
                        // Captured before CoinUUID is cleared below, so the old address is still
                        // available to forgetCoin in the UPDATE_USER_OK branch.
                        m_MAGAddress = DorsalorApplication.CurrentUser.CoinUUID;
                        m_TextCurrentState.setText("Removing coin");

                        // The user is unlinked in memory first, then DorsalorService is started with
                        // category UPDATE_USER. The result comes back as UPDATE_USER_OK or
                        // UPDATE_USER_FAILED, and only while the receiver is registered between
                        // onResume and onPause.
                        DorsalorApplication.CurrentUser.DeviceType = 0;
                        DorsalorApplication.CurrentUser.CoinUUID = "";

                        // Drops the stored preferences tied to this user's UUID through
                        // removeLike, before the service is asked to update the user.
                        UtilsSharedPreferences preferences = new UtilsSharedPreferences(getBaseContext());
                        preferences.removeLike(DorsalorApplication.CurrentUser.UserUuid);

                        Intent i = new Intent(getBaseContext(), DorsalorService.class);
                        i.addCategory("UPDATE_USER");

                        startService(i);
                    }
                });
                builder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        });
    }

    /**
     * Builds a send intent that attaches the readings file written by the receiver, then opens a
     * chooser. If the file does not exist, for example before any reading arrived for this coin,
     * nothing happens and no message is shown. On API 24 and later a FileProvider content URI is
     * used, because plain file URIs cannot be shared with other apps there. Older versions pass
     * the file URI directly.
     */
    private void sendReadings() {

        File f = new File(Utils.getFilePath("data", m_MAGAddress));
        if (f.exists()) {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Device readings");

            Uri uri = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) ? Uri.fromFile(f) : FileProvider.getUriForFile(this, "com.getsunsense.coin.provider", f);
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Device readings from: " + m_MAGAddress);
            startActivity(Intent.createChooser(emailIntent, "Sending email..."));
        }
    }

    /**
     * Keeps a single presenter across pause and resume cycles; each later onResume reuses the
     * existing one.
     */
    private void initializePresenter() {
        if (m_DevicePresenter == null) {
            m_DevicePresenter = new DevicePresenter(getBaseContext(), this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        initializePresenter();
        m_DevicePresenter.resume();

        // Registered on every resume and removed on every pause. Broadcasts sent while the screen
        // is in the background are missed, including the UPDATE_USER result.
        IntentFilter rfduinoFilter = new IntentFilter();
        rfduinoFilter.addAction("UPDATE_USER_OK");
        rfduinoFilter.addAction("UPDATE_USER_FAILED");
        rfduinoFilter.addAction("SUNSENSE_PRO_STATE");
        rfduinoFilter.addAction("SUNSENSE_PRO_NAME");
        rfduinoFilter.addAction("SUNSENSE_PRO_BATTERY");
        rfduinoFilter.addAction("SUNSENSE_PRO_VERSION");
        rfduinoFilter.addAction("SUNSENSE_PRO_NO_BLUETOOTH");
        rfduinoFilter.addAction("SUNSENSE_PRO_ACCUMULATED_DOSE");
        rfduinoFilter.addAction("SUNSENSE_PRO_CURRENT_UVI");
        rfduinoFilter.addAction("SUNSENSE_PRO_CURRENT_RGBW");
        rfduinoFilter.addAction("SUNSENSE_PRO_RSSI");
        // From API 33 a receiver registered at runtime must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(m_Receiver, rfduinoFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(m_Receiver, rfduinoFilter);
        }

        // With no current user there is nothing to show, so the screen closes. The receiver is
        // already registered at this point and is removed in onPause.
        if (DorsalorApplication.CurrentUser == null) {
            finish();
        } else {
            m_MAGAddress = DorsalorApplication.CurrentUser.CoinUUID;
            m_DevicePresenter.loadCoin(DorsalorApplication.CurrentUser.UserUuid);

            // Address and owner name come straight from CurrentUser. Device name, battery and
            // version wait for the coin's broadcasts.
            m_TextMAC.setText(getString(R.string.text_device_mac) + " " + m_MAGAddress);
            m_TextAssociatedTo.setText(getString(R.string.text_device_associated_to) + " " + DorsalorApplication.CurrentUser.Name);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // unregisterReceiver throws if the receiver is not registered. The exception is swallowed
        // so pause always completes.
        try {
            unregisterReceiver(m_Receiver);
        } catch (Exception e) {
        }
    }

    private BroadcastReceiver m_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs for every broadcast, including readings that belong to another user.
            hideProgress();

            // On success the fields are reset and the presenter forgets the coin under the address
            // saved before the unlink. The screen then leaves for EditUserActivity.
            if (intent.getAction().equals("UPDATE_USER_OK")) {
                showToast(getString(R.string.text_coin_forgotten), Toast.LENGTH_LONG);
                m_TextMAC.setText("MAC:");
                m_TextDeviceName.setText(getString(R.string.text_device_name));
                m_TextBatteryLevel.setText(getString(R.string.text_device_battery_level));
                m_TextVersion.setText(getString(R.string.text_device_firmware_version));
                m_TextCurrentState.setText("Coin removed");
                m_TextData1.setText("");
                m_TextData2.setText("");
                m_TextData3.setText("");

                m_DevicePresenter.forgetCoin(DorsalorApplication.CurrentUser.UserUuid, m_MAGAddress);

                onBackPressed();
            } else if (intent.getAction().equals("UPDATE_USER_FAILED")) {
                m_TextMAC.setText("MAC:");
                m_TextDeviceName.setText(getString(R.string.text_device_name));
                m_TextBatteryLevel.setText(getString(R.string.text_device_battery_level));
                m_TextVersion.setText(getString(R.string.text_device_firmware_version));
                m_TextCurrentState.setText("Disconnected");
                m_TextData1.setText("");
                m_TextData2.setText("");
                m_TextData3.setText("");

                String msg = intent.getStringExtra("MSG");
                showToast(msg, Toast.LENGTH_LONG);
                onBackPressed();
            } else if (intent.getAction().equals("SUNSENSE_PRO_RSSI")) {
                // The RSSI is stored before updateConnectedState runs, so the state line can
                // include it.
                int rssi = intent.getIntExtra("RSSI", 0);
                int state = intent.getIntExtra("STATE", 0);
                String userId = intent.getStringExtra("USER_UUID");

                // This branch and each reading branch below compare USER_UUID with the current
                // user, so broadcasts for other users' coins change nothing.
                if (userId.equals(DorsalorApplication.CurrentUser.UserUuid)) {
                    m_CurrentRSSI = rssi;
                    updateConnectedState(state);
                }
            } else if (intent.getAction().equals("SUNSENSE_PRO_STATE")) {
                int state = intent.getIntExtra("STATE", 0);
                String userId = intent.getStringExtra("USER_UUID");

                if (userId.equals(DorsalorApplication.CurrentUser.UserUuid)) {
                    updateConnectedState(state);
                }
            } else if (intent.getAction().equals("SUNSENSE_PRO_CURRENT_UVI")) {
                String userId = intent.getStringExtra("USER_UUID");

                if (userId.equals(DorsalorApplication.CurrentUser.UserUuid)) {
                    // Each UVI reading goes to the second data line and is appended to the data
                    // file as one JSON object, such as
                    // {"date":"<time>","uvi":3.5,"uva":120,"uvb":8}.
                    String time = Utils.getCurrentDateTime();
                    int uva = intent.getIntExtra("UVA", 0);
                    int uvb = intent.getIntExtra("UVB", 0);
                    double uvi = intent.getDoubleExtra("UVI", 0);
                    double uvih = intent.getDoubleExtra("UVI-H", 0);

                    Utils.log("GOT UVA " + uva + " UVB " + uvb + " UVI " + uvi + " UVI-h " + uvih);

                    updateCurrentUVI(time, uvi, uvih, uva, uvb);

                    Utils.writeToFile("data", m_MAGAddress, "{\"date\":\"" + Utils.getCurrentDateTime() + "\",\"uvi\":" + uvi + ",\"uva\":" + uva + ",\"uvb\":" + uvb + "}");
                }
            } else if (intent.getAction().equals("SUNSENSE_PRO_ACCUMULATED_DOSE")) {
                String userId = intent.getStringExtra("USER_UUID");

                if (userId.equals(DorsalorApplication.CurrentUser.UserUuid)) {
                    // Accumulated dose goes to the first data line. In the file it uses h-suffixed
                    // keys (uvih, uvah, uvbh, rh, gh, bh, wh), which tells dose lines apart from
                    // current-reading lines in the same file.
                    String time = Utils.getCurrentDateTime();
                    double uvi = intent.getDoubleExtra("UVI", 0);
                    int uva = intent.getIntExtra("UVA", 0);
                    int uvb = intent.getIntExtra("UVB", 0);
                    int r = intent.getIntExtra("R", 0);
                    int g = intent.getIntExtra("G", 0);
                    int b = intent.getIntExtra("B", 0);
                    int w = intent.getIntExtra("W", 0);

                    updateDoseData(time, uvi, uva, uvb, r, g, b, w);

                    Utils.writeToFile("data", m_MAGAddress, "{\"date\":\"" + Utils.getCurrentDateTime() + "\",\"uvih\":" + uvi + ",\"uvah\":" + uva + ",\"uvbh\":" + uvb + ",\"rh\":" + r + ",\"gh\":" + g + ",\"bh\":" + b + ",\"wh\":" + w + "}");
                }
            } else if (intent.getAction().equals("SUNSENSE_PRO_CURRENT_RGBW")) {
                String userId = intent.getStringExtra("USER_UUID");

                if (userId.equals(DorsalorApplication.CurrentUser.UserUuid)) {
                    // Current colour values go to the third data line and are written to the file
                    // with the keys r, g, b and w.
                    String time = Utils.getCurrentDateTime();
                    int r = intent.getIntExtra("R", 0);
                    int g = intent.getIntExtra("G", 0);
                    int b = intent.getIntExtra("B", 0);
                    int w = intent.getIntExtra("W", 0);

                    updateCurrentRGBW(time, r, g, b, w);
                    Utils.writeToFile("data", m_MAGAddress, "{\"date\":\"" + Utils.getCurrentDateTime() + "\",\"r\":" + r + ",\"g\":" + g + ",\"b\":" + b + ",\"w\":" + w + "}");
                }
            } else if (intent.getAction().equals("SUNSENSE_PRO_NAME")) {
                String name = intent.getStringExtra("VALUE");
                String userId = intent.getStringExtra("USER_UUID");

                if (userId.equals(DorsalorApplication.CurrentUser.UserUuid)) {
                    m_TextDeviceName.setText(getString(R.string.text_device_name) + " " + name);
                }
            } else if (intent.getAction().equals("SUNSENSE_PRO_BATTERY")) {
                // VALUE carries the battery level as text in thousandths of a volt. It is divided
                // by 1000 and formatted to one decimal: 3712 becomes 3.712 and shows as 3.7V. A
                // level of 0 shows a dash, and a negative level keeps voltage at 0 and shows 0.0V.
                // String.format uses the default locale, so the decimal separator can be a comma.
                int level = Integer.parseInt(intent.getStringExtra("VALUE"));
                String userId = intent.getStringExtra("USER_UUID");

                if (userId.equals(DorsalorApplication.CurrentUser.UserUuid)) {
                    double voltage = 0;

                    if (level > 0) {
                        voltage = (double) level / 1000;
                    }

                    if (level == 0) {
                        m_TextBatteryLevel.setText(getString(R.string.text_device_battery_level) + "-");
                    } else {
                        m_TextBatteryLevel.setText(getString(R.string.text_device_battery_level) + " " + String.format("%.1f", voltage) + "V");
                    }
                }
            } else if (intent.getAction().equals("SUNSENSE_PRO_VERSION")) {
                String version = intent.getStringExtra("VALUE");
                String userId = intent.getStringExtra("USER_UUID");

                if (userId.equals(DorsalorApplication.CurrentUser.UserUuid)) {
                    m_TextVersion.setText(getString(R.string.text_device_firmware_version) + " " + version);
                }
            } else if (intent.getAction().equals("SUNSENSE_PRO_NO_BLUETOOTH")) {
                // The Bluetooth warning is shown without a user check, whichever coin it concerns.
                showNoBluetooth();
            }

        }
    };

    /**
     * Third data line: the receive time, then the current red, green, blue and white values, e.g.
     * R: 10 G: 20 B: 5 W: 40.
     */
    private void updateCurrentRGBW(String time, int r, int g, int b, int w) {
        String text = "Time: " + time + "\nR: " + r + " G: " + g + " B: " + b + " W: " + w;
        m_TextData3.setText(text);
    }

    /**
     * UVI is rounded to two decimals, so 3.456 shows as 3.46. UVA and UVB are shown as whole
     * numbers.
     */
    private void updateCurrentUVI(String time, double uvi, double uvih, int uva, int uvb) {
        String text = "Time: " + time + "\nUVI: " + String.format("%.2f", uvi) + " UVA: " + uva + " UVB: " + uvb;
        m_TextData2.setText(text);
    }

    /**
     * First data line, spread over three rows: time, then the accumulated UV values with UVI-h at
     * two decimals, then the accumulated colour values.
     */
    private void updateDoseData(String time, double uvi, int uva, int uvb, int r, int g, int b, int w) {
        String text = "Time: " + time + "\nUVI-h: " + String.format("%.2f", uvi) + " UVA-h: " + uva + " UVB-h: " + uvb + "\nR-h: " + r + " G-h: " + g + " B-h: " + b + " W-h: " + w;
        m_TextData1.setText(text);
    }

    /**
     * Maps the service's state code to the state line. State 0 clears the coin details and shows
     * Disconnected. State 1 also clears them and shows Bonded, reconnecting, adding the RSSI only
     * when one is known. State 2 shows Connected with the last RSSI even if it is still 0: RSSI
     * -67 gives "Connected (-67)". Any other code leaves only the prefix text.
     */
    private void updateConnectedState(int state) {
        String line = "";

        if (state == 0) {
            line = "Disconnected";
            m_TextDeviceName.setText(getString(R.string.text_device_name));
            m_TextBatteryLevel.setText(getString(R.string.text_device_battery_level));
            m_TextVersion.setText(getString(R.string.text_device_firmware_version));
            m_TextData1.setText("");
            m_TextData2.setText("");
            m_TextData3.setText("");
        } else if (state == 1) {
            m_TextDeviceName.setText(getString(R.string.text_device_name));
            m_TextBatteryLevel.setText(getString(R.string.text_device_battery_level));
            m_TextVersion.setText(getString(R.string.text_device_firmware_version));
            m_TextData1.setText("");
            m_TextData2.setText("");
            m_TextData3.setText("");

            if (m_CurrentRSSI != 0) {
                line = "Bonded, reconnecting" + " (" + m_CurrentRSSI + ")";
            } else {
                line = "Bonded, reconnecting";
            }
        } else if (state == 2) {
            line = "Connected" + " (" + m_CurrentRSSI + ")";
        }

        line = getString(R.string.text_device_current_state) + " " + line;
        m_TextCurrentState.setText(line);
    }

    /**
     * Sets the swipe direction, then starts EditUserActivity and finishes this screen. CLEAR_TOP
     * reuses an instance already in the back stack and closes the activities above it.
     */
    @Override
    public void onBackPressed() {
        DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
        Intent intent = new Intent(getBaseContext(), EditUserActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void showNoBluetooth() {
        showToast("Please enable Bluetooth", Toast.LENGTH_SHORT);
    }

    @Override
    public void showNotConnected() {
        // Reuses the state 0 reset, so a presenter-reported disconnect looks the same as a
        // broadcast one.
        updateConnectedState(0);
    }

    @Override
    public void failedToConnect() {
        showToast("Failed to connect to SunSense Pro", Toast.LENGTH_SHORT);
        // Closes with finish alone, without starting EditUserActivity the way onBackPressed does.
        finish();
    }

    @Override
    public void showWarning() {
        showToast("Not connected to SunSense Pro unit", Toast.LENGTH_SHORT);
    }

}

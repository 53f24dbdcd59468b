/*
 * Debug screen that lists the stored coin UV readings of the user whose UUID is saved in
 * preferences, and lets the tester delete them or mail them as a file. loadData runs on create and
 * after a deletion; it reads the readings from the repository into the string list behind the
 * adapter and notifies it. sendReadings finds the user's coin UUID in the account, writes one JSON
 * line per reading to a text file on external storage and hands the file to a share chooser. The
 * IStartUpView callbacks map loading and update results to progress and toasts.
 */
package com.dallero.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.entity.coin.CoinReadingUVI;
import com.dallero.data.repository.AccountRepository;
import com.dallero.data.repository.CoinReadingUVIRepository;
import com.dallero.data.repository.DataAccess;
import com.dallero.presenter.common.IStartUpView;
import com.dallero.presenter.common.StartUpPresenter;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class DebugMenuItemActivity extends BaseActivity implements IStartUpView {
    private StartUpPresenter m_StartUpPresenter;
    private ListView m_ListView;
    private Button m_ButtonDelete;
    private Button m_ButtonSend;
    private UtilsSharedPreferences m_Pref;
    private ArrayAdapter<String> m_Adapter;
    /**
     * Backing list of the adapter; loadData clears and refills this same instance, so the adapter
     * shows the new rows after notifyDataSetChanged.
     */
    private ArrayList<String> m_Notifications = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_menu_item);
        m_ListView = (ListView) findViewById(R.id.list_information);
        m_ButtonDelete = (Button) findViewById(R.id.button_delete);
        m_ButtonSend = (Button) findViewById(R.id.button_send);
        m_Pref = new UtilsSharedPreferences(getBaseContext());
        initLayout("DebugActivity", this);
        getHeader().setTitle("DEBUG");
        m_Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, m_Notifications);
        m_ListView.setAdapter(m_Adapter);
        m_ButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirm();
            }
        });
        m_ButtonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReadings();
            }
        });
        loadData();
    }

    private void sendReadings() {
        try {
            CoinReadingUVIRepository rep = new CoinReadingUVIRepository(DataAccess.Database, DebugMenuItemActivity.this, DorsalorApplication.LockDB);
            String coinUuid = "";
            // With no selected user the default is empty, so no user matches and coinUuid stays
            // empty.
            String userUuid = m_Pref.getString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, "");

            //Get the user from repository so we can get the CoinUuid
            AccountRepository rep2 = new AccountRepository(this);
            AccountData accountCurrent = rep2.getAccount();
            // The first user with a matching UUID wins; if none matches, the file name ends in an
            // underscore before .txt.
            for (UserData userCurrent : accountCurrent.Users) {
                if (userCurrent.UserUuid.equals(userUuid)) {
                    //The coin uuid goes into the file name and the mail text
                    coinUuid = userCurrent.CoinUUID;
                    break;
                }
            }
            ArrayList<CoinReadingUVI> data = rep.getCoinReadings(userUuid);
            Calendar calendar = Calendar.getInstance();
            // The name is today's date with its dashes removed plus the coin UUID, in a sunsense
            // folder; any failure opening or writing the file goes to the catch below, which logs
            // and toasts the exception text.
            File file = new File(Environment.getExternalStorageDirectory() + "/sunsense/" + Utils.getCurrentDate().replace("-", "") + "_" + coinUuid + ".txt");
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            try {
                for (CoinReadingUVI r : data) {
                    calendar.setTimeInMillis(r.RealTime);
                    // Each line is one JSON object: coinTime as a number, realTime as the
                    // Utils.showTime string of RealTime, and uvi formatted with two decimals, e.g.
                    // 3.256 becomes 3.26.
                    String json = "{\"coinTime\":" + r.CoinTime + ",\"realTime\":\"" + Utils.showTime(calendar) + "\",\"uvi\":" + String.format("%.2f", r.Uvi) + "}\n";
                    bos.write(json.getBytes());
                }
                bos.flush();
            } finally {
                bos.close();
            }
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("plain/text");
            email.putExtra(android.content.Intent.EXTRA_SUBJECT, "2-Minute readings");
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, "com.getsunsense.coin.provider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            email.putExtra(Intent.EXTRA_STREAM, uri);
            email.putExtra(Intent.EXTRA_TEXT, "2-Minute readings from: " + coinUuid);
            startActivity(Intent.createChooser(email, "Sending email..."));
        } catch (Exception e) {
            Utils.log("Error " + e.toString());
            showToast("Error " + e.toString(), Toast.LENGTH_LONG);
        }
    }

    private void showConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("SunSense");
        builder.setMessage("Delete 2-minute readings");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Deletes only the selected user's readings, then loadData reloads so the list
                // empties.
                CoinReadingUVIRepository rep = new CoinReadingUVIRepository(DataAccess.Database, getBaseContext(), DorsalorApplication.LockDB);
                String userUuid = m_Pref.getString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, "");
                rep.deleteCoinReadings(userUuid);
                loadData();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void loadData() {
        //Get current readings
        CoinReadingUVIRepository rep = new CoinReadingUVIRepository(DataAccess.Database, DebugMenuItemActivity.this, DorsalorApplication.LockDB);
        String userUuid = m_Pref.getString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, "");
        ArrayList<CoinReadingUVI> data = rep.getCoinReadings(userUuid);
        m_Notifications.clear();
        Calendar calendar = Calendar.getInstance();
        for (CoinReadingUVI r : data) {
            calendar.setTimeInMillis(r.RealTime);
            // A row shows coin time, formatted real time and UVI with two decimals.
            m_Notifications.add("CT: " + r.CoinTime + " RT: " + Utils.showTime(calendar) + " UVI: " + String.format("%.2f", r.Uvi));
        }
        m_Adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void showDataLoading() {
        showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);
    }

    @Override
    public void hideDataLoading() {
        hideProgress();
    }

    @Override
    public void updateOk(boolean success) {
        hideDataLoading();
        // Both update callbacks hide progress first; the toast template has its X replaced by the
        // app name.
        showToast(getString(R.string.start_text_update_ok).replace("X", getString(R.string.app_name)), Toast.LENGTH_LONG);
    }

    @Override
    public void updateFailed() {
        hideDataLoading();
        showToast(getString(R.string.start_text_update_failed).replace("X", getString(R.string.app_name)), Toast.LENGTH_LONG);
    }

}

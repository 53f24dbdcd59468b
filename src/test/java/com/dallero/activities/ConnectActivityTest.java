package com.dallero.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dallero.DorsalorApplication;
import com.dallero.data.repository.AccountRepository;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class ConnectActivityTest {
    /** The coin's part is its advertisement and its bond. */
    @Test
    public void proPairedFromEditUserScansBondsAndIsSavedOnTheUser() {
        Host.setClock(12, 0);
        Host host = Flows.startScreen();
        Flows.signUpWithOne(host, "pair-" + System.nanoTime() + "@example.com", "Cy", 3, false);
        host.tap("layout_users", 0.5f, 0.3f);
        host.until(EditUserActivity.class, 5000);
        host.click("btn_coin_classic");
        host.until(CoinProductActivity.class, 5000);
        assertTrue(host.texts().contains("text_dorsalor_header_title: SunSense One"));
        host.click("btn_ok");
        host.until(EditUserActivity.class, 5000);
        host.click("btn_coin_bt");
        host.until(CoinProductActivity.class, 5000);
        assertTrue(host.texts().contains("btn_ok: Connect"));
        host.click("btn_ok");

        host.until(ConnectActivity.class, 5000);
        assertTrue(host.texts().contains("text_scan_info: Searching for SunSense Pro"));
        String mac = "C0:FF:EE:19:00:01";
        host.advertise(mac, "SunSense", Flows.coinAdvert(0, false));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isEnabled());
        assertTrue(host.texts().contains("text_scan_info: Searching for SunSense Pro"));
        host.advertise(mac, "SunSense", Flows.coinAdvert(0, true));
        assertTrue(host.texts().contains("text_scan_info: Connecting to SunSense Pro"));
        assertFalse(shadowOf(adapter.getRemoteDevice(mac)).getBluetoothGatts().isEmpty());
        host.bondStateChanged(mac, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
        assertTrue(host.texts().contains("text_scan_info: Bonding with SunSense Pro"));
        host.bondStateChanged(mac, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);

        host.until(EditUserActivity.class, 10000);
        String user = DorsalorApplication.CurrentUser.UserUuid;
        assertEquals(2, DorsalorApplication.CurrentUser.DeviceType);
        assertEquals(mac, new AccountRepository(host.app).getAccount().getUser(user).CoinUUID);
        assertNotNull(DorsalorApplication.getServiceForUser(user));
    }
}

/*
 * Pairs a simulated SunSense Pro through the connect screen and checks both a successful pairing
 * and how failures end a connection. Host plays the coin: it advertises a MAC with data built by
 * Flows.coinAdvert and reports changes in bond state. Robolectric's shadow adapter and shadow GATT
 * expose the connections the app opens. The first test goes from the user editor through the
 * product page, scan, connect and bond to the saved user. The second test feeds one failure per
 * connection, checks that each connection is closed, and checks that a new one is opened when the
 * coin advertises again.
 */
package com.dallero.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import com.dallero.DorsalorApplication;
import com.dallero.data.repository.AccountRepository;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class ConnectActivityTest {
    /** The coin's part is its advertisement and its bond. */
    @Test
    public void proPairedFromEditUserScansBondsAndIsSavedOnTheUser() {
        // Pins the clock before the screen starts, so the run does not depend on the real time.
        Host.setClock(12, 0);
        Host host = Flows.startScreen();
        Flows.signUpWithOne(host, "pair-" + System.nanoTime() + "@example.com", "Cy", 3, false);
        host.tap("layout_users", 0.5f, 0.3f);
        host.until(EditUserActivity.class, 5000);
        // For the classic coin, btn_ok only returns to the user editor; for the Pro (btn_coin_bt)
        // it reads Connect and goes on to the scan.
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
        // With coinAdvert(0, false) the screen is still searching afterwards; only the
        // advertisement with true moves it on to connecting.
        host.advertise(mac, "SunSense", Flows.coinAdvert(0, false));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isEnabled());
        assertTrue(host.texts().contains("text_scan_info: Searching for SunSense Pro"));
        host.advertise(mac, "SunSense", Flows.coinAdvert(0, true));
        assertTrue(host.texts().contains("text_scan_info: Connecting to SunSense Pro"));
        // The app has opened at least one GATT connection to the advertised device.
        assertFalse(shadowOf(adapter.getRemoteDevice(mac)).getBluetoothGatts().isEmpty());
        host.bondStateChanged(mac, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
        assertTrue(host.texts().contains("text_scan_info: Bonding with SunSense Pro"));
        // Once the bond completes, the screen finishes by itself and the user editor returns.
        host.bondStateChanged(mac, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);

        host.until(EditUserActivity.class, 10000);
        String user = DorsalorApplication.CurrentUser.UserUuid;
        assertEquals(2, DorsalorApplication.CurrentUser.DeviceType);
        // The MAC is read back from the account repository rather than from the in-memory user, so
        // this proves it was persisted.
        assertEquals(mac, new AccountRepository(host.app).getAccount().getUser(user).CoinUUID);
        assertNotNull(DorsalorApplication.getServiceForUser(user));
    }

    /** The coin advertises while the screen scans; the connection the app opens to it. */
    private static BluetoothGatt connect(Host host, String mac) {
        host.advertise(mac, "SunSense", Flows.coinAdvert(0, true));
        // The shadow device keeps earlier connections too, so the last entry is the one just
        // opened.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    @Test
    public void aFailedBondWriteOrDiscoveryADropAndAPauseCloseTheConnectionAndTheScanGoesOn() {
        Host host = Flows.startScreen();
        // signUpToCoinType stops at the coin-type choice; choosing the Pro layout and pressing
        // Next leads to the connect screen.
        Flows.signUpToCoinType(host, "pair-fail-" + System.nanoTime() + "@example.com", "sunshine1", "Cy", 34, 3);
        host.click("layout_sunsense_pro");
        host.click("button_next");
        host.until(ConnectActivity.class, 5000);
        String mac = "C0:FF:EE:19:00:02";

        BluetoothGatt bondFails = connect(host, mac);
        host.bondStateChanged(mac, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
        // When bonding falls back to BOND_NONE, the screen returns to searching.
        host.bondStateChanged(mac, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        assertTrue(host.texts().contains("text_scan_info: Searching for SunSense Pro"));

        BluetoothGatt writeFails = connect(host, mac);
        assertNotSame(bondFails, writeFails);
        // The write failure goes straight into the app's GATT callback; the characteristic has a
        // random UUID and no properties or permissions, so only the status matters.
        shadowOf(writeFails).getGattCallback().onCharacteristicWrite(writeFails,
                new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0), BluetoothGatt.GATT_FAILURE);
        // Gives the app time to react before the close is checked.
        host.settle(100);
        assertTrue(shadowOf(writeFails).isClosed());

        BluetoothGatt discoveryFails = connect(host, mac);
        shadowOf(discoveryFails).getGattCallback().onServicesDiscovered(discoveryFails, BluetoothGatt.GATT_FAILURE);
        host.settle(100);
        assertTrue(shadowOf(discoveryFails).isClosed());

        BluetoothGatt paused = connect(host, mac);
        // Leaving the app closes the open connection with no settle needed; returning resumes the
        // scan for the next step.
        host.pressHome();
        assertTrue(shadowOf(paused).isClosed());
        host.returnToApp();

        BluetoothGatt drops = connect(host, mac);
        // A disconnect reported with GATT_SUCCESS still ends the connection.
        shadowOf(drops).getGattCallback().onConnectionStateChange(drops, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        host.settle(100);
        assertTrue(shadowOf(drops).isClosed());
        // Advertising again after the drop yields a different GATT, which shows that the scan
        // resumed.
        assertNotSame(drops, connect(host, mac));
    }
}

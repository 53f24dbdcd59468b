/*
 * Stands in for a coin with Robolectric's GATT and checks the daily maximum dose the app writes to
 * it. A helper builds each characteristic by putting a two-digit id into the coin's fixed UUID
 * pattern. The test adds a readable characteristic and a writable one to a service and registers
 * it on the newest connection to the paired address. Announcing the connection makes the app
 * discover the service and write the limit. Choosing a sunscreen afterwards must write a new,
 * higher limit to the same characteristic.
 */
package com.dallero.domain.services.sunsensepro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class SunSenseProServiceTest {
    private static BluetoothGattCharacteristic characteristic(String id, int property, byte[] value) {
        // The id fills the two hex digits after "2d8c00", so "0b" gives 2d8c000b-… and "21" gives
        // 2d8c0021-…, both under the service 2d8c0000-….
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString("2d8c00" + id + "-a524-494f-be5a-f6fd6e0a7306"), property, 0);
        characteristic.setValue(value);
        return characteristic;
    }

    /**
     * The coin's part is Robolectric's GATT with two characteristics: firmware 1.3 to read and
     * the day's maximum dose to write.
     */
    @Test
    public void maxDoseWrittenToTheCoinIsTheUsersLimitTimesTheFirstSpfAtAQuarter() {
        Host.setClock(12, 0);
        Host host = Flows.startScreen();
        String mac = "C0:FF:EE:24:00:01";
        Flows.signUpWithPro(host, "max-" + System.nanoTime() + "@example.com", "Cy", mac);
        // The coin service's connection, after the pairing screen's.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts();
        // The pairing screen opened an earlier connection to the same address, so the last one in
        // the list belongs to the coin service.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService coin = new BluetoothGattService(UUID.fromString("2d8c0000-a524-494f-be5a-f6fd6e0a7306"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        coin.addCharacteristic(characteristic("0b", BluetoothGattCharacteristic.PROPERTY_READ, new byte[] {0, 0, 0, 0, 3, 1}));
        coin.addCharacteristic(characteristic("21", BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[2]));
        shadowOf(gatt).addDiscoverableService(coin);

        shadowOf(gatt).notifyConnection(mac);
        // The service discovery, the read and the write all happen while the host settles.
        host.settle(200);
        // Skin type 3, 34 years, no sunscreen: 4.478 SED, written in hundredths, low byte first.
        assertArrayEquals(new byte[] {(byte) 0xBF, 0x01}, shadowOf(gatt).getLatestWrittenBytes());

        host.click("button_spf");
        host.row("grid_spf", 2);
        host.click("button_ok");
        // SPF 15 at a quarter: 4.478 x 15 x 0.25 = 16.79 SED.
        assertArrayEquals(new byte[] {(byte) 0x8F, 0x06}, shadowOf(gatt).getLatestWrittenBytes());
    }
}

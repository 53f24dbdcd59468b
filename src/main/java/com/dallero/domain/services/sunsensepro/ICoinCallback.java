/*
 * Callbacks through which coin connection code reports to a listener: connection attempts and
 * state, Bluetooth being off, info messages, live UV, RGBW and signal strength values, accumulated
 * dose and readings, firmware update steps, and max dose sending or failure.
 */
package com.dallero.domain.services.sunsensepro;

import com.dallero.data.entity.coin.CoinReadingUVI;

import java.util.ArrayList;

public interface ICoinCallback {
    void tryToConnect();
    void connected();
    void disconnected();
    void info(String title, String message);
    void noMoreRawData();
    void readyToUploadNewFirmware();
    void showFirmwareUpdateDialog();
    void updateCurrentUv(int value, int maxValue, double uvi, double uvIntensity);
    void updateCurrentRGBW(int red, int green, int blue, int white);
    void updateRssi(int p_RSSI, int p_MaxProgress);
    void updateAccumulatedDose(double time, int l0, int l1, int l2, int acc, int intense, int unhealthy);
    void updateCoinReadings(ArrayList<CoinReadingUVI> coinReadings);
    void failedToWriteMaxDose();
    void bluetoothNotEnabled();
    void sendMaxDose();
    void close();
}

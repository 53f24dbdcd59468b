/*
 * Warnings and connection states the device presenter can show.
 */
package com.dallero.presenter.device;

public interface IDeviceView
{
    void showWarning();
    void showNotConnected();
    void showNoBluetooth();
    void failedToConnect();
}

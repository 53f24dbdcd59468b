/*
 * Handles one coin device: loading and connecting its service, asking it to locate, and forgetting
 * it. loadCoin records the coin's uuid in m_UserId, which locate later uses to look up the same
 * service, so loadCoin must come first. forgetCoin removes the coin's stored record and readings
 * and drops the current user's service. It then finds the matching bonded Bluetooth device by
 * address and removes its bond through reflection. The lifecycle methods do nothing.
 */
package com.dallero.presenter.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dallero.DorsalorApplication;
import com.dallero.data.repository.CoinReadingUVIRepository;
import com.dallero.data.repository.DataAccess;
import com.dallero.domain.services.sunsensepro.CoinService;
import com.dallero.domain.services.sunsensepro.SunSenseProService;
import com.dallero.presenter.common.IPresenter;
import com.dallero.utils.Utils;

import java.lang.reflect.Method;

public class DevicePresenter implements IPresenter
{
    private IDeviceView m_DeviceView;
    private Context m_Context;
    private CoinService m_CoinService;
    private BluetoothAdapter m_BluetoothAdapter;
    private CoinReadingUVIRepository m_CoinReadingUVIRepository;
    /**
     * Empty until loadCoin sets it.
     */
    private String m_UserId = "";

    public DevicePresenter(Context context, IDeviceView view)
    {
        m_Context = context;
        m_CoinService = new CoinService(m_Context);
        m_DeviceView = view;
        m_CoinReadingUVIRepository = new CoinReadingUVIRepository(DataAccess.Database, m_Context, DorsalorApplication.LockDB);
        // Null on hardware without Bluetooth; forgetCoin checks this before listing bonded
        // devices.
        m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void resume()
    {

    }

    @Override
    public void pause()
    {

    }

    @Override
    public void destroy()
    {

    }

    private void unpairDevice(BluetoothDevice device)
    {
        try
        {
            // removeBond is hidden from the public BluetoothDevice API
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            // Any failure, such as the method being absent or throwing, is caught and only logged.
            m.invoke(device, (Object[]) null);
            Utils.log("Yes unpair");
        }
        catch (Exception e)
        {
            Utils.log("No unpair failed " + e.getMessage());
        }
    }

    public void forgetCoin(String uuid, String address)
    {
        // Stored data is removed first, so it goes even when no bonded device matches the address.
        m_CoinService.DeleteCoinForUser(uuid);
        m_CoinReadingUVIRepository.deleteCoinReadings(uuid);

        DorsalorApplication.removeServiceForUser(DorsalorApplication.CurrentUser.UserUuid);

        BluetoothDevice device = null;
        // With no adapter the loop is skipped, device stays null and only "Did not find device" is
        // logged.
        if(m_BluetoothAdapter != null)
        for(BluetoothDevice device_ : m_BluetoothAdapter.getBondedDevices())
        {
            // The match is exact and case-sensitive through String.equals.
            if(device_.getAddress().equals(address))
            {
                device = device_;

                Utils.log("Found paired device");
                break;
            }
        }

        if(device != null)
        {
            Utils.log("Do unpair");
            unpairDevice(device);
        }
        else
        {
            Utils.log("Did not find device");
        }
    }

    public void locate()
    {
        SunSenseProService sunSenseProService = DorsalorApplication.getServiceForUser(m_UserId);
        // Only a connected service receives locate; otherwise the view shows a warning.
        if(sunSenseProService.isConnected())
        {
            sunSenseProService.locate();
        }
        else
        {
            m_DeviceView.showWarning();
        }
    }

    public void loadCoin(String uuid)
    {
        m_UserId = uuid;
        SunSenseProService sunSenseProService = DorsalorApplication.getServiceForUser(uuid);
        if(sunSenseProService == null)
        {
            // initCoins does not update the local variable, so this call still takes the else
            // branch below and reports not connected; a later loadCoin may find the service.
            DorsalorApplication.initCoins(m_Context);
        }

        if(sunSenseProService != null)
        {
            DorsalorApplication.connectInfo(m_Context, sunSenseProService);
        }
        else
        {
            m_DeviceView.showNotConnected();
            m_DeviceView.failedToConnect();
        }
    }
}

/*
 * Keeps one Bluetooth LE GATT connection to a single coin device, matched by its address, and runs
 * chains of characteristic reads and writes over it. connect either scans for the device (mode 1)
 * or connects straight to its address; once services are discovered the ICoinCallback hears
 * connected and a caller starts a chain. Each characteristic read or write goes through
 * findCharacteristicToRead or findCharacteristicToWrite, which record the pending Command and arm
 * a ten-second retry timeout, and readRSSI does the same by hand. The matching GATT callback
 * cancels that timeout, decodes the little-endian value, reports it to the callback or the reading
 * repository, and usually issues the next operation. Shared fields (m_BluetoothGatt, m_State,
 * m_Mode, m_DoStop) and per-coin preference entries for uptime, firmware and calibration tie the
 * steps together, and a dropped link is reconnected automatically unless stop or disconnect set
 * m_DoStop.
 */
package com.dallero.domain.services.sunsensepro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.coin.Coin;
import com.dallero.data.entity.coin.CoinReadingUVI;
import com.dallero.data.repository.CoinReadingUVIRepository;
import com.dallero.data.repository.CoinRepository;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SunSenseProService
{

    /**
     * Characteristic UUIDs are matched against the lowercase string form of each discovered
     * characteristic's UUID, and the GATT callbacks dispatch on these same strings, so editing one
     * value changes both the lookup and the handling of its response.
     */
    public String UUID_GLASS_TRANSPARENCY = "2d8c0008-a524-494f-be5a-f6fd6e0a7306";
    public String UUID_SENSOR_COMPENSATION = "2d8c0006-a524-494f-be5a-f6fd6e0a7306";
    public String UUID_SENSOR_RESPONSE = "2d8c0007-a524-494f-be5a-f6fd6e0a7306";

    public String UUID_DAY_DOSE = "2d8c0042-a524-494f-be5a-f6fd6e0a7306";
    public String UUID_CURRENT_UV = "2d8c0043-a524-494f-be5a-f6fd6e0a7306";
    public String UUID_CURRENT_RGB = "2d8c0044-a524-494f-be5a-f6fd6e0a7306";
    public String UUID_RAW_DATA = "ba060001-b8c4-4e0f-8024-ace989f3dd8e";
    public String UUID_RAW_DATA_START = "ba060004-b8c4-4e0f-8024-ace989f3dd8e";
    public String UUID_CURRENT_BATTERY_LEVEL = "2d8c0045-a524-494f-be5a-f6fd6e0a7306";
    public String UUID_DEVICE_NAME = "2d8c0001-a524-494f-be5a-f6fd6e0a7306";
    public String UUID_FIRMWARE_VERSION = "2d8c000b-a524-494f-be5a-f6fd6e0a7306";
    public String UUID_IDENTIFY = "2d8c0002-a524-494f-be5a-f6fd6e0a7306";
    public String UUID_SCIENCE_MODE = "2d8c0005-a524-494f-be5a-f6fd6e0a7306";
    public String UUID_UVIH_MAX_DOSE = "2d8c0021-a524-494f-be5a-f6fd6e0a7306";
    public String UUID_COMMAND = "2d8c0060-a524-494f-be5a-f6fd6e0a7306";
    public String UUID_UPTIME = "2d8c0040-a524-494f-be5a-f6fd6e0a7306";

    /**
     * Taken from the coin in the constructor; it tags every stored reading and is appended to the
     * per-user calibration preference keys.
     */
    private String m_UserUUID = "";

    private Context m_Context;

    private Coin m_Coin;
    private BluetoothManager m_BluetoothManager;
    private BluetoothAdapter m_BluetoothAdapter;
    private BluetoothGatt m_BluetoothGatt;
    private CoinReadingUVIRepository m_CoinReadingUVIRepository;
    private ICoinCallback m_CoinCallback;
    private UtilsSharedPreferences m_Pref;

    /**
     * Milliseconds a read or write may stay unanswered before m_RunnableCommandTimeout re-issues
     * it.
     */
    private int COMMAND_TIMEOUT = 10000;
    private int RECONNECT_ATTEMPS = 100;
    /**
     * Remaining reconnect attempts: decremented on each unexpected drop, refilled to
     * RECONNECT_ATTEMPS by stop and resetCount, and refilled when it has fallen to 1, so retries
     * keep running in cycles while m_DoStop is false.
     */
    private int m_Count = RECONNECT_ATTEMPS;
    /**
     * Set by readRawData; when true a raw-data result leads either to another raw read or to
     * doNextRead, when false the raw chain ends after one read.
     */
    private boolean m_CallAgain = false;

    /**
     * Updated from onConnectionStateChange and also set locally by connect and disconnect;
     * isConnected and the reuse check in connect both require STATE_CONNECTED here.
     */
    private int m_State = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Mode 1 scans before connecting and loops dose, UV, RGB and RSSI reads; mode 0 connects
     * directly and alternates raw-data and UV reads; the firmware and calibration checks run for
     * any mode other than 1.
     */
    private int m_Mode = 0;

    /**
     * Ensures discoverServices runs once per connection; cleared when discovery finishes or the
     * link drops.
     */
    private boolean m_IsInDiscovery = false;
    /**
     * Set when a new connection attempt starts and left set after it succeeds; only a drop, stop
     * or disconnect clears it, so while it is set connect just reports tryToConnect.
     */
    private boolean m_TryToConnect = false;
    /**
     * When set, the read callbacks stop continuing their loops, the timeout runnable stops
     * retrying, and a later drop closes the GATT instead of reconnecting.
     */
    private boolean m_DoStop = false;

    /**
     * The one pending operation the timeout runnable inspects; replaced by setCommand for every
     * new read or write, so only the latest operation can be retried.
     */
    private Command m_CurrentBLECommand = new Command();

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs this service; scan results and command timeouts run on that thread.
     */
    private Handler m_Handler = new Handler()
    {
    };

    /**
     * Used only in mode 1: filters advertisements until the wanted coin appears, then stops the
     * scan and opens the GATT connection.
     */
    private BluetoothAdapter.LeScanCallback m_ScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, byte[] bytes)
        {
            // Devices without a name are ignored before the advertisement bytes are examined.
            if (bluetoothDevice.getName() != null)
            {
                StringBuilder type = new StringBuilder();
                // The four-byte slice starting at offset 5 is taken only from records longer than
                // 10 bytes; shorter records leave type empty, so they can never match below.
                if (bytes.length > 10)
                {
                    byte[] slice = getBytes(bytes, 5, 4);
                    for (byte b : slice)
                    {
                        // Each byte becomes two uppercase hex digits, so four bytes give an
                        // eight-character string to compare.
                        type.append(String.format("%02X", b));
                    }
                }
                // Both the fixed advertisement signature and the coin's stored address must match;
                // the scan is stopped here so the connection is opened from this match.
                if (type.toString().equals("8A024342") && bluetoothDevice.getAddress().equals(m_Coin.getAddress()))
                {
                    m_BluetoothAdapter.stopLeScan(m_ScanCallback);
                    // The connection is opened from the handler's thread rather than from the scan
                    // callback; updateRssi receives 1 as its first argument for a scan-time
                    // reading, while the RSSI read callback passes 2.
                    m_Handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            log("Found device " + rssi);
                            m_CoinCallback.updateRssi(1, rssi);
                            m_BluetoothGatt = bluetoothDevice.connectGatt(m_Context, false, m_GattCallback);
                        }
                    });

                }
            }
        }
    };

    // One instance per coin, created through getInstance
    private SunSenseProService(Context context, CoinReadingUVIRepository coinReadingUVIRepository, CoinRepository coinRepository, Coin coin)
    {
        m_Context = context;
        // The adapter obtained here serves scanning, the isEnabled checks and getRemoteDevice for
        // direct connects.
        m_BluetoothManager = (BluetoothManager) m_Context.getSystemService(Context.BLUETOOTH_SERVICE);
        m_BluetoothAdapter = m_BluetoothManager.getAdapter();
        m_CoinReadingUVIRepository = coinReadingUVIRepository;
        m_Coin = coin;
        m_UserUUID = m_Coin.getUserUuid();
        // Preferences hold the per-coin uptime snapshot, firmware version and calibration values
        // read in the GATT callbacks.
        m_Pref = new UtilsSharedPreferences(context);
    }

    /**
     * Returns the service already registered for the coin's address, or creates and registers a
     * new one; when an instance exists, the context, repositories and coin passed here are ignored
     * and the instance keeps those it was built with.
     */
    public static SunSenseProService getInstance(Context context, CoinReadingUVIRepository coinReadingUVIRepository, CoinRepository coinRepository, Coin coin)
    {
        boolean isCreated = false;
        SunSenseProService service = null;
        // Linear search over the application-wide list by address; the loop does not break, so if
        // several entries share an address the last one is returned.
        for (SunSenseProService m_SunSenseProService : DorsalorApplication.SunSenseProServices)
        {
            if (m_SunSenseProService.getCoin().getAddress().equals(coin.getAddress()))
            {
                isCreated = true;
                service = m_SunSenseProService;
            }
        }
        if (!isCreated)
        {
            Utils.log("Create service instance");
            service = new SunSenseProService(context, coinReadingUVIRepository, coinRepository, coin);
            DorsalorApplication.SunSenseProServices.add(service);
        }
        else
        {
            Utils.log("Return service instance");
        }
        return service;
    }

    public Coin getCoin()
    {
        return m_Coin;
    }

    public boolean isTryingToConnect()
    {
        return m_TryToConnect;
    }

    private void log(String msg)
    {
        // Prefixes each message with the coin address so output from several coins can be told
        // apart.
        if (m_Coin != null)
        {
            Utils.log(m_Coin.getAddress() + " " + msg, true);
        }
        else
        {
            Utils.log(msg, true);
        }
    }

    /**
     * Starts or reuses a connection and reports progress through coinCallback; mode is stored even
     * when an attempt is already running, so it changes how later results are chained.
     */
    public void connect(ICoinCallback coinCallback, int mode)
    {
        m_Mode = mode;

        log("Is Trying to connect " + m_TryToConnect);
        if (!m_TryToConnect)
        {
            // With Bluetooth disabled nothing is changed except the bluetoothNotEnabled report.
            if (m_BluetoothAdapter.isEnabled())
            {
                m_DoStop = false;
                log("Trying to connect " + m_Coin.getAddress());
                m_CoinCallback = coinCallback;
                // The callback is stored before any connection work, because the scan, GATT and
                // timeout paths all report through m_CoinCallback.
                m_CoinCallback.tryToConnect();
                log("Direct connect");

                // Check if m_BluetoothGatt was created or not. If created then just callback
                if (m_BluetoothGatt != null && m_State == BluetoothProfile.STATE_CONNECTED)
                {
                    log("Reuse connect");
                    m_CoinCallback.connected();
                }
                else
                {
                    // Marking the attempt and the CONNECTING state before starting makes a second
                    // connect call take the tryToConnect-only branch while this one runs.
                    m_TryToConnect = true;
                    m_State = BluetoothProfile.STATE_CONNECTING;

                    // In mode 1 the scan callback opens the GATT connection itself once it sees
                    // the coin.
                    if (m_Mode == 1)
                    {
                        // Scan For Device
                        m_BluetoothAdapter.startLeScan(m_ScanCallback);
                    }
                    else
                    {
                        // Connect directly to the device
                        m_BluetoothGatt = m_BluetoothAdapter.getRemoteDevice(m_Coin.getAddress()).connectGatt(m_Context, false, m_GattCallback);
                    }
                }
            }
            else
            {
                coinCallback.bluetoothNotEnabled();
            }
        }
        else
        {
            // The new callback is not stored in this branch, so results of the running attempt
            // still go to the callback passed earlier.
            coinCallback.tryToConnect();
        }
    }

    /**
     * Halts retries and chained work without closing the GATT connection; a later drop then closes
     * it instead of reconnecting.
     */
    public void stop()
    {
        m_Handler.removeCallbacks(m_RunnableCommandTimeout);
        // Refills the reconnect budget so the next session starts with the full number of
        // attempts.
        m_Count = RECONNECT_ATTEMPS;
        m_DoStop = true;
        // Clears the pending flag so a timeout firing after this call does not retry; "stop" is
        // not logged because only "read" and "write" are.
        setCommandResult(false, "stop");
        m_TryToConnect = false;
        m_IsInDiscovery = false;
    }

    public boolean isConnected()
    {
        // Requires both a GATT object and STATE_CONNECTED; the state is set locally too, so this
        // can be true before service discovery has finished.
        if (m_BluetoothGatt != null && m_State == BluetoothProfile.STATE_CONNECTED)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void readCurrentDose()
    {
        // Each read wrapper only issues the request; the decoded value arrives later in
        // onCharacteristicRead, which may start the next read in the chain.
        findCharacteristicToRead(m_BluetoothGatt, UUID_DAY_DOSE);
    }

    public void readCurrentUv()
    {
        findCharacteristicToRead(m_BluetoothGatt, UUID_CURRENT_UV);
    }

    public void readUptime()
    {
        findCharacteristicToRead(m_BluetoothGatt, UUID_UPTIME);
    }

    public void readCurrentRGB()
    {
        findCharacteristicToRead(m_BluetoothGatt, UUID_CURRENT_RGB);
    }

    public void readCurrentBattery()
    {
        findCharacteristicToRead(m_BluetoothGatt, UUID_CURRENT_BATTERY_LEVEL);
    }

    public void readDeviceName()
    {
        findCharacteristicToRead(m_BluetoothGatt, UUID_DEVICE_NAME);
    }

    public void readFirmwareVersion()
    {
        findCharacteristicToRead(m_BluetoothGatt, UUID_FIRMWARE_VERSION);
    }

    /**
     * callAgain decides whether the raw-data result continues the polling chain; it stays in
     * effect for every following raw read until another call here changes it.
     */
    public void readRawData(boolean callAgain)
    {
        m_CallAgain = callAgain;
        findCharacteristicToRead(m_BluetoothGatt, UUID_RAW_DATA);
    }

    /**
     * RSSI is not a characteristic, so the timeout and pending command are set up by hand, with
     * the placeholder "RSSI" telling the timeout runnable to call readRemoteRssi on retry.
     */
    public void readRSSI()
    {
        m_Handler.removeCallbacks(m_RunnableCommandTimeout);
        m_Handler.postDelayed(m_RunnableCommandTimeout, COMMAND_TIMEOUT);
        setCommand("RSSI", true, 0, null, "read");
        m_BluetoothGatt.readRemoteRssi();
    }

    /**
     * Writes the coin time from which raw samples should be sent, as a four-byte little-endian
     * int; for example a last stored CoinTime of 300 becomes 301, bytes 2D 01 00 00, while 0 is
     * sent unchanged.
     */
    public void setStartTime(int time)
    {
        // Add 1 to a positive start time
        if (time > 0)
        {
            time = time + 1;
        }

        // The write's success callback continues with readUptime, so the uptime snapshot is
        // refreshed before raw samples are timestamped.
        byte[] newValue = intToByteArray(time);
        log("Write value: " + getValue32(newValue, 0));
        findCharacteristicToWrite(m_BluetoothGatt, UUID_RAW_DATA_START, newValue);
    }

    /**
     * Builds a 12-byte payload of three little-endian IEEE floats in the order uva, uvb, rgbw; for
     * example 1.0f contributes bytes 00 00 80 3F.
     */
    public void setTransparancy(float uva, float uvb, float rgbw)
    {
        byte[] uvaBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(uva).array();
        byte[] uvbBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(uvb).array();
        byte[] rgbwBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(rgbw).array();

        byte[] newValue = new byte[12];
        int count = 0;
        for (byte b : uvaBytes)
        {
            newValue[count] = b;
            count++;
        }
        for (byte b : uvbBytes)
        {
            newValue[count] = b;
            count++;
        }
        for (byte b : rgbwBytes)
        {
            newValue[count] = b;
            count++;
        }

        // On success the write callback copies the stored glass values to the user-keyed entries
        // and continues with compensation, response or sendMaxDose.
        findCharacteristicToWrite(m_BluetoothGatt, UUID_GLASS_TRANSPARENCY, newValue);
    }

    /**
     * Same layout as setTransparancy with four floats, giving 16 bytes in the order a, b, c, d.
     */
    public void setSensorCompensation(float a, float b, float c, float d)
    {
        byte[] aBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(a).array();
        byte[] bBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(b).array();
        byte[] cBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(c).array();
        byte[] dBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(d).array();

        byte[] newValue = new byte[16];
        int count = 0;
        for (byte by : aBytes)
        {
            newValue[count] = by;
            count++;
        }
        for (byte by : bBytes)
        {
            newValue[count] = by;
            count++;
        }
        for (byte by : cBytes)
        {
            newValue[count] = by;
            count++;
        }
        for (byte by : dBytes)
        {
            newValue[count] = by;
            count++;
        }

        findCharacteristicToWrite(m_BluetoothGatt, UUID_SENSOR_COMPENSATION, newValue);
    }

    /**
     * Eight bytes: uva then uvb as little-endian floats; success leads to sendMaxDose after the
     * values are copied to the user-keyed entries.
     */
    public void setSensorResponse(float uva, float uvb)
    {
        byte[] uvaBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(uva).array();
        byte[] uvbBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(uvb).array();

        byte[] newValue = new byte[8];
        int count = 0;
        for (byte b : uvaBytes)
        {
            newValue[count] = b;
            count++;
        }
        for (byte b : uvbBytes)
        {
            newValue[count] = b;
            count++;
        }

        findCharacteristicToWrite(m_BluetoothGatt, UUID_SENSOR_RESPONSE, newValue);
    }

    /**
     * Sends the dose in hundredths as an unsigned-looking 16-bit little-endian value; for example
     * 2.5 becomes 250, bytes FA 00. The cast truncates fractions, and values beyond the short
     * range wrap.
     */
    public void setUviMaxDose(double dose)
    {
        short doseShort = (short) (dose * 100);
        byte[] newValue = shortToByteArray(doseShort);
        int test = getValue16(newValue, 0);
        // A successful write starts poll2MinuteData, which sets the start time and so leads into
        // the uptime and raw-data reads.
        findCharacteristicToWrite(m_BluetoothGatt, UUID_UVIH_MAX_DOSE, newValue);
    }

    /**
     * Writes 0x03 to the command characteristic; on success the callback disconnects and calls
     * readyToUploadNewFirmware.
     */
    public void setReadyToUpdateFirmware()
    {
        byte[] newValue = new byte[1];
        newValue[0] = 0x03;
        findCharacteristicToWrite(m_BluetoothGatt, UUID_COMMAND, newValue);
    }

    /**
     * stop clears pending work and sets m_DoStop before the identify write; its success callback
     * clears m_DoStop again and restarts the reads with readCurrentDose.
     */
    public void locate()
    {
        stop();
        // Blocks the calling thread for one second between stopping and writing.
        trySleep(1000);
        byte[] newValue = new byte[1];
        newValue[0] = 0x01;
        findCharacteristicToWrite(m_BluetoothGatt, UUID_IDENTIFY, newValue);
    }

    /**
     * Writes a single byte, 1 or 0; a successful write starts the name, battery and
     * firmware-version reads.
     */
    public void enableSienseMode(boolean value)
    {
        byte[] newValue = new byte[1];
        if (value)
        {
            newValue[0] = 0x01;
        }
        else
        {
            newValue[0] = 0x00;
        }
        findCharacteristicToWrite(m_BluetoothGatt, UUID_SCIENCE_MODE, newValue);
    }

    /**
     * Restores the full reconnect budget without touching any other connection state.
     */
    public void resetCount()
    {
        m_Count = RECONNECT_ATTEMPS;
    }

    //******************************************************************************************************************************************************************
    //**********************************************************************   BLE   ***********************************************************************************
    //******************************************************************************************************************************************************************

    private boolean m_TryingToDisconnect = false;

    /**
     * Forces the link down: flags are set first so the DISCONNECTED callback, if it comes, treats
     * the drop as intentional and does not reconnect.
     */
    public void disconnect()
    {
        m_TryingToDisconnect = true;
        log("Force ble disconnect");
        m_DoStop = true;
        m_State = BluetoothProfile.STATE_DISCONNECTED;
        m_TryToConnect = false;
        m_IsInDiscovery = false;
        // Exceptions from disconnect or close are swallowed, so this call never throws.
        try
        {
            if (m_BluetoothGatt != null)
            {
                m_BluetoothGatt.disconnect();
                m_BluetoothGatt.close();
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Looks up the characteristic on the given GATT and, if found, records it as the pending read
     * and arms the timeout before issuing the read.
     */
    public void findCharacteristicToRead(BluetoothGatt bluetoothGatt, String uuid)
    {
        // Callers pass m_BluetoothGatt itself, so this assignment normally leaves it unchanged.
        m_BluetoothGatt = bluetoothGatt;
        BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, uuid);
        if (characteristic == null)
        {
            // When the characteristic is missing, for example before service discovery or after
            // the GATT was closed, only a log is written, no timeout is armed, and the chain stops
            // here.
            log("Did not find uuid " + uuid + " to read do restart...");
        }
        else
        {
            // Any earlier timeout is cancelled first so only this operation is retried; recording
            // the command before the read starts means a quick response clears this command rather
            // than being overwritten by it.
            m_Handler.removeCallbacks(m_RunnableCommandTimeout);
            m_Handler.postDelayed(m_RunnableCommandTimeout, COMMAND_TIMEOUT);
            setCommand(uuid, true, 0, null, "read");
            m_BluetoothGatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Write counterpart of findCharacteristicToRead; the payload is stored in the Command so a
     * timeout can resend the same bytes.
     */
    public void findCharacteristicToWrite(BluetoothGatt bluetoothGatt, String uuid, byte[] bytes)
    {
        m_BluetoothGatt = bluetoothGatt;
        BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, uuid);
        if (characteristic == null)
        {
            log("Did not find uuid " + uuid + " to write do restart...");
        }
        else
        {
            m_Handler.removeCallbacks(m_RunnableCommandTimeout);
            m_Handler.postDelayed(m_RunnableCommandTimeout, COMMAND_TIMEOUT);
            setCommand(uuid, true, 1, bytes, "write");
            characteristic.setValue(bytes);
            // Default write type asks for a response, and that response drives
            // onCharacteristicWrite and the next step of the chain.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            m_BluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Searches every service's characteristics for the UUID string; returns null when the GATT is
     * null or nothing matches.
     */
    private BluetoothGattCharacteristic findCharacteristic(BluetoothGatt bluetoothGatt, String uuid)
    {
        m_BluetoothGatt = bluetoothGatt;
        BluetoothGattCharacteristic returnCharacteristic = null;
        if (bluetoothGatt != null)
        {
            List<BluetoothGattService> gattServices = bluetoothGatt.getServices();
            for (BluetoothGattService gattService : gattServices)
            {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
                {
                    if (gattCharacteristic.getUuid().toString().equals(uuid))
                    {
                        returnCharacteristic = gattCharacteristic;
                        // The break leaves only the inner loop, so if several services carry the
                        // same UUID the match in the last service is returned.
                        break;
                    }
                }
            }
        }
        return returnCharacteristic;
    }

    /**
     * Describes the one operation awaiting a response: Type 0 is a read, 1 a write, UUID is a
     * characteristic string or "RSSI", and Bytes keep a write's payload for a retry.
     */
    private class Command
    {
        public Command()
        {
        }

        public Command(boolean waitingForResponse, String doCommand, int commandType, byte[] bytes)
        {
            WaitingForResponse = waitingForResponse;
            UUID = doCommand;
            Type = commandType;
            Bytes = bytes;
        }

        public boolean WaitingForResponse = false;
        public String UUID = "";
        public int Type = -1;
        public byte[] Bytes = null;
    }

    /**
     * Replaces the pending command under the application-wide lock, which all service instances
     * share.
     */
    private void setCommand(String uuid, boolean state, int commandType, byte[] bytes, String from)
    {
        synchronized (DorsalorApplication.LockBLECommand)
        {
            m_CurrentBLECommand = new Command(state, uuid, commandType, bytes);
            log("Set to " + from + " uuid: " + uuid);
        }
    }

    /**
     * Only the waiting flag changes; the UUID stays so logs and the timeout can still name the
     * last command.
     */
    private void setCommandResult(boolean state, String from)
    {
        synchronized (DorsalorApplication.LockBLECommand)
        {
            m_CurrentBLECommand.WaitingForResponse = state;
            if (from.equals("write") || from.equals("read"))
                log("Complete command: " + m_CurrentBLECommand.UUID + " action: " + from);
        }
    }

    /**
     * Returns the live object, so fields read after the lock is released can be changed by a
     * concurrent setCommand or setCommandResult.
     */
    private Command getCommand()
    {
        synchronized (DorsalorApplication.LockBLECommand)
        {
            return m_CurrentBLECommand;
        }
    }

    public boolean isTryingToDisconnect()
    {
        return m_TryingToDisconnect;
    }

    /**
     * Runs COMMAND_TIMEOUT after a request; if the command is still waiting, stop was not called
     * and Bluetooth is on, it re-issues the same request, which arms a new timeout except in the
     * RSSI case.
     */
    private Runnable m_RunnableCommandTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            Command cmd = getCommand();
            log("Time out! Current command " + cmd.UUID + " waiting: " + cmd.WaitingForResponse);
            // A response that arrived in time has already cleared the flag, so nothing is retried.
            if (cmd.WaitingForResponse)
            {
                log("Is force stop set: " + m_DoStop);
                if (!m_DoStop)
                {
                    // With Bluetooth off nothing is retried and no new timeout is armed.
                    if (m_BluetoothAdapter.isEnabled())
                    {
                        // Retry command if bluetooth is enabled
                        if (cmd.Type == 0)
                            if (cmd.UUID.equals("RSSI"))
                                m_BluetoothGatt.readRemoteRssi();
                            else
                                findCharacteristicToRead(m_BluetoothGatt, cmd.UUID);
                        else
                            findCharacteristicToWrite(m_BluetoothGatt, cmd.UUID, cmd.Bytes);
                    }
                }
            }
        }
    };

    /**
     * Parity counter for doNextRead: even values read raw data, odd values read the current UV.
     */
    private int counter = 0;

    /**
     * Receives every GATT event and keeps the read and write chains moving; each successful branch
     * cancels the timeout and clears the pending flag before it decodes the value or starts the
     * next operation.
     */
    private BluetoothGattCallback m_GattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState)
        {
            super.onConnectionStateChange(gatt, status, newState);
            log("Status " + status + " NEW STATE " + newState);
            // The GATT object and state from the event replace the stored ones, so isConnected
            // reflects the latest change.
            m_BluetoothGatt = gatt;
            m_State = newState;

            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                // Discovery is requested once per connection; onServicesDiscovered then reports
                // connected.
                if (!m_IsInDiscovery)
                {
                    m_IsInDiscovery = true;
                    m_BluetoothGatt.discoverServices();
                }

            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {

                // disconnected is reported for every drop, intentional or not, before the
                // reconnect decision.
                m_CoinCallback.disconnected();
                m_TryingToDisconnect = false;
                m_TryToConnect = false;
                // Reset service discovery
                m_IsInDiscovery = false;

                // Reset connection errors
                if (m_Count == 1)
                {
                    m_Count = RECONNECT_ATTEMPS;
                }

                // A drop without m_DoStop counts as unexpected and triggers reconnect with the
                // same callback and mode.
                if (!m_DoStop)
                {
                    // Try to reconnect
                    if (m_Count > 0)
                    {
                        m_Count--;
                        log("Connection was dropped");

                        // Clears the pending flag so the timeout runnable does not retry against
                        // the closing GATT.
                        setCommandResult(false, "connect");

                        m_CoinCallback.close();
                        // disconnect and close are separated by half-second pauses on this
                        // callback thread before the object is dropped.
                        m_BluetoothGatt.disconnect();
                        try
                        {
                            Thread.sleep(500);
                        }
                        catch (Exception ex)
                        {
                        }
                        m_BluetoothGatt.close();
                        try
                        {
                            Thread.sleep(500);
                        }
                        catch (Exception ex)
                        {
                        }

                        // Clearing the reference makes connect skip its reuse branch and open a
                        // new connection; m_TryToConnect was already cleared above, so connect
                        // does not just report tryToConnect.
                        m_BluetoothGatt = null;

                        connect(m_CoinCallback, m_Mode);

                    }
                    else
                    {
                        log("Force stopped, don't reconnect");
                    }
                }
                else
                {
                    // With m_DoStop set the GATT is closed and dropped with no reconnect.
                    m_BluetoothGatt.close();
                    m_BluetoothGatt = null;
                    log("YES STOPPED GATT");
                }
            }
        }

        // The status is not checked; any discovery result clears the discovery flag and reports
        // connected.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            super.onServicesDiscovered(gatt, status);
            m_BluetoothGatt = gatt;
            log("Loop service");
            m_IsInDiscovery = false;
            m_CoinCallback.connected();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            super.onReadRemoteRssi(gatt, rssi, status);
            log("RSSI READ " + rssi + " STATUS " + status);
            // A successful RSSI read continues the mode 1 loop with a dose read.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                m_Handler.removeCallbacks(m_RunnableCommandTimeout);
                setCommandResult(false, "read");
                m_CoinCallback.updateRssi(2, rssi);
                readCurrentDose();
            }
            else
            {
                // On failure the timeout stays armed, so the RSSI read is retried after
                // COMMAND_TIMEOUT.
                log("Failed to read RSSI");
            }
        }

        // Decodes each known characteristic and picks the next read; at the end the full list of
        // stored readings for the user is sent to the callback whether the read succeeded or not.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            super.onCharacteristicRead(gatt, characteristic, status);
            m_BluetoothGatt = gatt;
            log("READ STATUS " + status);
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                m_Handler.removeCallbacks(m_RunnableCommandTimeout);
                setCommandResult(false, "read");
                // Values are decoded with the little-endian helpers below; a value shorter than
                // the offsets used makes getBytes throw in this callback.
                byte[] value = characteristic.getValue();
                log("LENGTH " + value.length);

                if (characteristic.getUuid().toString().equals(UUID_CURRENT_UV))
                {
                    // Eight bytes as four unsigned 16-bit values; UVI and UVI-h are sent in
                    // hundredths, so a raw 523 becomes 5.23.
                    int uva = getValue16(value, 0);
                    int uvb = getValue16(value, 2);
                    double uvi = (double) getValue16(value, 4) / 100;
                    double uvih = (double) getValue16(value, 6) / 100;
                    log("UVA " + uva + " UVB " + uvb + " UVI " + uvi + " UVI-h " + uvih);
                    m_CoinCallback.updateCurrentUv(uva, uvb, uvi, uvih);

                    // Mode 1 continues to RGB after a one-second pause; mode 0 hands over to
                    // doNextRead, which alternates raw data and UV.
                    if (m_Mode == 1 && !m_DoStop)
                    {
                        trySleep(1000);
                        readCurrentRGB();
                    }
                    else if (m_Mode == 0 && !m_DoStop)
                    {
                        doNextRead();
                    }
                }
                else if (characteristic.getUuid().toString().equals(UUID_CURRENT_RGB))
                {
                    // Four unsigned 16-bit channels at offsets 0, 2, 4 and 6.
                    int r = getValue16(value, 0);
                    int g = getValue16(value, 2);
                    int b = getValue16(value, 4);
                    int whi = getValue16(value, 6);
                    m_CoinCallback.updateCurrentRGBW(r, g, b, whi);

                    // In mode 1 RGB is followed by RSSI, whose callback reads the dose again,
                    // closing the loop dose, UV, RGB, RSSI; in other modes the chain ends here.
                    if (m_Mode == 1 && !m_DoStop)
                    {
                        trySleep(1000);
                        readRSSI();
                    }
                }
                else if (characteristic.getUuid().toString().equals(UUID_DAY_DOSE))
                {
                    // Eighteen bytes as nine 16-bit values; only the UVI-h at offset 4 is scaled
                    // by 1/100.
                    int uvaH = getValue16(value, 0);
                    int uvbH = getValue16(value, 2);
                    double uviH = (double) getValue16(value, 4) / 100;
                    int uvihby = getValue16(value, 6);
                    int uviuvib = getValue16(value, 8);
                    int rH = getValue16(value, 10);
                    int gH = getValue16(value, 12);
                    int bH = getValue16(value, 14);
                    int wH = getValue16(value, 16);
                    log("DOSE UVI-h " + uviH + " UVA-h " + uvaH + " UVB-h " + uvbH + " R-h " + rH + " G-h " + gH + " B-h " + bH + " W-h " + wH);
                    m_CoinCallback.updateAccumulatedDose(uviH, uvaH, uvbH, rH, gH, bH, wH);

                    if (m_Mode == 1 && !m_DoStop)
                    {
                        trySleep(1000);
                        readCurrentUv();
                    }
                }
                else if (characteristic.getUuid().toString().equals(UUID_RAW_DATA))
                {
                    // Length
                    int length = getValue16(value, 0);

                    ArrayList<CoinReadingUVI> samples = new ArrayList<CoinReadingUVI>();
                    try
                    {
                        // Each sample is six bytes: an 8.8 fixed-point UVI (whole part, then
                        // 256ths, so 3 and 128 give 3.5) followed by a little-endian 32-bit coin
                        // time; the real time is set later.
                        double uvi = getValue8(value, 2) + getValue8(value, 3) / 256.0;
                        int uviTime = getValue32(value, 4);
                        samples.add(new CoinReadingUVI(uvi, uviTime, 0L, m_UserUUID));
                    }
                    catch (Exception ex)
                    {
                        // A value too short for a sample makes getBytes throw; the sample is
                        // skipped and the rest of the handling still runs.
                        log("NO Sample " + ex.getMessage());
                    }
                    try
                    {
                        // The second sample starts at offset 10 and is read the same way.
                        double uvi = getValue8(value, 10) + getValue8(value, 11) / 256.0;
                        int uviTime = getValue32(value, 12);
                        samples.add(new CoinReadingUVI(uvi, uviTime, 0L, m_UserUUID));
                    }
                    catch (Exception ex)
                    {
                        log("No Sample " + ex.getMessage());
                    }
                    log("SAMPLES " + samples.size());

                    // Start time of the coin
                    Calendar calendar;

                    // appTime and uptime are the snapshot taken when the uptime was last read;
                    // without one, now and 0 are used.
                    long appTime = m_Pref.getLong( GlobalConstants.PREF_KEY_APP_TIME + m_Coin.getAddress(), Calendar.getInstance().getTimeInMillis());
                    int uptime = m_Pref.getInt(GlobalConstants.PREF_KEY_DEVICE_UPTIME + m_Coin.getAddress(), 0);
                    // Negated so the add below moves back to the moment the coin's clock started.
                    if (uptime > 0) uptime = uptime * -1;

                    calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(appTime);
                    // For example appTime at 12:10:00 with an uptime of 600 seconds gives a start
                    // of 12:00:00.
                    calendar.add(Calendar.SECOND, uptime);

                    // Loop the samples and calculate the real date time of the reading
                    for (CoinReadingUVI item : samples)
                    {
                        // The sample's coin time is added in seconds and then subtracted again, so
                        // the calendar stays at the start time for the next sample; with a start
                        // of 12:00:00 and CoinTime 120 the reading is stamped 12:02:00.
                        calendar.add(Calendar.SECOND, item.CoinTime);
                        item.RealTime = calendar.getTimeInMillis();
                        log("RT " + item.CoinTime + " "+Utils.showDateTime(calendar)+" UVI " + item.Uvi);
                        calendar.add(Calendar.SECOND, item.CoinTime * -1);
                    }

                    // Save to the database
                    for (CoinReadingUVI item : samples)
                    {
                        // Samples are stored only after both have their real time.
                        m_CoinReadingUVIRepository.addCoinReading(item);
                    }

                    // A positive length makes another raw read follow when m_CallAgain is set;
                    // length 0 hands control back to doNextRead.
                    if (length > 0)
                    {
                        if (m_CallAgain)
                        {
                            findCharacteristicToRead(m_BluetoothGatt, UUID_RAW_DATA);
                        }
                    }
                    else
                    {
                        if (m_CallAgain)
                            doNextRead();
                    }
                }
                else if (characteristic.getUuid().toString().equals(UUID_CURRENT_BATTERY_LEVEL))
                {
                    // Battery as an unsigned 16-bit value, passed on as a string.
                    int vol = getValue16(value, 0);

                    log("VOL " + vol);
                    m_CoinCallback.info("SUNSENSE_PRO_BATTERY", vol + "");

                    // Battery is followed by the firmware version read, which decides between the
                    // mode 1 loop and the firmware and calibration checks.
                    readFirmwareVersion();
                }
                else if (characteristic.getUuid().toString().equals(UUID_DEVICE_NAME))
                {
                    // Decoded with the platform default charset; the name read continues to the
                    // battery.
                    String name = new String(value);
                    log("NAME " + name);
                    m_CoinCallback.info("SUNSENSE_PRO_NAME", name);
                    readCurrentBattery();
                }
                else if (characteristic.getUuid().toString().equals(UUID_UPTIME))
                {
                    // Only the low 16 bits are read, so the stored uptime ranges from 0 to 65535.
                    int uptime = getValue16(value, 0);
                    log("UPTIME " + uptime + " " + Utils.bytesToHex(value));

                    // Save to preferences current uptime of the device
                    m_Pref.putLong(GlobalConstants.PREF_KEY_APP_TIME + m_Coin.getAddress(), Calendar.getInstance().getTimeInMillis());
                    // Saving the phone's time with the uptime lets raw samples later be converted
                    // from coin time to real time.
                    m_Pref.putInt(GlobalConstants.PREF_KEY_DEVICE_UPTIME + m_Coin.getAddress(), uptime);

                    // Starts the UV read, which in mode 0 begins the alternation run by
                    // doNextRead.
                    readCurrentUv();
                }
                else if (characteristic.getUuid().toString().equals(UUID_FIRMWARE_VERSION))
                {
                    // The minor byte is at offset 4 and the major at offset 5; major 1 with minor
                    // 12 gives "1.12", stored as the double 1.12.
                    int minor = getValue8(value, 4);
                    int major = getValue8(value, 5);
                    String version = major + "." + minor;
                    log("VERSION " + version);
                    m_CoinCallback.info("SUNSENSE_PRO_VERSION", version);

                    m_Pref.putDouble(GlobalConstants.PREF_KEY_CURRENT_FIRMWARE_VERSION + m_Coin.getAddress(), Double.parseDouble(version));

                    // Mode 1 goes straight to the RSSI, dose, UV and RGB loop and skips the
                    // firmware and calibration checks.
                    if (m_Mode == 1)
                    {
                        readRSSI();
                    }
                    else
                    {
                        // Check if firmware needs to be checked
                        double vLast = m_Pref.getDouble(GlobalConstants.PREF_KEY_LAST_FIRMWARE_VERSION, 0);
                        // The latest known firmware version is compared with the one just stored
                        // for this coin.
                        double vCurr = m_Pref.getDouble(GlobalConstants.PREF_KEY_CURRENT_FIRMWARE_VERSION + m_Coin.getAddress(), 0);
                        Utils.log("FW LAST:    " + vLast);
                        Utils.log("FW CURRENT: " + vCurr);

                        // Check if the firmware was postponed and we don't need to bother for 3 days
                        boolean postpone = false;
                        String key = GlobalConstants.PREF_KEY_FIRMWARE_POSTPONE;
                        String dPostpone = m_Pref.getString(key, "");
                        // A stored postpone date suppresses the update dialog while it is less
                        // than three days old: three days are subtracted from now and compared
                        // with the date.
                        if (!dPostpone.equals(""))
                        {
                            Calendar cPostpone = Utils.parseToCalendar(dPostpone);
                            Calendar cNow = Calendar.getInstance();
                            cNow.add(Calendar.DATE, -3);
                            if (cNow.before(cPostpone))
                                postpone = true;
                        }
                        Utils.log("postpone " + postpone);

                        // Check if we need to show dialog
                        if (vLast > vCurr && !postpone)
                        {
                            // When a newer firmware exists and no postpone applies, the dialog is
                            // shown and the calibration writes are not started.
                            log("FF Show popup!!!!");
                            m_CoinCallback.showFirmwareUpdateDialog();
                        }
                        else
                        {
                            // Check if the glass calibration for the current user is already written to this device
                            String vs = "_" + major + "_" + minor;
                            // The version suffix "_major_minor" selects the calibration entries;
                            // it is also saved so the write callbacks can rebuild the same keys.
                            UtilsSharedPreferences pref = new UtilsSharedPreferences(m_Context);
                            pref.putString(GlobalConstants.PREF_KEY_FIRMWARE_VERSION, vs);
                            // SERVER
                            double sGUVA = pref.getDouble("PREF_KEY_GLASS_UVA_V" + vs, -99);
                            double sGUVB = pref.getDouble("PREF_KEY_GLASS_UVB_V" + vs, -99);
                            double sGRGBW = pref.getDouble("PREF_KEY_GLASS_RGBW_V" + vs, -99);
                            double sCompA = pref.getDouble("PREF_KEY_COMPENSATION_A_V" + vs, -99);
                            double sCompB = pref.getDouble("PREF_KEY_COMPENSATION_B_V" + vs, -99);
                            double sCompC = pref.getDouble("PREF_KEY_COMPENSATION_C_V" + vs, -99);
                            double sCompD = pref.getDouble("PREF_KEY_COMPENSATION_D_V" + vs, -99);
                            double sResUVA = pref.getDouble("PREF_KEY_RESPONSE_UVA_V" + vs, -99);
                            double sResUVB = pref.getDouble("PREF_KEY_RESPONSE_UVB_V" + vs, -99);
                            // FOR USER
                            double pGUVA = pref.getDouble("PREF_KEY_GLASS_UVA_V" + vs + m_UserUUID, -99);
                            double pGUVB = pref.getDouble("PREF_KEY_GLASS_UVB_V" + vs + m_UserUUID, -99);
                            double pGRGBW = pref.getDouble("PREF_KEY_GLASS_RGBW_V" + vs + m_UserUUID, -99);
                            double pCompA = pref.getDouble("PREF_KEY_COMPENSATION_A_V" + vs + m_UserUUID, -99);
                            double pCompB = pref.getDouble("PREF_KEY_COMPENSATION_B_V" + vs + m_UserUUID, -99);
                            double pCompC = pref.getDouble("PREF_KEY_COMPENSATION_C_V" + vs + m_UserUUID, -99);
                            double pCompD = pref.getDouble("PREF_KEY_COMPENSATION_D_V" + vs + m_UserUUID, -99);
                            double pResUVA = pref.getDouble("PREF_KEY_RESPONSE_UVA_V" + vs + m_UserUUID, -99);
                            double pResUVB = pref.getDouble("PREF_KEY_RESPONSE_UVB_V" + vs + m_UserUUID, -99);

                            // CHECK GLASS CALIBRATION
                            log("SERVER A " + sGUVA + " B " + sGUVB + " RGBW " + sGRGBW);

                            boolean writeGlassCalibration = false;
                            // A group is written only when all its values are present and at least
                            // one differs from the user copy, so values already written are not
                            // sent again.
                            if (sGUVA != -99 && sGUVB != -99 && sGRGBW != -99)
                            {
                                // Don't write old entries again
                                if (sGUVA != pGUVA || sGUVB != pGUVB || sGRGBW != pGRGBW)
                                {
                                    Utils.log("Found change for glass");
                                    writeGlassCalibration = true;
                                }
                            }

                            // CHECK SENSOR COMPENSATION
                            boolean writeSensorCompensation = false;
                            if (sCompA != -99 && sCompB != -99 && sCompC != -99 && sCompD != -99)
                            {
                                // Don't write old entries again
                                if (sCompA != pCompA || sCompB != pCompB || sCompC != pCompC || sCompD != pCompD)
                                {
                                    Utils.log("Found change for compensation");
                                    writeSensorCompensation = true;
                                }
                            }

                            // CHECK SENSOR RESPONSE
                            boolean writeSensorResponse = false;
                            if (sResUVA != -99 && sResUVB != -99)
                            {
                                // Don't write old entries again
                                if (sResUVA != pResUVA || sResUVB != pResUVB)
                                {
                                    Utils.log("Found change for response");
                                    writeSensorResponse = true;
                                }
                            }

                            // The flags are saved so each write callback can tell which group
                            // comes next.
                            pref.putBoolean("PREF_KEY_DO_WRITE_GLASS", writeGlassCalibration);
                            pref.putBoolean("PREF_KEY_DO_WRITE_COMP", writeSensorCompensation);
                            pref.putBoolean("PREF_KEY_DO_WRITE_RESPONSE", writeSensorResponse);

                            Utils.log("Should write glass " + writeGlassCalibration + " comp " + writeSensorCompensation + " response " + writeSensorResponse);

                            // WRITE GLASS CALIBRATION
                            if (writeGlassCalibration)
                            {
                                // Only the first needed group is written here; its write callback
                                // starts the next, ending with sendMaxDose, and with nothing to
                                // write sendMaxDose is called at once.
                                setTransparancy((float) sGUVA, (float) sGUVB, (float) sGRGBW);
                            }
                            // SENSOR COMPENSATION
                            else if (writeSensorCompensation)
                            {
                                setSensorCompensation((float) sCompA, (float) sCompB, (float) sCompC, (float) sCompD);
                            }
                            else if (writeSensorResponse)
                            {
                                setSensorResponse((float) sResUVA, (float) sResUVB);
                            }
                            // ALL FOUND SEND MAX DOSE
                            else
                            {
                                m_CoinCallback.sendMaxDose();
                            }
                        }
                    }
                }
            }
            else
            {
                log("Read failed " + status + " on " + characteristic.getUuid());
                // Only a failed raw-data read is handled: the start time is rewritten, which leads
                // back into the uptime read; other failures keep the timeout armed for a retry.
                if (characteristic.getUuid().toString().equals(UUID_RAW_DATA))
                {
                    m_Handler.removeCallbacks(m_RunnableCommandTimeout);
                    setCommandResult(false, "read");
                    log("Read failed on 2 minute data");
                    poll2MinuteData();
                }
            }
            // Runs on every read callback, successful or not.
            m_CoinCallback.updateCoinReadings(m_CoinReadingUVIRepository.getCoinReadings(m_UserUUID));
        }

        // Each successful write cancels the timeout and decides the next step from the
        // characteristic; a failed write only logs, and a failed max-dose write also reports
        // failedToWriteMaxDose.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            m_BluetoothGatt = gatt;
            log("WRITE STATUS " + status);
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                m_Handler.removeCallbacks(m_RunnableCommandTimeout);
                setCommandResult(false, "write");

                // The start-time write is followed by the uptime read, refreshing the clock
                // snapshot before raw samples arrive.
                if (characteristic.getUuid().toString().equals(UUID_RAW_DATA_START))
                {
                    log("YES start time is written");
                    readUptime();
                }
                else if (characteristic.getUuid().toString().equals(UUID_IDENTIFY))
                {
                    log("Device blink command ok");
                    // Clearing m_DoStop reverses the stop made by locate so the following reads
                    // can continue their chain.
                    m_DoStop = false;
                    readCurrentDose();
                }
                else if (characteristic.getUuid().toString().equals(UUID_COMMAND))
                {
                    log("Ready to upload new firmware");
                    // Sets the stop flag before disconnecting so the drop does not trigger a
                    // reconnect.
                    m_DoStop = true;
                    disconnect();
                    m_CoinCallback.readyToUploadNewFirmware();
                }
                else if (characteristic.getUuid().toString().equals(UUID_SCIENCE_MODE))
                {
                    log("Science mode ok");
                    // Science mode is followed by the name, battery and firmware-version reads in
                    // that order.
                    readDeviceName();
                }
                else if (characteristic.getUuid().toString().equals(UUID_GLASS_TRANSPARENCY))
                {
                    log("Transparancy written ok");
                    // The version suffix saved during the firmware check rebuilds the same
                    // preference keys used when the values were chosen.
                    String vs = m_Pref.getString(GlobalConstants.PREF_KEY_FIRMWARE_VERSION, "");
                    double GUVA = m_Pref.getDouble("PREF_KEY_GLASS_UVA_V" + vs, -99);
                    double GUVB = m_Pref.getDouble("PREF_KEY_GLASS_UVB_V" + vs, -99);
                    double GRGBW = m_Pref.getDouble("PREF_KEY_GLASS_RGBW_V" + vs, -99);
                    // Copying the written values to the user-keyed entries makes the next firmware
                    // check see no change for this group.
                    m_Pref.putDouble("PREF_KEY_GLASS_UVA_V" + vs + m_UserUUID, GUVA);
                    m_Pref.putDouble("PREF_KEY_GLASS_UVB_V" + vs + m_UserUUID, GUVB);
                    m_Pref.putDouble("PREF_KEY_GLASS_RGBW_V" + vs + m_UserUUID, GRGBW);

                    // The saved flags decide whether compensation, response or sendMaxDose comes
                    // next; these reads use 0 as their default, not -99.
                    boolean doWriteSensorCompensation = m_Pref.getBoolean("PREF_KEY_DO_WRITE_COMP", false);
                    boolean doWriteSensorResponse = m_Pref.getBoolean("PREF_KEY_DO_WRITE_RESPONSE", false);
                    if (doWriteSensorCompensation)
                    {
                        double CompA = m_Pref.getDouble("PREF_KEY_COMPENSATION_A_V" + vs, 0);
                        double CompB = m_Pref.getDouble("PREF_KEY_COMPENSATION_B_V" + vs, 0);
                        double CompC = m_Pref.getDouble("PREF_KEY_COMPENSATION_C_V" + vs, 0);
                        double CompD = m_Pref.getDouble("PREF_KEY_COMPENSATION_D_V" + vs, 0);
                        setSensorCompensation((float) CompA, (float) CompB, (float) CompC, (float) CompD);
                    }
                    else if (doWriteSensorResponse)
                    {
                        double UVA = m_Pref.getDouble("PREF_KEY_RESPONSE_UVA_V" + vs, 0);
                        double UVB = m_Pref.getDouble("PREF_KEY_RESPONSE_UVB_V" + vs, 0);
                        setSensorResponse((float) UVA, (float) UVB);
                    }
                    else
                    {
                        m_CoinCallback.sendMaxDose();
                    }
                }
                else if (characteristic.getUuid().toString().equals(UUID_SENSOR_COMPENSATION))
                {
                    log("Sensor compensation written ok");
                    String vs = m_Pref.getString(GlobalConstants.PREF_KEY_FIRMWARE_VERSION, "");
                    double a = m_Pref.getDouble("PREF_KEY_COMPENSATION_A_V" + vs, 0);
                    double b = m_Pref.getDouble("PREF_KEY_COMPENSATION_B_V" + vs, 0);
                    double c = m_Pref.getDouble("PREF_KEY_COMPENSATION_C_V" + vs, 0);
                    double d = m_Pref.getDouble("PREF_KEY_COMPENSATION_D_V" + vs, 0);
                    // Records the written compensation for this user so it is not sent again.
                    m_Pref.putDouble("PREF_KEY_COMPENSATION_A_V" + vs + m_UserUUID, a);
                    m_Pref.putDouble("PREF_KEY_COMPENSATION_B_V" + vs + m_UserUUID, b);
                    m_Pref.putDouble("PREF_KEY_COMPENSATION_C_V" + vs + m_UserUUID, c);
                    m_Pref.putDouble("PREF_KEY_COMPENSATION_D_V" + vs + m_UserUUID, d);

                    boolean doWriteSensorResponse = m_Pref.getBoolean("PREF_KEY_DO_WRITE_RESPONSE", false);
                    if (doWriteSensorResponse)
                    {
                        double UVA = m_Pref.getDouble("PREF_KEY_RESPONSE_UVA_V" + vs, 0);
                        double UVB = m_Pref.getDouble("PREF_KEY_RESPONSE_UVB_V" + vs, 0);
                        setSensorResponse((float) UVA, (float) UVB);
                    }
                    else
                    {
                        m_CoinCallback.sendMaxDose();
                    }
                }
                else if (characteristic.getUuid().toString().equals(UUID_SENSOR_RESPONSE))
                {
                    log("Sensor response written ok");
                    String vs = m_Pref.getString(GlobalConstants.PREF_KEY_FIRMWARE_VERSION, "");
                    double UVA = m_Pref.getDouble("PREF_KEY_RESPONSE_UVA_V" + vs, 0);
                    double UVB = m_Pref.getDouble("PREF_KEY_RESPONSE_UVB_V" + vs, 0);
                    // Records the written response values for this user; the calibration chain
                    // ends with sendMaxDose.
                    m_Pref.putDouble("PREF_KEY_RESPONSE_UVA_V" + vs + m_UserUUID, UVA);
                    m_Pref.putDouble("PREF_KEY_RESPONSE_UVB_V" + vs + m_UserUUID, UVB);

                    m_CoinCallback.sendMaxDose();
                }
                else if (characteristic.getUuid().toString().equals(UUID_UVIH_MAX_DOSE))
                {
                    log("Max dose is written");
                    // After the max dose is written, the start time for raw data is set from the
                    // last stored reading.
                    poll2MinuteData();
                }
            }
            else
            {
                // Only a failed max-dose write is reported to the callback; the other write
                // failures only log.
                if (characteristic.getUuid().toString().equals(UUID_UVIH_MAX_DOSE))
                {
                    m_CoinCallback.failedToWriteMaxDose();
                }
                log("Write failed on " + characteristic.getUuid());
            }
        }
    };

    /**
     * Alternates by counter parity after a two-second pause: even reads raw data with continuation
     * on, odd reads the current UV; starting at 0 the order is raw, UV, raw, UV.
     */
    private void doNextRead()
    {
        if (counter % 2 == 0)
        {
            trySleep(2000);
            readRawData(true);
        }
        else
        {
            trySleep(2000);
            readCurrentUv();
        }
        counter++;
    }

    /**
     * Uses the CoinTime of the last element of the user's stored readings, or 0 when there are
     * none, as the start time sent to the coin.
     */
    private void poll2MinuteData()
    {
        int uviCoinTime = 0;
        ArrayList<CoinReadingUVI> readings = m_CoinReadingUVIRepository.getCoinReadings(m_UserUUID);
        if (readings.size() > 0)
            uviCoinTime = readings.get(readings.size() - 1).CoinTime;

        Utils.log("Set start time to " + uviCoinTime);
        setStartTime(uviCoinTime);
    }

    /**
     * Blocks the calling thread, which during the chains is the GATT callback thread; an interrupt
     * just ends the pause early.
     */
    private void trySleep(int time)
    {
        try
        {
            Thread.sleep(time);
        }
        catch (Exception ex)
        {
        }
    }

    //******************************************************************************************************************************************************************
    //**********************************************************************   HELPERS   *******************************************************************************
    //******************************************************************************************************************************************************************

    public static byte[] intToByteUint8(int i)
    {
        // Returns a two-byte array whose first byte holds the low eight bits of i and whose second
        // byte stays 0.
        byte[] bytes = new byte[2];
        bytes[0] = (byte) (i & 0xFF);
        return bytes;
    }

    /**
     * Little-endian: low byte first, so 250 gives FA 00 and -1 gives FF FF.
     */
    public static byte[] shortToByteArray(short data)
    {
        return new byte[]{(byte) (data & 0xff), (byte) ((data >> 8) & 0xff)};
    }

    /**
     * Little-endian four bytes, lowest first; 301 gives 2D 01 00 00.
     */
    public static byte[] intToByteArray(int value)
    {
        return new byte[]{(byte) (value & 0x000000FF), (byte) ((value >> 8) & 0x000000FF), (byte) ((value >> 16) & 0x000000FF),
                (byte) ((value >> 24) & 0x000000FF)};
    }

    private float getValueFloat32(byte[] bytes, int start)
    {
        // Reads a little-endian IEEE float from four bytes at start.
        return ByteBuffer.wrap(getBytes(bytes, start, 4)).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    private int getValue32(byte[] bytes, int start)
    {
        // Signed little-endian 32-bit read; a top byte of 0x80 or more gives a negative value.
        return ByteBuffer.wrap(getBytes(bytes, start, 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private int getValue16(byte[] bytes, int start)
    {
        byte[] b = getBytes(bytes, start, 2);
        // Unsigned little-endian 16-bit read in the range 0 to 65535; bytes 34 12 give 0x1234,
        // that is 4660.
        return (b[1] & 0xff) << 8 | (b[0] & 0xff);
    }

    private int getValue8(byte[] bytes, int start)
    {
        byte[] b = getBytes(bytes, start, 1);
        // Masking keeps the value unsigned, so byte 0xFF reads as 255.
        return b[0] & 0xff;
    }

    private byte[] getBytes(byte[] bytes, int start, int count)
    {
        byte[] results = new byte[count];
        int counter = 0;
        // Copies count bytes from start; if start plus count exceeds the array length it throws
        // ArrayIndexOutOfBoundsException, which the raw-data parser catches to skip a missing
        // sample.
        for (int i = start; i < start + count; i++)
        {
            results[counter] = bytes[i];
            counter++;
        }
        return results;
    }
}

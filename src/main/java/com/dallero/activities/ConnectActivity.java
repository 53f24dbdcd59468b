/*
 * Finds a nearby coin over Bluetooth LE, unlocks it for bonding, bonds it and links it to the
 * current user. Scanning runs on a helper thread and restarts every five seconds until an
 * advertisement matches; the scan callback then removes any stale bond and opens a GATT
 * connection. The GATT callback discovers services, writes a fixed value to the bond-lock
 * characteristic and on success calls createBond. The broadcast receiver follows bond state
 * changes and, once bonded, save stores the address on the current user and either opens user
 * setup or asks a background service to update the server. onResume and onPause start and stop the
 * whole sequence through the shared m_DoStop and m_DoDisconnect flags, and UI updates are posted
 * to m_Handler so Bluetooth callbacks do not touch views from their own threads.
 */
package com.dallero.activities;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.coin.Coin;
import com.dallero.data.repository.CoinRepository;
import com.dallero.domain.services.common.DorsalorService;
import com.dallero.utils.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Uses the inherited initLayout, getHeader, showProgress, hideProgress and showToast.
 */
public class ConnectActivity extends BaseActivity
{
	/**
	 * onServicesDiscovered compares this against characteristic UUIDs turned into strings, and
	 * java.util.UUID prints lowercase hex, so the constant must stay lowercase to match.
	 */
	private static String UUID_BOUND_LOCK		= "2d8c0061-a524-494f-be5a-f6fd6e0a7306";

	private BluetoothAdapter			m_Adapter;
	private Handler						m_Handler;
	private CoinRepository				m_CoinRepository;

	/**
	 * Set by the scan callback when a device is accepted; save receives it both after bonding and
	 * again from the retry dialog.
	 */
	private String						m_MACAddress		= "";
	/**
	 * Addresses of coins already stored as paired, read once in onCreate; an advertising device
	 * with one of these addresses is reported as paired instead of connected.
	 */
	private ArrayList<String>			m_PairedCoins		= new ArrayList<String>();
	/**
	 * Set by onPause and cleared by onResume; while true the scan callback stops the scan, the
	 * restart runnable does nothing and a new scan thread does not start scanning.
	 */
	private boolean						m_DoStop			= false;
	private boolean						m_First				= false;

	private TextView					m_TextInfo;
	/**
	 * onResume creates a new Timer and task on each resume, because a cancelled java.util.Timer
	 * cannot schedule again.
	 */
	private Timer						m_Timer;
	private UpdateColorTask				m_TimerTask;
	private View						m_BlinkView;
	private Button						m_ButtonUser;
	private int							m_CurrentDrawable;
	private ProgressBar					m_ProgressSpinner;
	/**
	 * A device is accepted only if it has a name, bytes 5 to 8 of its scan record, written as
	 * eight uppercase hex digits, equal a fixed key, and byte 25 equals 1.
	 */
	private LeScanCallback				m_Callback			= new LeScanCallback()
															{
																@Override
																public void onLeScan(final BluetoothDevice device,
																																	final int rssi, final byte[] scanRecord)
																{
																	// Results can still arrive after onPause sets
																	// m_DoStop, so the scan is stopped here as well.
																	if(!m_DoStop)
																	{
																		if(device.getName() != null)
																		{
																			Utils.log("DEVICE " + device.getAddress() + " " + device.getName());
																			StringBuilder builder = new StringBuilder();
																			// Records of 10 bytes or fewer leave the builder
																			// empty, so the key check below fails for them; a
																			// length above 10 keeps the read of bytes 5 to 8 in
																			// range.
																			if(scanRecord.length > 10)
																			{
																				byte[] bluetoothByteCode = getBytes(scanRecord, 5, 4); // key
																				for(byte b : bluetoothByteCode)
																				{
																					// Formatter treats a Byte as unsigned for %X and
																					// pads to two digits, so a byte of 0xF0 gives F0 and
																					// 0x0A gives 0A.
																					builder.append(String.format("%02X", b));
																				} // for  	
																			} // if

																			if(builder.toString().equals("8A024342") && scanRecord.length > 25)
																			{
																				// The length check above this line keeps index 25
																				// inside the record.
																				int iBonded = getValue8(scanRecord, 25);
																				Utils.log("Device is ready for bonding " + iBonded);
																				if(iBonded == 1)
																				{
																					if(!m_PairedCoins.contains(device.getAddress()))
																					{
																						// The device is kept for createBond later; the scan
																						// and its pending restart stop so no other device or
																						// restart interferes with this connection.
																						m_BluetoothDevice = device;
																						m_Adapter.stopLeScan(m_Callback);
																						m_Handler.removeCallbacks(m_RunnableRestartScanning);
																						// Guards against a second result arriving before
																						// stopLeScan takes effect; startScanning clears it
																						// for the next round.
																						if(!m_TryingToConnect)
																						{
																							m_TryingToConnect = true;
																							m_MACAddress = device.getAddress();

																							writeInfo("Found SunSense Pro");
																							// Any existing bond for this address is removed
																							// first so that createBond starts from BOND_NONE.
																							// The receiver only reacts to BONDING after NONE, and
																							// to BONDED or NONE after BONDING.
																							BluetoothDevice toUnPair = null;
																							for(BluetoothDevice pairedDevice : m_Adapter.getBondedDevices())
																							{
																								if(pairedDevice.getAddress().equals(m_MACAddress))
																								{
																									toUnPair = pairedDevice;
																									break;
																								}
																							}
																							if(toUnPair != null)
																							{
																								Utils.log("Calling unpair device on " + toUnPair.getAddress());
																								unpairDevice(toUnPair);
																							}

																							writeInfo("Connecting to SunSense Pro");
																							Utils.log("Try to connect " + m_MACAddress);
																							// connectGatt runs on m_Handler's thread instead of
																							// inside the scan callback; autoConnect false asks
																							// for a direct connection.
																							m_Handler.post(new Runnable()
																							{
																								@Override
																								public void run()
																								{
																									m_BluetoothGatt = device.connectGatt(getBaseContext(), false,
																																											m_GattCallback);
																								}
																							});
																						} // if
																					}
																					else
																					{
																						writeInfo("SunSense Pro already paired to other user");
																					}
																				} // if
																			} // if
																		}
																	} // if
																	else
																	{
																		m_Adapter.stopLeScan(m_Callback);
																	} // else
																}
															};
	private BluetoothDevice				m_BluetoothDevice;
	private boolean						m_TryingToConnect	= false;

	/**
	 * Forms a loop with startScanning: each call stops the scan and starts a new one, which posts
	 * this again after 5000 ms. The loop ends when a device is accepted, when onPause removes it,
	 * or when m_DoStop is set.
	 */
	private Runnable					m_RunnableRestartScanning	= new Runnable()
																	{
																		@Override
																		public void run()
																		{
																			if(!m_DoStop)
																			{
																				m_Adapter.stopLeScan(m_Callback);
																				Utils.log("Restart scanning");
																				writeInfo("Restart scanning");
																				m_Handler.post(new Runnable()
																				{
																					@Override
																					public void run()
																					{
																						// startScanning changes the spinner, so it runs on
																						// m_Handler's thread.
																						startScanning();
																					}
																				});
																			}

																		}
																	};

	/**
	 * Drives one connect attempt: connect, discover services, write the bond-lock value, then
	 * createBond. The write and createBond are posted to m_Handler; each failure closes the GATT
	 * and posts the restart runnable.
	 */
	private BluetoothGattCallback		m_GattCallback		= new BluetoothGattCallback()
															{

																@Override
																public void onConnectionStateChange(BluetoothGatt gatt, int status,
																																		int newState)
																{
																	super.onConnectionStateChange(gatt, status, newState);
																	// Each callback stores the gatt it was given, so
																	// onPause disconnects the object the stack last
																	// reported.
																	m_BluetoothGatt = gatt;
																	Utils.log("onConnectionStateChange " + status + " new state " + newState);
																	if(newState == BluetoothGatt.STATE_CONNECTED)
																	{
																		Utils.log("Discover services");
																		// The result arrives in onServicesDiscovered.
																		m_BluetoothGatt.discoverServices();
																	}
																	else
																	{
																		// m_DoDisconnect is set by onPause before it calls
																		// disconnect, and cleared by onResume. Any other drop
																		// out of the connected state closes the GATT and scans
																		// again, on m_Handler's thread.
																		if(!m_DoDisconnect)
																		{
																			gatt.close();
																			Utils.log("Restart scanning");
																			m_Handler.post(m_RunnableRestartScanning);
																		}

																	}
																}

																public void onCharacteristicWrite(BluetoothGatt gatt,
																																	BluetoothGattCharacteristic characteristic, int status)
																{
																	m_BluetoothGatt = gatt;
																	// Success means the device accepted the bond-lock
																	// write; bonding then runs asynchronously and
																	// reports through ACTION_BOND_STATE_CHANGED
																	// broadcasts to m_Receiver.
																	if(status == BluetoothGatt.GATT_SUCCESS)
																	{
																		Utils.log("All good!!! creating bond..");
																		writeInfo("Creating bond with SunSense Pro");
																		m_Handler.post(new Runnable()
																		{
																			@Override
																			public void run()
																			{
																				// m_BluetoothDevice was set by the scan callback
																				// before the connection was opened.
																				m_BluetoothDevice.createBond();
																			}
																		});
																	}
																	else
																	{
																		Utils.log("Failed to write");
																		showToast("Failed to bond to coin. Trying to find coin again", Toast.LENGTH_SHORT);
																		gatt.close();
																		m_Handler.post(m_RunnableRestartScanning);
																	} // else
																}

																public void onServicesDiscovered(BluetoothGatt gatt, int status)
																{
																	m_BluetoothGatt = gatt;

																	// Every characteristic of every service is visited;
																	// if several carry the bond-lock UUID, the last one
																	// found is kept.
																	for(BluetoothGattService gattService : m_BluetoothGatt.getServices())
																	{
																		for(BluetoothGattCharacteristic characteristic : gattService.getCharacteristics())
																		{
																			int charaProp = characteristic.getProperties();

																			// Characteristics supporting both write modes use acknowledged writes
																			int writeProps = BluetoothGattCharacteristic.PROPERTY_WRITE
																							| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
																			if((charaProp & writeProps) == writeProps)
																			{
																				characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
																			} // if

																			String strUUID = characteristic.getUuid().toString();
																			if(strUUID.equals(UUID_BOUND_LOCK))
																			{
																				Utils.log("Found characteristic Bond lock");
																				characteristicBondLock = characteristic;
																			}
																		}
																	}

																	// If discovery failed or the characteristic is
																	// missing, the connection is closed and the scan
																	// starts again.
																	if(status == BluetoothGatt.GATT_SUCCESS && characteristicBondLock != null)
																	{
																		m_Handler.post(new Runnable()
																		{
																			@Override
																			public void run()
																			{
																				// The fixed value goes out as four bytes, least
																				// significant first, built by intToByteArray.
																				int value = 1247449723;
																				byte[] buffer = intToByteArray(value);
																				characteristicBondLock.setValue(buffer);
																				// writeCharacteristic only reports whether the write
																				// was started; its outcome arrives in
																				// onCharacteristicWrite.
																				Utils.log("Write value "
																										+ m_BluetoothGatt.writeCharacteristic(characteristicBondLock));
																			}
																		});
																	}
																	else
																	{
																		Utils.log("Failed to discover services");
																		gatt.close();
																		m_Handler.post(m_RunnableRestartScanning);
																	}

																}

															};

	/**
	 * Written by the posted connectGatt and by each GATT callback; onPause disconnects and closes
	 * it.
	 */
	private BluetoothGatt				m_BluetoothGatt;
	private BluetoothGattCharacteristic	characteristicBondLock	= null;

	/**
	 * Each startScanning replaces this with a new thread; the earlier one is not joined.
	 */
	private Thread						m_ScanThread;
	/**
	 * Tick count of the blink task; its parity picks the colour, and onResume resets it to 0 so
	 * blinking starts green.
	 */
	private int							m_Counter				= 0;
	private boolean						m_DoDisconnect			= false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.initLayout("ConnectActivity", this);

		// Created on the main thread in onCreate, so every runnable posted here runs on the UI
		// thread.
		m_Handler = new Handler();
		m_Adapter = BluetoothAdapter.getDefaultAdapter();

		getHeader().setTitle(getString(R.string.text_connect_activity));
		getHeader().setBackButton(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		m_CoinRepository = new CoinRepository(getBaseContext());
		m_TimerTask = new UpdateColorTask();
		m_ProgressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
		m_TextInfo = (TextView) findViewById(R.id.text_scan_info);
		m_BlinkView = findViewById(R.id.blink_view);
		m_ButtonUser = (Button) findViewById(R.id.btn_user);

		// Read once per creation; coins paired while this activity lives are not added.
		ArrayList<Coin> coins = m_CoinRepository.getAllPairedCoins();
		for(Coin coin : coins)
		{
			m_PairedCoins.add(coin.getAddress());
		} // for

		try
		{
			// screenBrightness 1F is full brightness for this window only; a failure is logged and
			// ignored.
			WindowManager.LayoutParams layout = this.getWindow().getAttributes();
			layout.screenBrightness = 1F;
			this.getWindow().setAttributes(layout);
		} // try
		catch(Exception ex)
		{
			Utils.log("Failed to adjust screen brightness");
		} // catch
	} // onCreate

	/**
	 * Lets scan, GATT and receiver code update the label from any thread; texts appear in the
	 * order they were posted.
	 */
	private void writeInfo(final String text)
	{
		m_Handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				m_TextInfo.setText(text);
			}
		});
	} // writeInfo

	/**
	 * Stores the bonded address on the shared current user with device type 2, stops the blink and
	 * spinner, then branches. A signed-in user with a uuid gets an UPDATE_USER request whose reply
	 * reaches m_Receiver; every other case opens CreateUserSettingActivity and finishes.
	 */
	private void save(final String address)
	{
		int deviceType = 2;
		DorsalorApplication.CurrentUser.DeviceType = deviceType;
		DorsalorApplication.CurrentUser.CoinUUID = address;

		m_Handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The timer is recreated only by onResume, so after this the indicator stays on
				// its last colour.
				m_Timer.cancel();
				m_ProgressSpinner.setVisibility(View.GONE);
			}
		});

		// Update server
		writeInfo("Contacting server");
		if(Utils.isSignedIn(getBaseContext()))
		{
			// An empty UserUuid leads to CreateUserSettingActivity, the same as when not signed
			// in.
			if(DorsalorApplication.CurrentUser.UserUuid.equals(""))
			{
				DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
				Intent intent = new Intent(getBaseContext(), CreateUserSettingActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} // if
			else
			{
				showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting));

				Intent intent = new Intent(getBaseContext(), DorsalorService.class);
				intent.addCategory("UPDATE_USER");
				// The service is selected by category; its UPDATE_USER_OK or UPDATE_USER_FAILED
				// broadcast is handled in m_Receiver, which also hides the progress dialog shown
				// above.
				startService(intent);
			} // else
		} // if
		else
		{
			// Dont contact server, just create user.
			DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
			Intent intent = new Intent(getBaseContext(), CreateUserSettingActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} // else
	} // save

	/**
	 * Clears the connect guard, schedules the next restart in 5000 ms and starts the LE scan on a
	 * new thread, switching the adapter on first if needed. Called from onResume, from the restart
	 * runnable and after a failed bond.
	 */
	private void startScanning()
	{
		m_First = true;
		m_TryingToConnect = false;
		m_ProgressSpinner.setVisibility(View.VISIBLE);
		m_Handler.postDelayed(m_RunnableRestartScanning, 5000);
		writeInfo("Searching for SunSense Pro");
		m_ScanThread = new Thread()
		{
			public void run()
			{
				if(!m_DoStop)
				{
					if(!m_Adapter.isEnabled())
					{
						// enable only asks for the switch; the adapter turns on later, which is
						// why the loop below waits.
						m_Adapter.enable();
					} // if

					// Busy-wait until the adapter is switched on
					while(!m_Adapter.isEnabled())
					{

					} // while

					m_Adapter.startLeScan(m_Callback);
				} // if
			}
		};
		m_ScanThread.start();
	} // startScanning

	/**
	 * Registers the receiver for service replies and bond changes, clears the stop flags, then
	 * starts blinking and scanning; with no current user the activity finishes instead.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction("UPDATE_USER_OK");
		filter.addAction("UPDATE_USER_FAILED");
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(m_Receiver, filter);

		m_DoStop = false;
		m_DoDisconnect = false;
		m_Counter = 0;
		m_Timer = new Timer();
		m_TimerTask = new UpdateColorTask();
		if(DorsalorApplication.CurrentUser != null)
		{
			m_ButtonUser.setText(DorsalorApplication.CurrentUser.Name);
			// First tick after 2000 ms, then every 200 ms, so the colour changes five times a
			// second.
			m_Timer.schedule(m_TimerTask, 2000, 200);

			startScanning();
		} // if
		else
		{
			finish();
		} // else
	} // onResume

	/**
	 * removeBond is not in the public BluetoothDevice API, so it is found and called by
	 * reflection; any failure, including a missing method, is logged and the connect goes on.
	 */
	private void unpairDevice(BluetoothDevice device)
	{
		try
		{
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
			Utils.log("Yes unpair");
		} // try
		catch(Exception e)
		{
			Utils.log("No unpair failed " + e.getMessage());
		} // catch
	} // unpairDevice

	/**
	 * Bond changes are judged by the previous and new state together: NONE after BONDING restarts
	 * scanning, BONDING after NONE only updates the label, and BONDED after BONDING saves the
	 * address. A server success opens EditUserActivity and reloads coins; a server failure offers
	 * a retry.
	 */
	private BroadcastReceiver	m_Receiver	= new BroadcastReceiver()
											{

												@Override
												public void onReceive(Context context, Intent intent)
												{
													// Runs for every broadcast, bond changes included,
													// before the action is checked.
													hideProgress();
													if(intent.getAction().equals("UPDATE_USER_OK"))
													{
														showToast("User paired with SenSense Pro",
																							Toast.LENGTH_LONG);
														DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
														Intent topIntent = new Intent(getBaseContext(), EditUserActivity.class);
														topIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
														startActivity(topIntent);
														DorsalorApplication.initCoins(getBaseContext());
														finish();
													} // if
													else
													{
														if(intent.getAction().equals(
																											BluetoothDevice.ACTION_BOND_STATE_CHANGED))
														{
															String strDevice = intent
																									.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
															// Missing extras default to 0, which equals none of
															// the bond states, so such broadcasts change
															// nothing.
															int bondState = intent.getIntExtra(
																									BluetoothDevice.EXTRA_BOND_STATE, 0);
															int prevState = intent.getIntExtra(
																									BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, 0);
															Utils.log("BOND TO " + strDevice
																									+ " WITH STATE CHANGED new " + bondState
																									+ " last " + prevState);
															if(bondState == BluetoothDevice.BOND_NONE
																									&& prevState == BluetoothDevice.BOND_BONDING)
															{
																writeInfo("Failed to bond");
																startScanning();
															} // if
															else if(bondState == BluetoothDevice.BOND_BONDING
																									&& prevState == BluetoothDevice.BOND_NONE)
															{
																writeInfo("Bonding with SunSense Pro");
															} // if
															else if(bondState == BluetoothDevice.BOND_BONDED
																									&& prevState == BluetoothDevice.BOND_BONDING)
															{
																writeInfo("Bonded with SunSense Pro");
																save(m_MACAddress);
															} // else 
														} // if
														else
														{
															if(intent.getAction().equals("UPDATE_USER_FAILED"))
															{
																writeInfo("Failed to update server");
																makeRetryDialog();
															} // if	
															else
															{
																writeInfo("Failed to update server");
																String message = intent.getStringExtra("MSG");
																showToast(message, Toast.LENGTH_SHORT);
																finish();
															} // else
														} // else
													} // else
												}
											};

	/**
	 * Reads two bytes at iStart as an unsigned little-endian value: bytes 0x34, 0x12 give 0x1234,
	 * which is 4660.
	 */
	private int getValue16(byte[] b, int iStart)
	{
		int iRet = 0;
		byte[] value = getBytes(b, iStart, 2);
		iRet = ((value[1] & 0xFF) << 8) | (value[0] & 0xFF);
		return iRet;
	}

	/**
	 * The 0xFF mask makes a byte of 0xFF read as 255 rather than -1.
	 */
	private int getValue8(byte[] b, int iStart)
	{
		int iRet = 0;
		byte[] value = getBytes(b, iStart, 1);
		iRet = value[0] & 0xFF;
		return iRet;
	}

	/**
	 * Copies iLength bytes starting at iStart; iStart + iLength must not exceed data.length, or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	private byte[] getBytes(byte[] data, int iStart, int iLength)
	{
		int index = 0;
		byte[] v = new byte[iLength];

		for(int i = iStart; i < (iStart + iLength); i++)
		{
			v[index] = data[i];

			index++;
		}
		return v;
	}

	/**
	 * Stops what onResume started: the blink timer, the pending restart, the scan, the GATT
	 * connection and the receiver. m_DoStop is set first so callbacks already on their way stop
	 * scanning instead of connecting.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		m_DoStop = true;
		m_ProgressSpinner.setVisibility(View.GONE);
		m_Timer.cancel();
		m_Handler.removeCallbacks(m_RunnableRestartScanning);
		writeInfo("Stop searching");
		m_Adapter.stopLeScan(m_Callback);

		if(m_BluetoothGatt != null)
		{
			// The flag is set before disconnect so the resulting state callback does not restart
			// scanning. close releases the GATT client; onResume scans and connects anew.
			m_DoDisconnect = true;
			m_BluetoothGatt.disconnect();
			m_BluetoothGatt.close();
		} // if

		try
		{
			// unregisterReceiver throws if the receiver is not registered; that exception is
			// ignored here.
			unregisterReceiver(m_Receiver);
		} // try
		catch(Exception ex)
		{

		} // catch
	} // onPause

	/**
	 * Yes calls save again with the stored address, which sends a new UPDATE_USER request; Cancel
	 * undoes the coin values save put on the shared user and finishes.
	 */
	private void makeRetryDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ConnectActivity.this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage("Failed to contact server. Do you want to retry?");
		builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				save(m_MACAddress);
			}
		});
		builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				DorsalorApplication.CurrentUser.CoinUUID = "";
				DorsalorApplication.CurrentUser.DeviceType = 0;
				finish();
			}
		});
		builder.create().show();
	} // makeRetryDialog

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	} // onDestroy

	@Override
	public void onBackPressed()
	{
		DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
		Intent intent;

		// A user with a uuid goes back to CoinProductActivity with TYPE 2; one without goes to
		// CoinTypeActivity.
		if(!DorsalorApplication.CurrentUser.UserUuid.equals(""))
		{
			intent = new Intent(getBaseContext(), CoinProductActivity.class);
			intent.putExtra("TYPE", 2);
		} // if
		else
		{
			intent = new Intent(getBaseContext(), CoinTypeActivity.class);
		} // else
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	} // onBackPressed

	/**
	 * Runs on the Timer thread, so the view change is handed to runOnUiThread; each tick flips the
	 * blink view between the green and black circles by the parity of m_Counter.
	 */
	private class UpdateColorTask extends TimerTask
	{
		public void run()
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{

					if(m_Counter % 2 == 0)
					{
						m_CurrentDrawable = R.drawable.circle_green;
					} // if
					else
					{
						m_CurrentDrawable = R.drawable.circle_black;
					} // else

					m_BlinkView.setBackgroundResource(m_CurrentDrawable);
					m_BlinkView.invalidate();
					m_Counter++;
				}
			});
		} // run
	} // UpdateColorTask

	/**
	 * Little-endian order: 0x12345678 gives the bytes 0x78, 0x56, 0x34, 0x12.
	 */
	public static byte[] intToByteArray(int value)
	{
		byte[] b = new byte[4];
		b[0] = (byte) (value & 0xFF);
		b[1] = (byte) ((value >> 8) & 0xFF);
		b[2] = (byte) ((value >> 16) & 0xFF);
		b[3] = (byte) ((value >> 24) & 0xFF);
		return b;
	}
} // ConnectActivity

/*
 * Lets the user choose a location on a map in one of three ways: typing a place name and picking a
 * suggestion, tapping the map, or using the device position. When the user leaves the screen, the
 * choice is handed to LocationPresenter. Lookups and geocoding run on short-lived worker threads.
 * Their results come back to the UI thread through m_Handler as message 0 (show suggestions), 1
 * (hide suggestions) or 2 (show m_AddressClicked). The location loaded when the map becomes ready
 * and the user's new pick are kept in paired Old/New fields. The presenter can then commit the
 * pick, restore the old one or promote the new one through the public Save and Overwrite methods.
 * The Google API client is connected in onStart and disconnected in onStop, and is used only to
 * read the last known position.
 */
package com.dallero.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.adapters.GoogleLocationAdapter;
import com.dallero.data.entity.location.GoogleLocation;
import com.dallero.data.net.location.LocationWebServiceClient;
import com.dallero.presenter.location.ILocationView;
import com.dallero.presenter.location.LocationPresenter;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as the view for LocationPresenter, which calls back into the public Redirect, spinner and
 * Save methods.
 */
public class LocationActivity extends BaseActivity  implements OnMapReadyCallback, ILocationView, GoogleApiClient.ConnectionCallbacks{
	
	// LAYOUT RESOURCES
	private ImageView m_ImageLocation;
	private GoogleLocationAdapter m_Adapter;
	private ListView m_ListSuggestions;
	/**
	 * Backing list shared with m_Adapter; it is refilled only inside a runnable posted to the UI
	 * thread, and the item-click thread reads it by position.
	 */
	private ArrayList<GoogleLocation> m_Items = new ArrayList<GoogleLocation>();
	private MapFragment m_MapFragment;
	/**
	 * Stays null until onMapReady, so the click handlers that use it rely on the map already being
	 * ready.
	 */
	private GoogleMap m_Map;
	/**
	 * Set by the location button, a suggestion pick or a map tap; onBackPressed uses it to decide
	 * whether updateData runs.
	 */
	private boolean m_newLocationChosen = false;
	private EditText m_EditSearch;
	private LinearLayout m_LayoutFocus;
	/**
	 * The most recent query sent for lookup; repeats are skipped, and results whose query no
	 * longer matches are dropped.
	 */
	private String m_LastSearch = "";
	/**
	 * Handed from worker threads to message 2, which passes it to showAddress.
	 */
	private GoogleLocation m_AddressClicked = null;
	private Geocoder m_GeoCoder;
	private GoogleApiClient m_GoogleApiClient;
	/**
	 * Old is the location shown when the map first loads, and New is the user's pick; the
	 * presenter may restore Old if the change fails.
	 */
	private LatLng m_OldLoaction; // OLD LOCATION
	private LatLng m_NewLoaction; // NEW LOCATION
	private boolean m_OldUseMyLocation;
	private String m_OldLocationName;
	private boolean m_NewUseMyLocation;
	private String m_NewLocationName;
	private LocationPresenter m_LocationPresenter;
	private UtilsSharedPreferences m_Pref;
	private LocationWebServiceClient m_LocationWebServiceClient;
	/**
	 * Turned off while the code writes into m_EditSearch itself, so the TextWatcher does not start
	 * a lookup for that text.
	 */
	private boolean m_DoSearch = true;
	/**
	 * When true, the next my-location update moves the camera once and then resets the flag.
	 */
	private boolean m_Force = false;
	
	// NAVIGATION
	private LocationPresenter.RedirectToActivity m_RedirectToActivity; // WHERE TO GO WHEN PRESS BACK

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// INITIALIZE PRESENTER
		initializePresenter();
		
		setContentView(R.layout.activity_location);
		
		// SETUP DRAWER
		initLayout("LocationActivity", this);
		
		// The extras are checked in this order and the first one present wins; with none of them,
		// back leads to the UV index screen.
		if (this.getIntent().hasExtra("FROM_PLANNING")) {
			m_RedirectToActivity = LocationPresenter.RedirectToActivity.PlanYourDay;
		} else if (this.getIntent().hasExtra("FROM_WEATHER")) {
			m_RedirectToActivity = LocationPresenter.RedirectToActivity.Weather;
		} else if (this.getIntent().hasExtra("FROM_COIN")) {
			m_RedirectToActivity = LocationPresenter.RedirectToActivity.Coin;
		} else {
			m_RedirectToActivity = LocationPresenter.RedirectToActivity.UvIndex;
		}
		
		m_Pref = new UtilsSharedPreferences(this.getBaseContext());
		// Remembers the stored "use my location" setting before any change, so SaveOldLocation can
		// write it back.
		m_OldUseMyLocation =  Utils.useMyLocation(getBaseContext());
		
		m_LocationWebServiceClient = new LocationWebServiceClient(getBaseContext());
		
		getHeader().setTitle(getString(R.string.text_location_activity_name));
		getHeader().setMenuButtonVisible(View.INVISIBLE);
		getHeader().setBackButton(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		DorsalorApplication.logScreen(this, "Location");
		
		// The client is only built here; connecting it is left to onStart.
		m_GoogleApiClient = new GoogleApiClient.Builder(this.getBaseContext())
				.addConnectionCallbacks(this)
				.addApi(LocationServices.API)
				.build();

		m_ImageLocation = (ImageView) findViewById(R.id.button_location);
		m_ImageLocation.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// CHECK IF LOCATION PERMISSION IS GRANTED
				if (ContextCompat.checkSelfPermission(LocationActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					showMessageDialog(getString(R.string.text_location_required_warning), 2);
					return;
				}
				Utils.log("My position");
				m_Map.setMyLocationEnabled(true);
				m_Map.getUiSettings().setMyLocationButtonEnabled(false);
				// Prefers the map layer's own fix and falls back to Utils.getLocation; if both are
				// null, only a toast is shown.
				Location l = m_Map.getMyLocation();
				if (l == null) {
					l = Utils.getLocation(getBaseContext(), true);
				}
				if (l != null) {
					LatLng latlng = new LatLng(l.getLatitude(), l.getLongitude());
					m_Map.animateCamera (CameraUpdateFactory.zoomTo( 14.0f ));
					m_Map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 12.0f));
					Utils.setUseMyLocation(getBaseContext(), true);
					m_NewUseMyLocation = true;
					// setText fires the TextWatcher; the watcher skips the literal text "My
					// Location".
					m_EditSearch.setText(getString(R.string.text_location_my_location));
					m_NewLoaction = latlng;
					m_newLocationChosen = true;
					// Removes any earlier marker, because the own position is shown by the
					// my-location layer rather than by a marker.
					m_Map.clear();
					m_LayoutFocus.requestFocus();
				} else {
					showToast(getString(R.string.text_no_location), Toast.LENGTH_LONG);
				}
			}
		});
		
		m_GeoCoder = new Geocoder(this.getBaseContext());
		m_LayoutFocus = (LinearLayout)findViewById(R.id.layout_focus);
		m_EditSearch = (EditText)findViewById(R.id.edit_search);
		m_Adapter = new GoogleLocationAdapter(this, m_Items);
		m_ListSuggestions = (ListView) findViewById(R.id.list_suggestions);
		m_ListSuggestions.setAdapter(m_Adapter);
		
		m_MapFragment = (((MapFragment) getFragmentManager().findFragmentById(R.id.map)));
		m_MapFragment.getMapAsync(this);
		
		m_EditSearch.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// Pressing the search key with exactly one suggestion picks it as if tapped;
					// with zero or several suggestions, only the keyboard is hidden.
					if (m_Items.size() == 1) {
						m_ListSuggestions.performItemClick(v, 0, m_Adapter.getItemId(0));
					}
					handled = true;
				}
				return handled;
			}
		});
		
		m_ListSuggestions.setOnItemClickListener(new OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, final int pos,
					long id) {
				m_ListSuggestions.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				m_Map.setMyLocationEnabled(false);
				m_Map.getUiSettings().setMyLocationButtonEnabled(false);
				
				// Fetching the geo details is a network call, so it runs off the UI thread; the
				// result reaches showAddress through message 2.
				Thread t = new Thread() {
					public void run() {
						GoogleLocation address = m_Items.get(pos);
						LocationWebServiceClient lws = new LocationWebServiceClient(getBaseContext());
						m_AddressClicked = lws.getGeoInformation(address);
						m_Handler.sendEmptyMessage(2);
					}
				};
				t.start();
			}
		});

		m_EditSearch.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				// Each text change starts a new thread unless m_DoSearch is off.
				if (m_DoSearch) {
					Thread t = new Thread() {
						public void run() {
							String searchName = s.toString().trim();
							if (!searchName.equals("My Location")) {
								// For example, "a" is too short and sends message 1 to hide the
								// list. Typing "Paris " after "Paris" trims to the same query, so
								// it also hides the list instead of searching again.
								if (searchName.length() > 1 && !m_LastSearch.equals(searchName)) {
									m_LastSearch = searchName;
									try {
										final List<GoogleLocation> addresses = m_LocationWebServiceClient.locationLookup(searchName);
										// The list is filled on the UI thread, and only with the
										// newest search's results.
										m_Handler.post(new Runnable() {
											public void run() {
												// A slower, older lookup that finishes after a newer
												// query has started is ignored here.
												if (!m_LastSearch.equals(searchName)) return;
												m_Items.clear();
												for (GoogleLocation a : addresses) {
													Utils.log("Add " + a.Address);
													m_Items.add(a);
												}
												m_Handler.sendEmptyMessage(0);
											}
										});
									} catch (Exception e1) {
										// A failed lookup is only logged, and the current
										// suggestions stay as they are.
										Utils.log(e1.getMessage());
									}
								} else {
									m_Handler.sendEmptyMessage(1);
								}
							}
						}
					};
					t.start();
				}
			}

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}	
		});
	}
	
	/**
	 * Built in a field initializer on the UI thread, so handleMessage runs there and may touch
	 * views; any code other than 0, 1 or 2 is ignored.
	 */
	private Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Utils.log("NOTIFY");
			if (msg.what == 0) {
				m_Adapter.notifyDataSetChanged();
				m_ListSuggestions.setVisibility(View.VISIBLE);
			} else if (msg.what == 1) {
				m_ListSuggestions.setVisibility(View.GONE);	
			} else if (msg.what == 2) {
				showAddress(m_AddressClicked);	
			}
		}
		
	};
	
	/**
	 * The dialog cannot be cancelled; only type 2 requests the permission after OK is pressed, and
	 * the result uses GlobalConstants.REQUEST_PERMISSION_LOCATION_FINE.
	 */
	private void showMessageDialog(String msg, int type) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCancelable(false);
		dialog.setTitle(getString(R.string.app_name));
		dialog.setMessage(msg);
		dialog.setPositiveButton(getString(R.string.button_ok),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (type == 2) {
						ActivityCompat.requestPermissions(LocationActivity.this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, GlobalConstants.REQUEST_PERMISSION_LOCATION_FINE);
					}
				}
		});
		dialog.create().show();
	}
	
	private void initializePresenter() {
		// Repeated calls reuse the existing presenter.
		if(m_LocationPresenter == null) {
			m_LocationPresenter = new LocationPresenter(getBaseContext(), this);
		}
	}
	
	public void onConnected(Bundle connectionHint) {
		// Caches the last fused position in preferences; if it is null, the stored coordinates
		// stay unchanged.
		Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(m_GoogleApiClient);
		
		if(lastLocation != null) {
			Utils.log("UPDATE LOCATION");
			UtilsSharedPreferences prefs = new UtilsSharedPreferences(this.getBaseContext());
			prefs.putDouble(GlobalConstants.PREF_KEY_CURRENT_LOCATION_LATITUDE, lastLocation.getLatitude());											
			prefs.putDouble(GlobalConstants.PREF_KEY_CURRENT_LOCATION_LONGITUDE, lastLocation.getLongitude());
		}
		
	}

	public void onConnectionSuspended(int i) {

	}
	
	@Override
	public void onStart() {
		// Connecting here triggers onConnected and any callbacks that setupMap registered.
		m_GoogleApiClient.connect();
		super.onStart();
	}
	
	@Override
	public void onStop() {
		m_GoogleApiClient.disconnect();
		super.onStop();
	}
	
	private void showAddress(GoogleLocation address) {
		// Turned off so that the setText below does not start a new lookup; it is turned back on
		// at the end of the method.
		m_DoSearch = false;
		m_EditSearch.setText(address.Address);
		m_NewLocationName = address.Address;
		m_LayoutFocus.requestFocus();
		m_Map.setMyLocationEnabled(false);
		m_Map.getUiSettings().setMyLocationButtonEnabled(false);
		m_NewUseMyLocation = false;
		// Choosing an address stores "not my location" at once, before the user leaves the screen.
		Utils.setUseMyLocation(getBaseContext(), false);
		m_newLocationChosen = true;
		LatLng latlng = new LatLng(address.Latitude, address.Longitude);
		m_NewLoaction = latlng;
		m_Map.animateCamera (CameraUpdateFactory.zoomTo( 14.0f ));
		m_Map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 12.0f));
		MarkerOptions marker=new MarkerOptions();
		marker.title(address.Address);
		marker.position(latlng);
		// Clears the map so that only the chosen address carries a marker.
		m_Map.clear();
		m_Map.addMarker(marker);
		m_DoSearch = true;
	}
	
	/**
	 * setupMap needs m_Map, so it runs only after the map is ready and the listeners are attached.
	 */
	public void onMapReady(GoogleMap map) {
		m_Map = map;
		m_LayoutFocus.requestFocus();
		m_Map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		m_Map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			public void onCameraChange(CameraPosition position) {
				Utils.log("Location update " + position.target.latitude);
				// Any camera movement, including the animations this class starts, hides the
				// suggestion list.
				m_ListSuggestions.setVisibility(View.GONE);
			}
		});
		
		m_Map.setOnMapClickListener(new OnMapClickListener() {
			public void onMapClick(final LatLng point) {
				 Utils.log("YES " + point.latitude);
				 m_Map.setMyLocationEnabled(false);
				 m_Map.getUiSettings().setMyLocationButtonEnabled(false);
				 Thread t = new Thread() {
					public void run() {
						List<Address> addresses;
						try {
							// Asks for at most one result. No or an empty list leaves the map as it
							// is, and an IOException is only logged.
							addresses = m_GeoCoder.getFromLocation(point.latitude, point.longitude, 1);
							if (addresses != null && addresses.size() > 0) {
								GoogleLocation gl = new GoogleLocation();
								gl.Latitude = addresses.get(0).getLatitude();
								gl.Longitude = addresses.get(0).getLongitude();
								gl.Address = addresses.get(0).getFeatureName();
								// A feature name starting with a digit is likely a house number; use the full address lines instead
								boolean digit = false;
								try {
									// Tests the first character. For "12", '1' parses and digit
									// becomes true; "Main St" throws and leaves it false; an empty
									// or null name also throws and is caught, so it stays false.
									Integer.parseInt("" + gl.Address.charAt(0));
									digit = true;
								} catch (Exception e) {
								}
								if (digit && addresses.get(0).getMaxAddressLineIndex() > 0) {	
									String add = "";
									// The loop stops below getMaxAddressLineIndex, and each line
									// gets a leading space. With a max index of 2, the result is "
									// line0 line1".
									for (int i = 0; i < addresses.get(0).getMaxAddressLineIndex(); i++) {
										add += " " + addresses.get(0).getAddressLine(i);
									}
									gl.Address = add;
								}
								m_AddressClicked = gl;
								m_Handler.sendEmptyMessage(2);
							}
						} catch (IOException e) {
							Utils.log(e.getMessage());
						}
					}
				};
				t.start();
			}
		});
		
		m_Map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            public void onMyLocationChange(Location arg0) {
                Utils.log("setOnMyLocationChangeListener");
                // Moves the camera only when m_Force was set; ordinary position updates are just
                // logged.
                if (m_Force) {
                	m_Force = false;
	                LatLng latlng = new LatLng(arg0.getLatitude(), arg0.getLongitude());
                    
					m_Map.animateCamera (CameraUpdateFactory.zoomTo( 14.0f ));
					m_Map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 12.0f));
                }
            }
        });
		
		Utils.log("USE MY LOCATION " + Utils.useMyLocation(getBaseContext()));
		setupMap();
	}
	
	public void setupMap() {
		// Follows the stored preference: either the live device position or the saved named
		// location with a marker.
		if (Utils.useMyLocation(getBaseContext())) {
			m_Map.getUiSettings().setMyLocationButtonEnabled(false);
			Location l = null;
			// Without permission, l stays null and the connection callback below is used instead.
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				m_Map.setMyLocationEnabled(true);
				l = m_Map.getMyLocation();
			}
			if (l != null) {
				m_Map.animateCamera (CameraUpdateFactory.zoomTo( 14.0f ));
				m_Map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(l.getLatitude(), l.getLongitude()), 12.0f));
				m_OldLoaction = new LatLng(l.getLatitude(), l.getLongitude());
			} else {
				// REGISTER LISTENER WHEN GETTING LOCATION
				m_GoogleApiClient.registerConnectionCallbacks(new ConnectionCallbacks() {
					public void onConnected(Bundle arg0) {
						Location l = LocationServices.FusedLocationApi.getLastLocation(m_GoogleApiClient);
						if (l != null) {
							UtilsSharedPreferences prefs = new UtilsSharedPreferences(getBaseContext());
							prefs.putDouble(GlobalConstants.PREF_KEY_CURRENT_LOCATION_LATITUDE, l.getLatitude());											
							prefs.putDouble(GlobalConstants.PREF_KEY_CURRENT_LOCATION_LONGITUDE, l.getLongitude());
							m_OldLoaction = new LatLng(l.getLatitude(), l.getLongitude());
							m_Map.animateCamera (CameraUpdateFactory.zoomTo( 14.0f ));
							m_Map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(l.getLatitude(), l.getLongitude()), 12.0f));
						}
					}

					public void onConnectionSuspended(int arg0) {
					}
				});
			}
		} else {
			Utils.log("LOAD LOCATION");
			// Stops the TextWatcher from searching for the saved name while it is written into
			// m_EditSearch.
			m_DoSearch = false;
			m_Map.setMyLocationEnabled(false);
			m_Map.getUiSettings().setMyLocationButtonEnabled(true);
			Location l = Utils.getLocation(getBaseContext());
			// "Name not found" is used when no name was stored.
			String name = m_Pref.getString(GlobalConstants.PREF_KEY_LOCATION_NAME, "Name not found");
			LatLng latlng = new LatLng(l.getLatitude(), l.getLongitude());
			m_Map.animateCamera (CameraUpdateFactory.zoomTo( 14.0f ));
			m_Map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 12.0f));
			m_EditSearch.setText(name);
			m_OldLocationName = name;
			m_OldLoaction = latlng;
			MarkerOptions marker=new MarkerOptions();
			marker.title(name);
			marker.position(latlng);
			m_Map.clear();
			m_Map.addMarker(marker);
			m_LayoutFocus.requestFocus();
			m_DoSearch = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// SAVE THAT CHECK FOR NEW UV DATA
		m_Pref.putBoolean(GlobalConstants.PREF_KEY_LOAD_NEW_UV_DATA, true);
	}
	
	public void onBackPressed() {
		// The drawer is closed first; otherwise a new choice is committed through updateData, and
		// with no choice the user goes back unchanged.
		if (isDrawerOpen()) {
			hideDrawer();
		} else if (m_newLocationChosen) {
			updateData();
				
		} else {
			m_LocationPresenter.GoBack(m_RedirectToActivity);
		}
	}

	public void RedirectToWeatherScreen() {
		// Each Redirect method sets the same swipe direction, clears the activities above the
		// target and finishes this screen.
		DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
		Intent i = new Intent(getBaseContext(), WeatherActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
	
	public void RedirectToPlanYourDayScreen() {
		DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
		Intent i = new Intent(getBaseContext(), PlanningActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
	
	public void RedirectToUvIndexActivity() {
		DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
		Intent i = new Intent(getBaseContext(), UvIndexActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
	
	public void RedirectToCoinScreen() {
		DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
		Intent i = new Intent(getBaseContext(), CoinActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
	
	public void ShowCouldntChangeLocationMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.text_no_location));
		builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				// Cancel goes back to the old location if one is known. Otherwise it stores an
				// empty name, a zero timestamp and zero coordinates, turns "use my location" on
				// and then goes back.
				if (m_OldLoaction != null) {
					
					m_LocationPresenter.UseOldLocation(m_RedirectToActivity);
					
				} else {

					Utils.setLocation(getBaseContext(), "", 0l, 0.0, 0.0);
					Utils.setUseMyLocation(getBaseContext(), true);
					m_LocationPresenter.GoBack(m_RedirectToActivity);
				}
				
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(getString(R.string.button_retry), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Retry saves and requests the data again for the same new location.
				updateData();
				dialog.dismiss();
			}
		});

		builder.create().show();
	}
	
	public void NavigateToTheOldLoaction() {
			// setupMap reads the stored preferences, so it shows whatever SaveOldLocation last
			// wrote.
			if (m_OldLoaction != null) {
				setupMap();
			}
	}

	private void updateData() {
		
		// Saves first, so the presenter's request reads the new location from preferences.
		SaveNewLocation();
		
		// The weather screen gets both UV and weather data; every other target gets UV data for
		// the new coordinates.
		if(m_RedirectToActivity == LocationPresenter.RedirectToActivity.Weather) {
		
			m_LocationPresenter.getUvAndWeatherDataForNewLocation();
		
		} else {
			
			m_LocationPresenter.getUvDataForNewLocation(new Pair<Double, Double>(m_NewLoaction.latitude, m_NewLoaction.longitude), m_RedirectToActivity);
			
		}
	}
	
	public void ShowSpinner() {
		
		showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);
	}
	
	public void HideSpinner() {
		
		hideProgress();		
	}
	
	public void OverwritteOldLocation() {
		// After a successful change, the new pick becomes the location a later rollback returns
		// to.
		m_OldLoaction = m_NewLoaction;
		m_OldUseMyLocation = m_NewUseMyLocation;
		m_OldLocationName = m_NewLocationName;
	}
	
	public void SaveNewLocation() {
		// Does nothing when no new location was chosen; a null name is stored as "" with the
		// current time.
		if (m_NewLoaction != null) {

			Utils.setUseMyLocation(getBaseContext(), m_NewUseMyLocation);
			
			Utils.setLocation(getBaseContext(), (m_NewLocationName == null ? "" : m_NewLocationName), Calendar.getInstance().getTimeInMillis(), m_NewLoaction.latitude, m_NewLoaction.longitude);
		}
	}
	
	public void SaveOldLocation() {
		// Writes back the location loaded at start, stamped with the current time; it does nothing
		// if no old location is known.
		if (m_OldLoaction != null) {

			Utils.setUseMyLocation(getBaseContext(), m_OldUseMyLocation);
			
			Utils.setLocation(getBaseContext(), (m_OldLocationName == null ? "" : m_OldLocationName), Calendar.getInstance().getTimeInMillis(), m_OldLoaction.latitude, m_OldLoaction.longitude);
		}
	}
}

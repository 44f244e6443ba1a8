/*
 * Shows the pumps reachable over Bluetooth and lets the user open one, rename it or unpair it. The
 * `pumps` list is shared by the broadcast receiver, the discovery code, the list adapter and the
 * edit dialog, and most changes end in savePumps, which refreshes the list and writes the paired
 * pumps to a private file that onCreateView reads back. Each onStart runs getBluetoothDevices,
 * which checks adapter support, enabled state and coarse location permission in that order, asking
 * for whichever is missing. Only after those checks does startBluetoothDiscovery mark bonded pumps
 * as paired and start discovery, whose ACTION_FOUND broadcasts mark pumps available. A code
 * returned by the scan activity is kept in scannedPump, and the adapter tints the row whose name
 * contains its serial part.
 */
package com.selverel.pumpcontrolapp;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.lantatia.ic_sds.AppStart;
import de.lantatia.ic_sds.BluetoothParameter;
import de.lantatia.ic_sds.Welcome;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;

public class PumpSelectionFragment extends Fragment {

	/**
	 * Null on a device without Bluetooth; getBluetoothDevices checks for that before any discovery
	 * work.
	 */
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * setupList hands this same list instance to PumpsAdapter, so later changes are made in place
	 * and show after the adapter is notified.
	 */
	private ArrayList<Pump> pumps = new ArrayList<>();

	private PumpsAdapter adapterPumps;
	private View view;
	private LayoutInflater lInflater;
    private MenuItem itemRefresh, itemSettings;
	/**
	 * True from startBluetoothDiscovery until ACTION_DISCOVERY_FINISHED; onCreateOptionsMenu reads
	 * it to restore the spinner when the menu is rebuilt mid-discovery.
	 */
	boolean reloading = false;

	/**
	 * Name of the app-private file shared by savePumps and loadPumps.
	 */
	private static String PUMP_FILE = "pumps";
	private static final int REQUEST_ENABLE_BT = 13;
	public static final int REQUEST_SCAN = 14;
	/**
	 * Passed to the host activity's startActivityForResult, so its result goes to that activity,
	 * not to onActivityResult here.
	 */
	public static final int SETTINGS_CHANGED = 15;
	/**
	 * Set true only when discovery starts and false when the adapter is off; item clicks are
	 * ignored while it is false.
	 */
	private boolean bluetooth_activated = false;
    private String scannedPump = null;
	/**
	 * Lets the first onStart after a scan result keep scannedPump; any other onStart clears it.
	 */
	private boolean justScanned = false;

    /**
     * Request code matched again in onRequestPermissionsResult.
     */
    private final static int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 100;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for inflating list rows and the edit dialog later.
		lInflater = inflater;
		view = inflater.inflate(R.layout.fragment_pumpselection, container, false);
		// Needs view assigned first, because it looks up the toolbar and logo inside it.
		updateXML();

		// Any failure here, such as a host that is not an AppCompatActivity, is only logged;
		// setHasOptionsMenu is then skipped too, so no menu appears.
		try {
			Toolbar toolbar = (Toolbar) view.findViewById(R.id.selection_toolbar);
			((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
			((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(AppStart.getStaticInstance().getPrimaryColor()));
			((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
			((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
			setHasOptionsMenu(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		TextView tvChoice = (TextView) view.findViewById(R.id.tvSelectionChoosePump);
		tvChoice.setTextColor(AppStart.getStaticInstance().getPrimaryColor());
		tvChoice.setText(AppStart.getStaticInstance().getTitleByName("choose_pump"));
		FloatingActionButton btnScan = (FloatingActionButton) view.findViewById(R.id.fabSelectionScan);
		btnScan.getBackground().setColorFilter(AppStart.getStaticInstance().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
		btnScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// If no activity handles the scan action, startActivityForResult throws and the
				// catch offers to open the scanner's store page instead.
				try {
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivityForResult(intent, REQUEST_SCAN);
				} catch (Exception e) {
					CustomDialog.Builder builder = new CustomDialog.Builder(v.getContext())
							.setTitle(AppStart.getStaticInstance().getTitleByName("install_scanner_title"))
							.setMessage(AppStart.getStaticInstance().getTitleByName("install_scanner_message"))
							.setColor(AppStart.getStaticInstance().getPrimaryColor());
					builder.setPositiveButton(AppStart.getStaticInstance().getTitleByName("yes").toUpperCase(Locale.getDefault()), new CustomDialog.ButtonCallback() {
						@Override
						public boolean onButtonClick(CustomDialog dialog) {
							// When no store app can handle the market URI,
							// ActivityNotFoundException is caught and a toast is shown.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException a){
								Toast.makeText(dialog.getContext(), AppStart.getStaticInstance().getTitleByName("not_play_store"), Toast.LENGTH_SHORT).show();
							}
							return true;
						}
					});
					builder.setNegativeButton(AppStart.getStaticInstance().getTitleByName("no").toUpperCase(Locale.getDefault()), null);
					builder.show();
				}
			}
		});

		try {
			// loadPumps returns null on a missing or unreadable file; pumps.size() then throws and
			// the catch falls back to an empty list.
			pumps = loadPumps();
			for(int i = 0; i < pumps.size(); i++){
				// Loaded pumps start unavailable until discovery reports them again; entries not
				// marked paired are removed.
				pumps.get(i).setAvailable(false);
				if(!pumps.get(i).isPaired())
					pumps.remove(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
			pumps = new ArrayList<>();
		}

		setupList();

		// One receiver serves three actions; it is registered on the activity, and onDestroy
		// unregisters it.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		getActivity().registerReceiver(mReceiver, filter);

		filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		getActivity().registerReceiver(mReceiver, filter);

		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		getActivity().registerReceiver(mReceiver, filter);

		return view;
	}

	public void updateXML() {
		// Does nothing until AppStart's static instance exists; the logo bitmap is set only when
		// non-null, so the layout default stays otherwise.
		if (AppStart.getStaticInstance() != null) {
			Welcome welcome = AppStart.getStaticInstance().getWelcome();
			Toolbar toolbar = (Toolbar) view.findViewById(R.id.selection_toolbar);
			ImageView logo = (ImageView) view.findViewById(R.id.ivSelectionLogo);
			toolbar.setTitle(welcome.getTitle());
			Bitmap logoBMP = welcome.getLogo();
			if (logoBMP != null)
				logo.setImageBitmap(logoBMP);
			logo.setBackgroundColor(welcome.getLogoBackColor());
			logo.setScaleType(welcome.getLogoAlignment());
		}
	}

	public void setupList(){
        PreferenceManager.getDefaultSharedPreferences(view.getContext());

		// The adapter wraps the shared list itself, so positions in it are indexes into pumps.
		adapterPumps = new PumpsAdapter(view.getContext(), R.layout.item_pumpselection, R.id.tvPumpName, pumps);

		final ListView listPumps = (ListView) view.findViewById(R.id.lvSelectionPumps);
		listPumps.setAdapter(adapterPumps);
		listPumps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row opens only after discovery has started and the pump was seen in it.
				if (bluetooth_activated && pumps.get(position).isAvailable()) {
                    // Clears listeners and values on each shared Bluetooth parameter so the next
                    // screen starts fresh.
                    resetBPValues();

					Intent intent = new Intent(PumpSelectionFragment.this.view.getContext(), MenuActivity.class);
					// Pump is serialized by savePumps through ObjectOutputStream, and here it
					// travels as an intent extra.
					intent.putExtra("pump", pumps.get(position));
					startActivity(intent);
				}
			}
		});

		// Refreshes the empty-list text and writes the paired pumps to the file.
		savePumps();
	}

    private void resetBPValues(){
        if(AppStart.getStaticInstance() != null){
            for(BluetoothParameter parameter : AppStart.getStaticInstance().getBluetoothParameters()){
                parameter.clearListeners();
                parameter.resetValue();
            }
        }
    }

	// ---------------------------------------
	//		Listeners
	// ---------------------------------------

	// Listener für Bluetooth
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// One instance handles device found, bond changes and discovery end; pumps may be added,
		// updated or removed here while discovery runs.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the bluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Add the name and address to an array adapter to show in a ListView
				if(device.getName() != null && device.getAddress() != null) {
					// Only names passing checkForPump count; a known MAC gets the fresh device and
					// becomes available, and an unknown one is added as available but not paired.
					if (checkForPump(device.getName())) {
						int position = getDevicePositionByMac(device.getAddress());
						if (position == -1) {
							pumps.add(new Pump(device.getName(), device.getAddress(), device).setAvailable(true));
						} else {
							pumps.get(position).setDevice(device);
							pumps.get(position).setAvailable(true);
						}
						savePumps();
					}
				}
			}
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// Get the bluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only a drop to BOND_NONE for a listed pump is handled; that pump loses its
				// paired flag and a full refresh rebuilds flags from the bonded devices.
				int position = getDevicePositionByMac(device.getAddress());

				if(device.getBondState() == BluetoothDevice.BOND_NONE){
					if(position != -1) {
						pumps.get(position).setPaired(false);
						getBluetoothDevices();
					}
				}
			}
			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Drops pumps that were neither found in this discovery nor bonded; i-- rechecks
				// the element that shifted into slot i, so with [A found, B, C] both B and C go.
				for(int i = 0; i < pumps.size(); i++){
					if(!pumps.get(i).isAvailable() && !pumps.get(i).isPaired()) {
						pumps.remove(i);
						i--;
					}
				}
				savePumps();
				// Ends the refreshing state and removes the spinner set by
				// startBluetoothDiscovery.
				reloading = false;
                if (itemRefresh != null) {
                    MenuItemCompat.collapseActionView(itemRefresh);
                    MenuItemCompat.setActionView(itemRefresh, null);
                }
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// The onStart that follows a scan result keeps the scanned code so its row stays
		// highlighted; later starts drop it.
		if(!justScanned)
			scannedPump = null;
		justScanned = false;
		setupList();
		// Each return to this screen repeats the full check-and-discover chain.
		getBluetoothDevices();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Don't forget to unregister the ACTION_FOUND receiver.
		getActivity().unregisterReceiver(mReceiver);

		// Bluetooth Ausschalten
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
		// The turn_off_bt preference, default false, turns the adapter off when this fragment is
		// destroyed.
		if (prefs.getBoolean("turn_off_bt", false))
			mBluetoothAdapter.disable();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.action_menu_pumpselection, menu);
        itemRefresh = menu.findItem(R.id.action_pumpselection_refresh);
        itemSettings = menu.findItem(R.id.action_pumpselection_settings);
        itemRefresh.setTitle(AppStart.getStaticInstance().getTitleByName("refresh"));
        itemSettings.setTitle(AppStart.getStaticInstance().getTitleByName("settings"));
        // Restores the spinner when the menu is built while discovery is still running, using the
        // same steps as startBluetoothDiscovery.
        if (reloading) {
            MenuItemCompat.setActionView(itemRefresh, R.layout.actionview_refresh);
            try {
                // Expects the action view layout to hold a LinearLayout whose first child is a
                // ProgressBar; any cast failure is only logged and the bar keeps its own tint.
                ProgressBar pb = (ProgressBar) ((LinearLayout) MenuItemCompat.getActionView(itemRefresh)).getChildAt(0);
                pb.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white_100), PorterDuff.Mode.MULTIPLY);
            } catch (Exception e) {
                e.printStackTrace();
            }
            MenuItemCompat.expandActionView(itemRefresh);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_pumpselection_refresh:
				// Reruns the whole chain, so it may again ask to enable Bluetooth or for
				// permission.
				getBluetoothDevices();
				break;
			case R.id.action_pumpselection_settings:
				Intent settingsActivity = new Intent(view.getContext(), SettingsActivity.class);
                getActivity().startActivityForResult(settingsActivity, SETTINGS_CHANGED);
                break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return false;
	}

	// ---------------------------------------
	//		Methoden
	// ---------------------------------------

	// Sucht nach verfügbaren Bluetoothgeräten
    private void getBluetoothDevices(){
        // Prüfen, ob Bluetooth unterstützt wird
        if (mBluetoothAdapter == null) {
			// No adapter at all: the list is hidden and a message is shown instead.
			ListView listPumps = (ListView) view.findViewById(R.id.lvSelectionPumps);
			TextView tvNoBtDevices = (TextView) view.findViewById(R.id.tvNoBTDevices);
			listPumps.setVisibility(View.GONE);
			tvNoBtDevices.setVisibility(View.VISIBLE);
			tvNoBtDevices.setText(AppStart.getStaticInstance().getTitleByName("no_bt_onboard"));

		} else {
			// Bluetooth aktiviert
			if (!mBluetoothAdapter.isEnabled()) {
				// With the adapter off, no pump counts as reachable; the flags are cleared and
				// saved before the user is asked to turn Bluetooth on, and the answer arrives as
				// REQUEST_ENABLE_BT.
				bluetooth_activated = false;

				for (int i = 0; i < pumps.size(); i++)
					pumps.get(i).setAvailable(false);
				savePumps();

				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

			} else {

				// Discovery needs coarse location here; without it, discovery starts only once
				// onRequestPermissionsResult sees the grant.
				if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
								MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
				} else {
					startBluetoothDiscovery();
				}
			}
		}
	}

    private void startBluetoothDiscovery() {
		// From here item clicks work and the refresh item shows a spinner until discovery
		// finishes.
		bluetooth_activated = true;
		reloading = true;
		if (itemRefresh != null) {
			MenuItemCompat.setActionView(itemRefresh, R.layout.actionview_refresh);
			try {
				ProgressBar pb = (ProgressBar) ((LinearLayout) MenuItemCompat.getActionView(itemRefresh)).getChildAt(0);
				pb.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white_100), PorterDuff.Mode.MULTIPLY);
			} catch (Exception e) {
				e.printStackTrace();
			}
			MenuItemCompat.expandActionView(itemRefresh);
		}

		// Already paired devices, which are on. The paired flags are rebuilt from them here, so
		// loaded pumps keep theirs while Bluetooth is off or no scan is allowed.
		for (int i = 0; i < pumps.size(); i++)
			pumps.get(i).setPaired(false);
		// Bonded devices with pump names get the paired flag; a new one is added with no device
		// object and stays unavailable until discovery finds it.
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		// If there are paired devices
		if (pairedDevices.size() > 0) {
			// Loop through paired devices
			for (BluetoothDevice device : pairedDevices) {
				if (checkForPump(device.getName())) {
					int position = getDevicePositionByMac(device.getAddress());
					if(position == -1){
						pumps.add(new Pump(device.getName(), device.getAddress()).setPaired(true));
					} else {
						pumps.get(position).setPaired(true);
					}
				}
			}
		}
		// Availability is cleared so that only ACTION_FOUND broadcasts from this discovery mark
		// pumps reachable.
		for(int i = 0; i < pumps.size(); i++){
			if(pumps.get(i).isAvailable())
				pumps.get(i).setAvailable(false);
		}
		mBluetoothAdapter.startDiscovery();
		// Saves the rebuilt paired set before any device is found.
		savePumps();
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ListView listPumps;
		TextView tvNoBtDevices;
		if (requestCode == REQUEST_ENABLE_BT) {
			if (resultCode == Activity.RESULT_OK) {
				// Restores the list and presets the no-devices text for an empty list, then
				// removes the retry click before refreshing again.
				listPumps = (ListView) view.findViewById(R.id.lvSelectionPumps);
				tvNoBtDevices = (TextView) view.findViewById(R.id.tvNoBTDevices);
				listPumps.setVisibility(View.VISIBLE);
				tvNoBtDevices.setVisibility(View.GONE);
				tvNoBtDevices.setText(AppStart.getStaticInstance().getTitleByName("no_bt_devices"));
				tvNoBtDevices.setOnClickListener(null);

				getBluetoothDevices();
			}
			if (resultCode == Activity.RESULT_CANCELED) {
				// On refusal the list is hidden and tapping the message retries the chain.
				listPumps = (ListView) view.findViewById(R.id.lvSelectionPumps);
				tvNoBtDevices = (TextView) view.findViewById(R.id.tvNoBTDevices);
				listPumps.setVisibility(View.GONE);
				tvNoBtDevices.setVisibility(View.VISIBLE);

				tvNoBtDevices.setText(AppStart.getStaticInstance().getTitleByName("no_bt_enabled"));
				tvNoBtDevices.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getBluetoothDevices();
					}
				});
			}
		} else 	if (requestCode == REQUEST_SCAN) {
			if (resultCode == Activity.RESULT_OK) {
				// Example: "SN A-1234567890S12" gives firstIndex 3; "A-" is cut to give "SN
				// 1234567890S12", then the 'S' at index 13 is cut to give "SN 123456789012".
				String contents = data.getStringExtra("SCAN_RESULT");
                // firstIndex points just past "SN "; for "AB SN 123", indexOf gives 3 and
                // firstIndex is 6. If "SN " is absent, indexOf gives -1 and firstIndex is 2; such a
                // code and one too short for the steps below is kept as it is.
                int firstIndex = contents.indexOf("SN ")+3;
                // If the character at firstIndex is in 'A'..'Z' and the next one is '-', both are
                // cut out: substring(0, firstIndex) + substring(firstIndex + 2).
                if (firstIndex > 2 && contents.length() > firstIndex + 1 && contents.charAt(firstIndex) >= 'A' && contents.charAt(firstIndex) <= 'Z' && contents.charAt(firstIndex+1) == '-') {
                    scannedPump = contents.substring(0, firstIndex) + contents.substring(firstIndex + 2);
                } else {
                    scannedPump = contents;
                }
                // After the step above, one character at firstIndex+10 is removed if it is 'S'.
                if (firstIndex > 2 && scannedPump.length() > firstIndex + 10 && scannedPump.charAt(firstIndex+10) == 'S') {
                    scannedPump = scannedPump.substring(0, firstIndex+10) + scannedPump.substring(firstIndex+11);
                }

				// Makes the next onStart keep scannedPump rather than clear it.
				justScanned = true;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
		switch (requestCode) {
			// Starts discovery only if the first result is a grant; on denial or an empty result
			// nothing happens and the previous flags stay.
			case MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startBluetoothDiscovery();
				}
				return;
			}
		}
	}

    // Speichert die gefundenen Pumpen
    private void savePumps() {
		// Any failure, such as a detached activity, is logged and never thrown to the caller.
		try {
			ListView listPumps = (ListView) view.findViewById(R.id.lvSelectionPumps);
			TextView tvNoBtDevices = (TextView) view.findViewById(R.id.tvNoBTDevices);
			if (pumps.size() == 0) {
				listPumps.setVisibility(View.GONE);
				tvNoBtDevices.setVisibility(View.VISIBLE);
			} else {
				// The adapter's notifyDataSetChanged also sorts pumps, so only a non-empty list
				// gets re-sorted here.
				adapterPumps.notifyDataSetChanged();
				listPumps.setVisibility(View.VISIBLE);
				tvNoBtDevices.setVisibility(View.GONE);
			}

			// Only paired pumps are stored, so pumps merely found in discovery are not restored on
			// the next launch.
			ArrayList<Pump> tempPumps = new ArrayList<>();
			for (int i = 0; i < pumps.size(); i++) {
				if (pumps.get(i).isPaired())
					tempPumps.add(pumps.get(i));
			}
			// Without MODE_APPEND, each save overwrites the whole file.
			ObjectOutputStream oos = new ObjectOutputStream(getActivity().openFileOutput(PUMP_FILE, Context.MODE_PRIVATE));
			oos.writeObject(tempPumps);
			oos.flush();
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    // Läd alle zuvor gefundenen Pumpen
	private ArrayList<Pump> loadPumps() {
		try {
			// try-with-resources closes the stream; the unchecked cast fails at runtime only if
			// the file holds a different object type.
			try (ObjectInputStream ois = new ObjectInputStream(getActivity().openFileInput(PUMP_FILE))) {
				return (ArrayList<Pump>) ois.readObject();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// prüft die bluetooth-Namen auf Pumpennamen
	private boolean checkForPump(String deviceName) {
		// A pump name starts with "SIHI-" and has exactly 15 characters, so ten follow the prefix;
		// null names are rejected.
		return (deviceName != null && deviceName.startsWith("SIHI-") && deviceName.length() == 15);
	}

	// gibt die Position einer Pumpe im array <pumps> durch einen mac-String an
	private int getDevicePositionByMac(String mac) {
		// Linear search returning the first pump whose MAC matches, or -1 when none does.
		for (int i = 0; i < pumps.size(); i++) {
			if (pumps.get(i).getMac().equals(mac)) {
				return i;
			}
		}
		return -1;
	}


	// ---------------------------------------
	//		interne Klassen
	// ---------------------------------------

	// Adapter für die Pumpenliste
	private class PumpsAdapter extends ArrayAdapter<Pump> {

		public PumpsAdapter(Context context, int resource, int textViewResourceId, ArrayList<Pump> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Resources resources = getResources();
			Pump pump = getItem(position);

			// Reuses a recycled row when the list supplies one; only new rows are inflated.
			if(convertView == null) {
				convertView = lInflater.inflate(R.layout.item_pumpselection, null);
			}
			ImageView ivPumpIcon = (ImageView) convertView.findViewById(R.id.ivPumpIcon);
			TextView tvPumpAlias = (TextView) convertView.findViewById(R.id.tvPumpAlias);
			TextView tvPumpName = (TextView) convertView.findViewById(R.id.tvPumpName);
			ImageView ivPumpSettings = (ImageView) convertView.findViewById(R.id.ivPumpSettings);

			// check if pump is available
			if(pump.isAvailable()) {
				convertView.setEnabled(true);
				ivPumpIcon.setColorFilter(AppStart.getStaticInstance().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
				tvPumpAlias.setTextColor(resources.getColor(R.color.black_87));
				tvPumpName.setTextColor(resources.getColor(R.color.black_54));
				convertView.setBackgroundColor(Color.TRANSPARENT);
				// Example: with scannedPump "SN 123456789012", indexOf is 0 and length 15 meets
				// the bound, so the row matches if its name contains "123456789012".
				if (scannedPump != null && scannedPump.contains("SN ") && scannedPump.length() >= scannedPump.indexOf("SN ") + 15) {
					if (pump.getNameDec().contains(scannedPump.substring(scannedPump.indexOf("SN ") + 3, scannedPump.indexOf("SN ") + 15))) {
						int c = getResources().getColor(R.color.bit_green);
						// Alpha 39 of 255 tints a matching available row; unavailable rows use the
						// fainter 23.
						convertView.setBackgroundColor(Color.argb(39, Color.red(c), Color.green(c), Color.blue(c)));
					}
				}
			} else {
				convertView.setEnabled(false);
				ivPumpIcon.setColorFilter(resources.getColor(R.color.disabled_icon), PorterDuff.Mode.SRC_ATOP);
				tvPumpAlias.setTextColor(resources.getColor(R.color.black_26));
				tvPumpName.setTextColor(resources.getColor(R.color.black_12));
				convertView.setBackgroundColor(Color.TRANSPARENT);
				if (scannedPump != null && scannedPump.contains("SN ") && scannedPump.length() >= scannedPump.indexOf("SN ") + 15) {
					if (pump.getNameDec().contains(scannedPump.substring(scannedPump.indexOf("SN ") + 3, scannedPump.indexOf("SN ") + 15))) {
						int c = getResources().getColor(R.color.bit_green);
						convertView.setBackgroundColor(Color.argb(23, Color.red(c), Color.green(c), Color.blue(c)));
					}
				}
			}
			ivPumpIcon.setImageResource(pump.getIcon());
			tvPumpAlias.setText(pump.getAlias());
			tvPumpName.setText(pump.getNameDec());
			ivPumpSettings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// position indexes the shared pumps list, because the adapter wraps that same
					// list.
					openPumpEditDialog(position);
				}
			});
			// Only paired pumps show the settings icon, so only they can open the edit dialog from
			// the list.
			if(pump.isPaired()) {
				ivPumpSettings.setVisibility(View.VISIBLE);
			} else {
				ivPumpSettings.setVisibility(View.GONE);
			}

			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			// Sorting before notifying means each refresh lists available pumps first, then by
			// alias.
			Collections.sort(pumps, new PumpComparator());
			super.notifyDataSetChanged();
		}
	}

	public void openPumpEditDialog(final int position) {
		// The MAC is captured so the buttons can find the pump again by address, since the list
		// may be re-sorted or changed while the dialog is open.
		final String pumpMac = pumps.get(position).getMac();
		View v = lInflater.inflate(R.layout.dialog_pump_edit, null);

		TextView tvPumpTag = (TextView) v.findViewById(R.id.txtPumpTag);
		final EditText etPumpTag = (EditText) v.findViewById(R.id.etPumpTag);
		final ImageButton ivPumpIcon = (ImageButton) v.findViewById(R.id.ibPumpIcon);
		etPumpTag.setText(pumps.get(position).getAlias());
		etPumpTag.getBackground().setColorFilter(AppStart.getStaticInstance().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
		tvPumpTag.setText(AppStart.getStaticInstance().getTitleByName("customer_pump_tag"));
		tvPumpTag.setTextColor(AppStart.getStaticInstance().getPrimaryColor());
		ivPumpIcon.setImageResource(pumps.get(position).getIcon());
		ivPumpIcon.setColorFilter(AppStart.getStaticInstance().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
		ivPumpIcon.setTag(pumps.get(position).getIconString());
		// The icon button is disabled and its tag holds the current icon string, which OK writes
		// back unchanged.
		ivPumpIcon.setEnabled(false);
		ivPumpIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		CustomDialog.Builder builder = new CustomDialog.Builder(v.getContext())
				.setTitle(pumps.get(position).getNameDec())
				.setColor(AppStart.getStaticInstance().getPrimaryColor())
				.setView(v);
		builder.setPositiveButton(AppStart.getStaticInstance().getTitleByName("ok"), new CustomDialog.ButtonCallback() {
			@Override
			public boolean onButtonClick(CustomDialog dialog) {
				int position = getDevicePositionByMac(pumpMac);
				// getDevicePositionByMac returns -1 if the pump was removed while the dialog was
				// open.
				pumps.get(position).setAlias(etPumpTag.getText().toString());
				pumps.get(position).setIconString((String) ivPumpIcon.getTag());
				savePumps();
				return true;
			}
		});
		builder.setNegativeButton(AppStart.getStaticInstance().getTitleByName("cancel").toUpperCase(Locale.getDefault()), null);
		// Starts the bond removal; the resulting BOND_NONE broadcast reaches the receiver, which
		// unmarks the pump and refreshes.
		builder.setNeutralButton(AppStart.getStaticInstance().getTitleByName("unpair").toUpperCase(Locale.getDefault()), new CustomDialog.ButtonCallback() {
			@Override
			public boolean onButtonClick(CustomDialog dialog) {
				Set<BluetoothDevice> pairedDevices;
				Class<?> clazz;
				Method removeMethod;
				try {
					pairedDevices = mBluetoothAdapter.getBondedDevices();
					// If there are paired devices
					if (pairedDevices.size() > 0) {
						// removeBond is not public API, so it is called via reflection
						clazz = Class.forName(BluetoothDevice.class.getCanonicalName());
						// Looked up once via reflection and invoked only on the bonded device
						// whose address matches the pump's MAC.
						removeMethod = clazz.getMethod("removeBond");

						int position = getDevicePositionByMac(pumpMac);

						for (BluetoothDevice device : pairedDevices) {
							if (device.getAddress().equals(pumps.get(position).getMac())) {
								Toast.makeText(App.getContext(), AppStart.getStaticInstance().getTitleByName("unpairing"), Toast.LENGTH_LONG).show();
								removeMethod.invoke(device);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		});
		final CustomDialog dialog = builder.show();
		etPumpTag.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// OK stays enabled only while the alias field is non-empty.
				dialog.getPositiveButton().setEnabled(s != null && s.length() > 0);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Unpair is disabled for pumps not marked paired.
		if (!pumps.get(position).isPaired())
			dialog.getNeutralButton().setEnabled(false);
	}

	public class PumpComparator implements Comparator<Pump> {

		@Override
		public int compare(Pump lhs, Pump rhs) {
			// Same availability sorts by alias, ignoring case; otherwise the available pump comes
			// first, so an unavailable "A" and an available "b" compare as 1 and "b" is listed
			// first.
			if(rhs.isAvailable() == lhs.isAvailable())
				return lhs.getAlias().compareToIgnoreCase(rhs.getAlias());
			else {
				if (rhs.isAvailable() && !lhs.isAvailable())
					return 1;
				else
					return -1;
			}
		}
	}
}

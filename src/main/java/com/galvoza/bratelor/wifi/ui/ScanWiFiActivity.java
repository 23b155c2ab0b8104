/*
 * Scans Wi-Fi through the WifiScanActivity base and lists nearby devices so the user can pick one.
 * startDeviceScan clears the list and calls scanWifi. onScanFinished then keeps only SSIDs that
 * start with "iot5" in any case, splits each into a model name and a udid, and refreshes
 * DeviceAdapter, which shares the same discoveredDevices list. A scan starts on every onStart and
 * on each swipe-to-refresh, and deviceScanRunning prevents overlapping scans. Tapping a row
 * returns its udid, name and ssid with RESULT_OK.
 */
package com.galvoza.bratelor.wifi.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvoza.db.dbModels.Device;
import com.galvoza.bratelor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.navigation.Navigator;
import android.widget.Toast;

/**
 * Scan for Wi-Fi devices and allow user to select one of them for configuration.
 *
 */
public class ScanWiFiActivity extends WifiScanActivity {

    private static final String TAG = ScanWiFiActivity.class.getSimpleName();

    private SwipeRefreshLayout swipeLayout;
    private TextView statusText;
    private ProgressBar scanProgressBar;
    private TextView refreshHint;
    private ListView deviceList;
    private WifiManager wifiManager2;

    /**
     * Each map holds the keys "name", "udid" and "ssid". The adapter holds this same instance, so
     * changes show up after notifyDataSetChanged.
     */
    private ArrayList<Map<String, String>> discoveredDevices;

    private DeviceAdapter deviceAdapter;
    /**
     * Set by startDeviceScan and cleared by onScanFinished and onStop, so only one scan runs at a
     * time.
     */
    private boolean deviceScanRunning;

    private Dialog errorDialog;

    @Override
    protected void onScanFinished(int status, List<ScanResult> results) {
        super.onScanFinished(status, results);

        // The scanning UI is reset before the status is checked, so it returns to idle even when
        // the scan failed.
        swipeLayout.setRefreshing(false);

        deviceScanRunning = false;
        scanProgressBar.setVisibility(View.INVISIBLE);
        refreshHint.setVisibility(View.VISIBLE);

        // Each failure status leads to its own remedy: a location prompt, a permission request,
        // the Wi-Fi settings dialog, or a toast. The results are still processed afterwards.
        switch(status) {

            case SCAN_FAILED_NO_LOCATION_SERVICE:
                promptEnableLocation();
                break;

            case SCAN_FAILED_NO_PERMISSION:
                requestLocationPermission();
                break;

            case SCAN_FAILED_NO_WIFI:
                showWifiSettingsErrorDialog("Enable WiFi", getString(R.string.app_err_wifi_disabled));
                break;

            case SCAN_FAILED_START_SCAN:
                // The toast appears only below Android 8.0; on newer versions a failed scan start
                // shows no message here.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // below os 8.0
                    showToast(R.string.app_wifi_scan_failed, Toast.LENGTH_LONG);
                }
                break;
        }

        // When there are no results, the list is left as startDeviceScan cleared it, and no
        // adapter refresh is needed.
        if(results == null || results.size() == 0) {
            statusText.setText(R.string.activity_add_device_wifi_scan_tv_no_devices);
        } else {

            for(ScanResult result: results) {
                // The check ignores case, so "IOT5-..." also matches. Nothing removes duplicates,
                // so every matching result adds a row.
                if (result.SSID.toLowerCase().startsWith("iot5")) {
                    Map<String, String> deviceMap = new HashMap<String, String>();

                    try {
                        // For example, "iot5-ABC-1234abcd" splits into "iot5", "ABC" and
                        // "1234abcd", which gives the name "ABC-1234" and the udid "1234abcd". Any
                        // parts after the third are ignored.
                        String[] names = result.SSID.split("-");
                        String modelName = names[1];
                        String udid = names[2];

                        deviceMap.put("name", modelName + "-" + udid.substring(0, 4));
                        deviceMap.put("udid", udid);
                        deviceMap.put("ssid", result.SSID);

                        discoveredDevices.add(deviceMap);
                    } catch(IndexOutOfBoundsException e) {
                        Log.w(TAG, "Invalid name: " + result.SSID);
                    }
                }
            }

            // The count comes from the list, not from results, because it holds only matching
            // SSIDs. startDeviceScan clears it before each scan.
            int count = discoveredDevices.size();
            Log.d(TAG, "Number of devices discovered = " + count);

            // The count can be 0 even when results is not empty, if no SSID matched.
            switch(count) {
                case 0:
                    statusText.setText(R.string.activity_add_device_wifi_scan_tv_no_devices);
                    break;
                case 1:
                    statusText.setText(R.string.wifi_scan_tv_one_device);
                    break;
                default:
                    statusText.setText(getString(R.string.wifi_scan_tv_many_devices, count));
            }
            deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Inner class so that it can use the activity's system services and resources. Rows follow the
     * order of the shared list, and the click handler depends on that order.
     */
    private class DeviceAdapter extends BaseAdapter {

        private ArrayList<Map<String, String>> devices;
        private LayoutInflater inflater;

        DeviceAdapter(ArrayList<Map<String, String>> devices) {
            this.devices = devices;
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, since the maps carry no numeric key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if(view == null) {
                // Inflates only when no recycled row is offered.
                view = inflater.inflate(R.layout.wifi_scan_device_list_row, null);
            }

            ImageView image = view.findViewById(R.id.wifi_scan_device_list_imageView);
            TextView lineOne = view.findViewById(R.id.wifi_scan_device_list_name_textView);

            lineOne.setText(devices.get(position).get("name"));

            // The icon is a drawable looked up by name: "ic_thing_dark_" plus the type, or a
            // generic board icon when identifyType returns -1.
            int type = Device.identifyType(devices.get(position).get("name"));

            int resource;
            if(type != -1) {
                resource = getResources()
                        .getIdentifier("ic_thing_dark_" + type, "drawable",
                                getApplicationContext().getPackageName()
                        );
            } else {
                resource = getResources()
                        .getIdentifier("ic_developer_board_black_48dp", "drawable",
                                getApplicationContext().getPackageName()
                        );
            }

            // getIdentifier returns 0 when no drawable has that name; in that case the image view
            // is left unchanged.
            if(resource != 0)
                image.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), resource));

            return view;
        }
    }

    /**
     * Same layout as the other error dialogs, but OK opens Wi-Fi settings instead of leaving the
     * screen. When the user comes back, onStart starts a new scan.
     */
    public void showWifiSettingsErrorDialog(String message, String subtitle) {

        if(errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        errorDialog = new Dialog(this);
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.setContentView(R.layout.error_custom_dialog);

        Window window = errorDialog.getWindow();
        if(window == null) return;

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button btn_ok = errorDialog.findViewById(R.id.error_custom_dialog_ok_button);
        TextView tv_title = errorDialog.findViewById(R.id.error_custom_dialog_title);
        TextView tv_subtitle = errorDialog.findViewById(R.id.error_custom_dialog_subtitle);

        tv_title.setText(message);
        tv_subtitle.setText(subtitle);

        // Not cancelable, so only the OK button closes it.
        errorDialog.setCancelable(false);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(errorDialog == null) return;

                if(errorDialog.isShowing()) {
                    Navigator.openWiFiSettings(ScanWiFiActivity.this);
                    errorDialog.dismiss();
                }
            }
        });

        errorDialog.show();
    }

    public void startDeviceScan() {

        // The swipe spinner is stopped at once because the progress bar takes over the indication,
        // and this also covers a refresh during a running scan.
        swipeLayout.setRefreshing(false);

        if(deviceScanRunning) return;

        deviceScanRunning = true;
        statusText.setText(R.string.activity_add_device_wifi_scan_scan_status_tv);
        scanProgressBar.setVisibility(View.VISIBLE);
        refreshHint.setVisibility(View.INVISIBLE);

        // Stale rows are cleared and the list is refreshed before scanWifi, so the old list never
        // mixes with the new results.
        discoveredDevices.clear();
        deviceAdapter.notifyDataSetChanged();
        scanWifi();
    }

    @Override
    public void onBackPressed() {
        // Cancel the operation.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wifi_scan);

        swipeLayout = findViewById(R.id.wifi_scan_swp_layout);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() { startDeviceScan(); }
        });

        statusText = findViewById(R.id.activity_wifi_scan_scanStatus_textView);
        scanProgressBar = findViewById(R.id.activity_wifi_scan_progressbar);
        refreshHint = findViewById(R.id.activity_wifi_scan_scanRefreshHint_textView);
        deviceList = findViewById(R.id.activity_wifi_scan_devices_listView);

        discoveredDevices = new ArrayList<>();

        deviceAdapter = new DeviceAdapter(discoveredDevices);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes discoveredDevices directly; this matches the row because
                // the adapter shows that same list.
                Map<String, String> device = discoveredDevices.get(position);
                Intent deviceInfoIntent = new Intent();
                deviceInfoIntent.putExtra("udid", device.get("udid"));
                deviceInfoIntent.putExtra("name", device.get("name"));
                deviceInfoIntent.putExtra("ssid", device.get("ssid"));

                setResult(RESULT_OK, deviceInfoIntent);
                finish();
            }
        });

        wifiManager2 = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        startDeviceScan();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the flag lets the next onStart begin a scan even if the last one never reported
        // back.
        deviceScanRunning = false;
        if(errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }
}

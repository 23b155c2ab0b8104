/*
 * Shows, as a two-column grid, the devices that the host SharedDevicesActivity lists as shared
 * with the user. Each time the view is built, it registers itself as the activity's current
 * fragment. Device IDs are looked up in AppStore and those with no stored device are dropped. An
 * empty result shows a message and no adapter.
 */
package app.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.AppStore;

import com.galvoza.db.dbModels.Device;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.SharedDevicesActivity;

import java.util.ArrayList;
import java.util.List;

public class SharedWithMeFragment extends BaseFragment {
    private static final String TAG = SharedWithMeFragment.class.getSimpleName();
    /**
     * Public so that other code can reach it, but it is assigned only when at least one device is
     * found, so it stays null otherwise.
     */
    public SharedDevicesAdapter adapter;
    private TextView noDeviceSharedTextView;
    private SharedDevicesActivity activity;
    private List<Device> sharedUserDevice;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (activity == null) {
            // The cast requires the host to be a SharedDevicesActivity, or a ClassCastException is
            // thrown.
            activity = (SharedDevicesActivity) getActivity();
        }

        sharedUserDevice = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity.setCurrentFragment(this);
        View view = inflater.inflate(R.layout.fragment_shared_devices_with_user, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.fragment_shared_with_me_recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));

        noDeviceSharedTextView = view.findViewById(R.id.fragment_shared_device_NoDeviceShared_textview);

        // The list is cleared before it is filled, so building the view again does not add
        // duplicate devices.
        sharedUserDevice.clear();
        for (String deviceId : activity.getSharedWithUser()) {
            // The lookup runs twice per ID: once to drop IDs with no stored device, and once to
            // add the device.
            if (AppStore.getThingById(activity, deviceId) != null) {
                sharedUserDevice.add(AppStore.getThingById(activity, deviceId));
            }
        }

        if (sharedUserDevice.size() == 0) {
            noDeviceSharedTextView.setVisibility(View.VISIBLE);

        } else {
            // INVISIBLE hides the message but keeps its space in the layout. The message view is
            // also handed to the adapter, along with the value 1, where the shared-by-me screen
            // passes 2.
            noDeviceSharedTextView.setVisibility(View.INVISIBLE);
            adapter = new SharedDevicesAdapter(activity, sharedUserDevice, noDeviceSharedTextView, 1);
            recyclerView.setAdapter(adapter);
        }
        return view;
    }
}

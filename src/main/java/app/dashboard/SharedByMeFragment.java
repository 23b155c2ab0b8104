/*
 * Shows, as a two-column grid, the devices that the host SharedDevicesActivity lists as shared by
 * the user. Each device ID is looked up in AppStore, and IDs with no stored device are dropped.
 * When nothing remains, the screen shows a message instead of setting an adapter.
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

public class SharedByMeFragment extends BaseFragment {
    private static final String TAG = SharedByMeFragment.class.getSimpleName();
    private TextView noDeviceSharedByUserTextView;
    private SharedDevicesActivity activity;
    private SharedDevicesAdapter adapter;
    private List<Device> sharedUserDevice;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host to be a SharedDevicesActivity, or a ClassCastException is
        // thrown.
        if (activity == null) {
            activity = (SharedDevicesActivity) getActivity();
        }

        sharedUserDevice = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_shared_devices_by_user, container, false);
        final RecyclerView recyclerView = view.findViewById(R.id.fragment_shared_by_me_recyclerView);
        noDeviceSharedByUserTextView = view.findViewById(R.id.fragment_shared_by_me_NoDeviceSharedByUser_TextView);

        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));

        // The list is cleared before it is filled, so building the view again does not add
        // duplicate devices.
        sharedUserDevice.clear();
        for (String deviceId : activity.getSharedByUser()) {
            // The lookup runs twice per ID: once to skip IDs with no stored device, and once to
            // add the device.
            if (AppStore.getThingById(activity, deviceId) != null) {
                sharedUserDevice.add(AppStore.getThingById(activity, deviceId));
            }
        }

        if (sharedUserDevice.size() == 0) {
            noDeviceSharedByUserTextView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the message but still keeps its space in the layout. The message
            // view is also handed to the adapter, along with the value 2.
            noDeviceSharedByUserTextView.setVisibility(View.INVISIBLE);
            adapter = new SharedDevicesAdapter(activity, sharedUserDevice, noDeviceSharedByUserTextView, 2);
            recyclerView.setAdapter(adapter);
        }
        return view;

    }
}

/*
 * Builds a two-column grid of every stored thing. The adapter's click callback hands the chosen
 * udid back to the hosting configure activity, which saves it as the widget's selection.
 */
package pager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.widgets.deviceWidget.HomeScreenWidgetConfigureActivity;

import app.adapter.DeviceAddAdapter;
import app.device.AppStore;

/**
 * Page of the device widget's configure screen: lists the stored things; a tap links the widget
 * to that thing (type 1, the thing widget).
 */
public class DeviceSelectFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_device_select, container, false);
        // The cast throws ClassCastException if this page is shown in any other activity. The
        // activity serves both as the adapter's context and as the receiver of the selection.
        HomeScreenWidgetConfigureActivity activity = (HomeScreenWidgetConfigureActivity) requireActivity();
        RecyclerView recyclerView = view.findViewById(R.id.widget_device_select_recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        recyclerView.setAdapter(new DeviceAddAdapter(AppStore.getAllThings(activity), activity,
                udid -> activity.saveWidgetSelection(1, udid)));
        return view;
    }
}

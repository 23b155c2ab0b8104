/*
 * Dashboard screen for an IR blaster thing. The host activity is captured in onCreate and the
 * layout is inflated in onCreateView. onViewCreated then fills in the title and room name, wires
 * the back and add-device actions and attaches the remotes list. Because onViewCreated reads the
 * activity field, it relies on onCreate having run first, which the fragment lifecycle provides.
 * onCreate also walks the activity's feature configuration JSON and builds a FeatureConfig for
 * each key.
 */
package app.ixvadex;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.db.dbModels.Room;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

import java.util.Iterator;

import app.adapter.BaseDashboardFragment;
import app.device.AppStore;
import app.model.FeatureConfig;
import app.navigation.Navigator;

import org.json.JSONException;
import org.json.JSONObject;

public class IrBlasterFragment extends BaseDashboardFragment {
    private static final String TAG = IrBlasterFragment.class.getSimpleName();

    private ThingDashboardActivity activity;

    private TextView titleView, roomNameView;
    private ImageView backImage;
    private LinearLayout addDeviceLayout;
    private RecyclerView remotesRecyclerView;

    /**
     * Fades the layout in from fully transparent over 700 ms while sliding it up; the 50-pixel
     * shift is relative to its current offset.
     */
    private void animateIn(LinearLayout linearLayout) {
        linearLayout.setVisibility(View.VISIBLE);
        linearLayout.setAlpha(0.0f);
        linearLayout.animate()
                .alpha(1f)
                .translationYBy(-50f)
                .setDuration(700);

    }


    /**
     * Opens the user dashboard and then finishes the host activity, so back does not return here.
     */
    private void onBackClicked(View view) {
        Navigator.openUserDashboard(activity);
        activity.finish();
    }

    private void onAddDeviceClicked(View view) {
        Navigator.openThingDetails(activity);
    }

    @Override
    public void onEvent(DeviceState deviceState) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backImage = view.findViewById(R.id.fragment_ir_blaster_back_image);
        backImage.setOnClickListener(view1 -> onBackClicked(view1));
        titleView = view.findViewById(R.id.fragment_ir_blaster_title_textview);
        titleView.setText(activity.getThing().getName());
        roomNameView = view.findViewById(R.id.fragment_ir_blaster_room_name_textview);
        // When no room is found and null comes back, the room name view keeps the text set by its
        // layout.
        Room tempRoom = AppStore.getRoomForThing(activity, activity.getThing().getRoomId());
        if (tempRoom != null) {
            roomNameView.setText(tempRoom.getDisplayName());
        }
        addDeviceLayout = view.findViewById(R.id.fragment_ir_blaster_add_device_linear_layout);
        addDeviceLayout.setOnClickListener(view1 -> onAddDeviceClicked(view1));
        animateIn(addDeviceLayout);

        //#region setting up recyclerview
        remotesRecyclerView = view.findViewById(R.id.fragment_ir_blaster_remotes_recyclerView);
        remotesRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        remotesRecyclerView.setAdapter(new RemoteAdapter(activity));
        //#endregion setting up recyclerview
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host is a ThingDashboardActivity; a null host ends onCreate early.
        activity = (ThingDashboardActivity) getActivity();
        if (activity == null) {
            return;
        }
        JSONObject featureConfigsArray = activity.getFeatureConfigs();
        if (featureConfigsArray != null) {
            Iterator<String> iterator = featureConfigsArray.keys();
            while (iterator.hasNext()) {
                String feature = iterator.next();
                try {
                    // Each key is parsed as its own JSON object; a malformed entry is logged as a
                    // warning and the loop moves on to the next key.
                    FeatureConfig featureConfig = new FeatureConfig(feature, featureConfigsArray.getJSONObject(feature));
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, because the fragment manager
        // adds the returned view itself.
        return inflater.inflate(R.layout.fragment_ir_blaster, container, false);
    }
}

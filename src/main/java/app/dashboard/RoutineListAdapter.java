/*
 * Lists routines, stored as Device2 records, each with a name, an icon and a favourite star.
 * Tapping the row runs the routine through the dashboard activity, and tapping the edit icon opens
 * the routine editor. Tapping the star flips the favourite flag and calls the activity's
 * requestDeviceInfo with the routine. Only a reply whose code is ROUTINE_CREATED stores the
 * routine through AppStore and redraws the whole list.
 */
package app.dashboard;

import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvoza.db.dbModels.Device2;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.UserDashboardActivity;

import app.navigation.Navigator;
import app.device.AppStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class RoutineListAdapter extends RecyclerView.Adapter<RoutineListAdapter.RoutineViewHolder> {

    /**
     * Log tag used by the save callbacks in toggleFavorite.
     */
    static final String TAG = "h9";

    private List<Device2> routines;
    /**
     * Package-visible; it supplies resources, navigation, running and the request call.
     */
    UserDashboardActivity activity;

    RoutineListAdapter(List<Device2> routines, UserDashboardActivity activity) {
        this.routines = routines;
        this.activity = activity;
    }


    //For the editIcon
    private void openRoutine(Device2 device2, final View v) {

        Navigator.openEditRoutine(activity, device2.getId());
    }

    //For the item view
    private void runRoutine(final Device2 device2, final View v) {

        activity.runRoutine(device2.getId());
    }

    //For the favIcon
    private void toggleFavorite(final Device2 device2, final View v) {

        // The flag is flipped on the in-memory routine before the request, so the record passed on
        // already carries the new state.
        if (device2.isFav()) {

            device2.setFav(false);

        } else {

            device2.setFav(true);
        }

        //Save the changed favorite state
        activity.requestDeviceInfo(device2, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {

                    JSONObject object = new JSONObject(response);
                    // getString throws JSONException when the reply has no code field, and that
                    // lands in the catch below.
                    String code = object.getString("code");

                    // The code is compared without regard to case. Any other code leaves both the
                    // store and the list untouched.
                    if (code.equalsIgnoreCase("ROUTINE_CREATED")) {

                        AppStore.updateAutomation(activity, device2);
                        // Redraws every row, which repaints the star from the flipped flag.
                        notifyDataSetChanged();
                    }

                } catch (JSONException e) {

                    Log.e(TAG, e.toString());
                    Log.e(TAG, response);
                }
            }
        }, (VolleyError errorListener) -> {

            // A network or server error only logs and shows a short toast; the list is not
            // redrawn.
            Log.d(TAG, errorListener.toString());
            activity.showToast(activity.getString(R.string.create_routine_activity_went_wrong_txt), Toast.LENGTH_SHORT);
        });
    }

    @Override
    public void onBindViewHolder(RoutineViewHolder h, int position) {

        Device2 device2 = routines.get(position);

        h.title.setText(device2.getName());
        // getIdentifier maps the stored icon name to a drawable id in the app's package.
        h.icon.setImageResource(activity.getResources().getIdentifier(device2.getIco(), "drawable", activity.getPackageName()));

        //If the editIcon is selected
        h.editIcon.setOnClickListener((View v) -> openRoutine(device2, v));

        //If the item is selected
        h.itemView.setOnClickListener((View v) -> runRoutine(device2, v));


        if (device2.isFav()) {

            h.favIcon.setColorFilter(ContextCompat.getColor(activity, R.color.orange), PorterDuff.Mode.SRC_IN);

        } else {

            // Clearing the filter is needed because a recycled holder may still carry the orange
            // tint from a favourite row.
            h.favIcon.setColorFilter(null);
        }

        //If the favIcon is selected
        h.favIcon.setOnClickListener((View v) -> toggleFavorite(device2, v));
    }


    @Override
    public RoutineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_view_routines, parent, false);
        return new RoutineViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return routines.size();
    }

    static class RoutineViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        ImageView icon;
        ImageView editIcon;
        ImageView favIcon;

        RoutineViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.viewholder_view_routines_title);
            icon = itemView.findViewById(R.id.viewholder_view_routines_icon);
            editIcon = itemView.findViewById(R.id.viewholder_view_routines_edit);
            favIcon = itemView.findViewById(R.id.viewholder_view_routines_fav);
        }
    }
}

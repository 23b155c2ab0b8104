/*
 * Shows routines as rows with an icon and a name, and runs a routine on the server when its row is
 * tapped. A tap passes the routine's id to IaceApi.runRoutine, which reports back either to
 * handleRunResponse or to onRunError. The response is read as JSON, and a short success toast
 * appears only when its "code" field equals "STATUS_SUCCESS". Any other code is ignored, and parse
 * failures and network errors are only logged. The routine list and the activity come from the
 * constructor and are shared with the caller.
 */
package app.dashboard;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.galvoza.db.dbModels.Device2;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.UserDashboardActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.rallelor.api.IaceApi;

public class RoutinesDashboardAdapter extends RecyclerView.Adapter<RoutinesDashboardAdapter.RoutineViewHolder> {

    private static final String logTag = "r9";

    //Member Variables
    private List<Device2> routines;
    /**
     * Supplies the request context, the strings and toasts, and the resources and package name
     * used to look up icons.
     */
    private UserDashboardActivity activity;


    /**
     * The list is stored as given, so later changes the caller makes to it show here once the
     * adapter is notified.
     */
    public RoutinesDashboardAdapter(List<Device2> routines, UserDashboardActivity activity) {
        this.routines = routines;
        this.activity = activity;
    }


    /* ----------------------------- onClick Handling ----------------------------- */

    private void onRoutineClicked(Device2 r, View v) {
        // The clicked view is not used; only the routine's id is sent.
        runRoutine(r.getId());
    }


    /* ----------------------------- Run Routine ----------------------------- */

    private void runRoutine(String id) {
        // Both lambdas send the result back into this adapter, so the activity's toast is only
        // reached through handleRunResponse.
        IaceApi.runRoutine(activity.getInstance(), id, (String s) -> handleRunResponse(s), (VolleyError e) -> onRunError(e));
    }

    private void handleRunResponse(String response) {
        Log.d("TAG", response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            // If "code" is missing, getString throws a JSONException, which is logged below, and
            // no toast is shown.
            String status = jsonObject.getString("code");
            if (status.equals("STATUS_SUCCESS")) {
                Log.d("TAG", "routine run");
                activity.showToast(activity.getString(R.string.create_routine_activity_ran_success_txt), Toast.LENGTH_SHORT);
            }

        } catch (JSONException e) {
            Log.e(logTag, e.toString());
        }
    }


    private static void onRunError(VolleyError error) {
        Log.d("TAG", "Routine Run Error");
    }


    /* ----------------------------- RecyclerView Boilerplate ----------------------------- */

    @Override
    public RoutineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_routines_thing_dashboard, parent, false);
        return new RoutineViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RoutineViewHolder holder, int position) {
        final Device2 r = routines.get(position);
        holder.titleView.setText(r.getName());
        // Resolves the routine's icon name to a drawable id in the app's own package at bind time.
        holder.iconView.setImageResource(activity.getResources().getIdentifier(r.getIco(), "drawable", activity.getPackageName()));
        // The listener is set again on every bind, so a recycled row runs the routine it now shows
        // rather than the one it showed before.
        holder.itemLayout.setOnClickListener((View v) -> onRoutineClicked(r, v));
    }

    @Override
    public int getItemCount() {
        return routines.size();
    }


    /**
     * Looks up the icon, title and clickable layout once for each inflated row, so binding does
     * not search the view tree again.
     */
    static class RoutineViewHolder extends RecyclerView.ViewHolder {
        //Member Variables.
        ImageView iconView;
        TextView titleView;
        RelativeLayout itemLayout;

        RoutineViewHolder(View v) {
            super(v);
            iconView = v.findViewById(R.id.viewholder_routines_thing_dashboard_imageView);
            titleView = v.findViewById(R.id.viewholder_routines_thing_dashboard_textView);
            itemLayout = v.findViewById(R.id.viewholder_routines_thing_dashboard_view);
        }
    }

}

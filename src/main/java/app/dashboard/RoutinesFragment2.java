/*
 * Shows the user's routines as a list by first asking the cloud for them and then drawing from
 * AppStore. A successful response's "routines" array replaces the stored automations before
 * display, while a failed request shows what is already stored. A successful parse and a failed
 * request both end in showRoutines, which chooses between an empty-state card with a create button
 * and a RoutineListAdapter. onCreateView starts the request after it shows the progress bar, which
 * showRoutines hides.
 */
package app.dashboard;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.galvoza.db.dbModels.Device2;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.UserDashboardActivity;

import app.device.AppStore;
import app.rallelor.api.IaceApi;
import app.navigation.Navigator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RoutinesFragment2
 * This class loads routines from  app Store or  cloud
 */
public class RoutinesFragment2 extends Fragment {
    private static final String TAG = RoutinesFragment2.class.getSimpleName();

    private ProgressBar progressBar;
    private UserDashboardActivity activity;
    /**
     * The latest routines that showRoutines read from AppStore.
     */
    List<Device2> routines;

    public RoutinesFragment2() {
        // Required empty public constructor
    }

    private void loadRoutines(View view, RecyclerView routinesRecyclerView) {
        IaceApi.getRoutines(activity.getInstance(),
                response -> onRoutinesLoaded(view, routinesRecyclerView, response),
                error -> onRoutinesError(view, routinesRecyclerView, error));
    }

    private void onRoutinesLoaded(View view, RecyclerView routinesRecyclerView, String response) {
        try {
            JSONObject dataObject = new JSONObject(response);
            // Invalid JSON, or a response without a "routines" array, is only logged: the stored
            // routines are not replaced and the list is not drawn.
            JSONArray routineRoutines = dataObject.getJSONArray("routines");
            AppStore.replaceAutomations(activity, routineRoutines);
            showRoutines(view, routinesRecyclerView);
        } catch (JSONException exc) {
            Log.e(TAG, exc.toString());
        }
    }

    // On a failed request, show the routines already stored locally
    private void onRoutinesError(View view, RecyclerView routinesRecyclerView, VolleyError error) {
        showRoutines(view, routinesRecyclerView);
    }

    private void onCreateRoutineClicked(View view) {
        Navigator.openCreateRoutine(activity);
    }

    void showRoutines(View view, RecyclerView routinesRecyclerView) {
        // The store is read before the host is checked. The method then returns early when the
        // activity is finishing or destroyed, or when the context is gone, and in those cases the
        // progress bar stays as it was.
        routines = AppStore.getAllAutomations(activity);
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        Context context = getContext();
        Resources resources = null;
        if (context == null) {
            Log.w(TAG, "Context lost");
        } else {
            resources = context.getResources();
        }
        if (resources == null) {return;}
        if (routines.isEmpty()) {
            CardView noRoutineCV = view.findViewById(R.id.fragment_user_routine_empty_cardView);
            noRoutineCV.setVisibility(View.VISIBLE);
            LinearLayout createRoutineButton = view.findViewById(R.id.fragment_user_routines_tap_to_run_button);
            // The label view is looked up inside the create button's layout, not in the whole
            // fragment view.
            TextView routineButtonTxt = createRoutineButton.findViewById(R.id.floating_task_textView);
            routineButtonTxt.setText(activity.getString(R.string.create_routine_activity_create_routine_txt));
            createRoutineButton.setVisibility(View.VISIBLE);
            createRoutineButton.setOnClickListener(this::onCreateRoutineClicked);
        } else {
            RecyclerView.Adapter adapter = new RoutineListAdapter(routines, activity);
            routinesRecyclerView.setAdapter(adapter);
        }
        // Hidden only after the list or the empty state is in place.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadRoutines and showRoutines both use the host taken here.
        activity = (UserDashboardActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_routines_tap_to_run, container, false);
        RecyclerView routinesRecyclerView = view.findViewById(R.id.fragment_user_routines_tap_to_run_recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(view.getContext());
        routinesRecyclerView.setLayoutManager(linearLayoutManager);
        // Assigned before the request starts, because the response callbacks end up hiding it.
        progressBar = view.findViewById(R.id.fragment_tap_to_run_progressbar);
        progressBar.setVisibility(View.VISIBLE);
        loadRoutines(view, routinesRecyclerView);
        return view;
    }
}

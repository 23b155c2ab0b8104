/*
 * Shows, adds, saves and deletes the timed schedules of the thing held by the hosting
 * ThingDashboardActivity. onCreate stores the activity, onCreateView builds the list and its
 * adapter over the schedules list, and onViewCreated then starts the fetch. A successful fetch
 * fills that list, and a failure shows the error panel. Entries made with the time picker are
 * added locally with sid 0 and reach the server only when the adapter's listener calls
 * saveSchedule. deleteSchedule sends a request only for entries that already have a server id, and
 * each change to the list is followed by notifyDataSetChanged.
 */
package app.schedule;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

import app.rallelor.api.IaceApi;
import app.adapter.BaseDashboardFragment;
import logging.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleFragment extends BaseDashboardFragment {

    public static final String TAG = ScheduleFragment.class.getSimpleName();
    /**
     * Mode text that selects the saved toast in onSaveResponse; the match ignores case, and any
     * other mode picks the enabled or disabled toast from the schedule's state.
     */
    private final String saveMode = "save";
    private final String stateMode = "state";
    /**
     * List handed to the adapter in onCreateView; the fetch callback and onTimeSet add to it
     * directly, so they rely on onCreateView having run first.
     */
    private List<Schedule> schedules;
    private ScheduleAdapter adapter;
    private ThingDashboardActivity activity;
    //Widgets
    private LinearLayout addRoutineButton;

    private ImageView image;
    private ProgressBar progressBar;

    /**
     * Panel toggled by showMessage; it shares its icon view between the empty-list, initial and
     * error states.
     */
    private LinearLayout errorLayout;
    private TextView errorMessage;

    public ScheduleFragment() {
        // Required empty public constructor
    }

    @Override
    public void onStop() {
        super.onStop();
        // Passes this fragment's TAG to the app-wide cancelAll when the fragment stops.
        IACEApp.getInstance().cancelAll(TAG);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fetch Schedules - Api Call
        fetchSchedules();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The value cast here must be a ThingDashboardActivity, or a ClassCastException is thrown;
        // activity is dereferenced in onCreateView and in every callback below.
        activity = (ThingDashboardActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_thing_schedule, container, false);

        // Ui Elements
        addRoutineButton = rootView.findViewById(R.id.fragment_thing_Schedule_addRoutine_button);
        image = rootView.findViewById(R.id.fragment_thing_Schedule_image);

        // RecyclerView
        RecyclerView recyclerView = rootView.findViewById(R.id.fragment_thing_Schedule_userSchedule_recyclerView);
        // Uses the activity assigned in onCreate, which runs before onCreateView.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity.getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        // Set Adapter
        schedules = new ArrayList<>();
        // Row callbacks route back into this fragment: deletes go to deleteSchedule, and edits or
        // toggles go to saveSchedule with the mode string the adapter supplies.
        adapter = new ScheduleAdapter(activity, schedules, activity.getThing(), new ScheduleAdapter.ScheduleActionListener() {
            @Override
            public void onDelete(ScheduleAdapter.ScheduleViewHolder holder, Schedule schedule) {
                deleteSchedule(holder, schedule);
            }

            @Override
            public void onSettingChanged(ScheduleAdapter.ScheduleViewHolder holder, Schedule schedule, String mode) {
                saveSchedule(holder, schedule, mode);
            }
        });
        recyclerView.setAdapter(adapter);

        progressBar = rootView.findViewById(R.id.fragment_thing_Schedule_progressBar);

        // Error Message
        errorLayout = rootView.findViewById(R.id.fragment_thing_schedule_error_linearLayout);
        errorMessage = rootView.findViewById(R.id.fragment_thing_schedule_error_message_textView);

        // The panel starts visible with the schedule icon and no text while the first fetch is
        // pending.
        showMessage(true, androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_schedule, null), "");

        addRoutineButton.setOnClickListener(v -> showTimePicker(v));

        return rootView;
    }

    @Override
    public void onEvent(DeviceState deviceState) {
    }

    @Override
    public void setOfflineState(boolean availability, String deviceId) {
    }

    private void showTimePicker(View v) {
        Calendar c = Calendar.getInstance();
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);
        // Opens at the current hour with the minute passed through roundToFiveMinutes; the chosen
        // time arrives in onTimeSet.
        Dialog timePickerDialog = new StepTimePickerDialog(activity,
                this::onTimeSet, mHour, StepTimePickerDialog.roundToFiveMinutes(mMinute), false);

        timePickerDialog.setTitle(getString(R.string.schedule_fragment_select_time));
        timePickerDialog.show();
    }

    /**
     * Builds a local, unsaved schedule from the chosen time and puts it at the top of the list.
     */
    private void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
        try {
            JSONObject jo = new JSONObject();
            // sid 0 marks a schedule the server has not stored: deleteSchedule removes such
            // entries without a request, and onSaveResponse replaces the 0 with the server's id.
            jo.put("sid", 0);
            jo.put("enabled", true);
            Schedule schedule = new Schedule(activity.getThing().getUdid(), jo);
            schedule.setTime(selectedHour, selectedMinute);

            // An entry that Schedule.equals judges equal is moved to the front rather than
            // duplicated; after the remove, the new object takes index 0.
            if (schedules.contains(schedule)) {
                schedules.remove(schedule);
                schedules.add(0, schedule);

            } else {
                schedules.add(0, schedule);
            }
            adapter.notifyDataSetChanged();
            // Hides the panel, since the list now has at least one row.
            showMessage(false, null, "");

        } catch (JSONException e) {
            Logger.error(e.toString());

            Toast toast = Toast.makeText(getContext(), e.toString(), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

    }

    /**
     * The progress bar stays visible until a success or error callback hides it.
     */
    private void fetchSchedules() {
        progressBar.setVisibility(View.VISIBLE);

        IaceApi.getSchedule(activity.getRequestContext(), activity.getThing().getUdid(),
                this::onFetchSuccess,
                this::onFetchError);
    }

    private void onFetchSuccess(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // A body without a schedules array throws JSONException and lands in the error panel
            // in the catch below.
            JSONArray jsonArray = jsonObject.getJSONArray("schedules");
            for (int index = 0; index < jsonArray.length(); index++) {
                JSONObject jo = jsonArray.optJSONObject(index);
                Schedule schedule = new Schedule(activity.getThing().getUdid(), jo);
                // Fetched entries are appended after any that the time picker added before the
                // response came in.
                schedules.add(schedule);
                // Refreshes once per entry; an empty array skips this and leaves the list
                // unchanged.
                adapter.notifyDataSetChanged();
            }

            // View updates run only while the fragment has a context and is visible; otherwise the
            // entries are kept, but the progress bar and panel stay as they were.
            if (getContext() != null && isVisible()) {

                if (addRoutineButton.getVisibility() != View.VISIBLE) {
                    addRoutineButton.setVisibility(View.VISIBLE);
                }

                // Fade in animation
                fadeIn(addRoutineButton);

                // Example: a reply of {"schedules":[]} with no locally added entries leaves the
                // list empty and shows the no-schedule text, while one entry hides the panel.
                if (schedules.isEmpty()) {
                    showMessage(true, androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_schedule, null),
                            activity.getString(R.string.thing_schedule_no_schedule_created));
                } else {
                    showMessage(false, null, "");
                }
                progressBar.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            Logger.error(e.toString());
            showMessage(true, androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_error, null), "Unable to fetch data");
        }
    }

    /**
     * Any failure hides the add button. The message is picked by error type first, then by
     * volleyError.networkResponse.data being non-null, else the server error text.
     */
    private void onFetchError(VolleyError volleyError) {
        // Skips all work once the fragment is detached or hidden, so a late error is dropped,
        // including its log call.
        if (isAdded() && isVisible()) {
            Logger.error(volleyError.toString());
            addRoutineButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            if (volleyError instanceof NoConnectionError) {
                showMessage(true, androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_error, null),
                        getString(R.string.app_no_internet));
            } else if (volleyError instanceof TimeoutError) {
                showMessage(true, androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_error, null),
                        getString(R.string.app_timeout_error));
            } else if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                showMessage(true, androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_error, null),
                        getString(R.string.network_response_error));
            } else {
                showMessage(true, androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_error, null),
                        getString(R.string.app_server_error));
            }
        }
    }

    /**
     * Hiding changes only the visibility; the previous icon and text stay in the views until the
     * next show.
     */
    private void showMessage(Boolean show, Drawable drawable, String message) {

        if (show) {
            errorLayout.setVisibility(View.VISIBLE);
            image.setImageDrawable(drawable);
            errorMessage.setText(message);

        } else {
            errorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * translationYBy is relative, so each call moves the layout a further 50 pixels up from
     * wherever it currently sits.
     */
    private void fadeIn(LinearLayout layout) {

        //Start fully transparent
        layout.setAlpha(0f);

        //Fade in while sliding up over 700 ms
        layout.animate().alpha(1.0f).translationYBy(-50).setDuration(700);
    }


    /**
     * Entries with sid 0 were never saved, so they are dropped from the adapter's list locally;
     * others are deleted on the server first and removed only in onDeleteSuccess.
     */
    private void deleteSchedule(ScheduleAdapter.ScheduleViewHolder holder, Schedule schedule) {

        if (schedule.getSid() != 0) {
            // The server id is sent as its decimal string, so sid 42 becomes "42".
            IaceApi.deleteSchedule(activity.getRequestContext(), String.valueOf(schedule.getSid()),
                    s -> onDeleteSuccess(schedule, holder, s),
                    volleyError -> onDeleteError(holder, volleyError));
        } else {
            adapter.getSchedules().remove(schedule);
            adapter.notifyDataSetChanged();
        }
    }

    private void onDeleteSuccess(Schedule schedule, ScheduleAdapter.ScheduleViewHolder holder, String response) {

        adapter.getSchedules().remove(schedule);
        adapter.notifyDataSetChanged();
        // Re-enables the row's delete control once the request has completed; onDeleteError does
        // the same on failure.
        holder.deleteLayout.setEnabled(true);
    }

    private void onDeleteError(ScheduleAdapter.ScheduleViewHolder holder, VolleyError volleyError) {
        activity.showToast("Failed to delete", Toast.LENGTH_SHORT);
        holder.deleteLayout.setEnabled(true);
    }

    private void saveSchedule(ScheduleAdapter.ScheduleViewHolder holder, Schedule schedule, String mode) {

        // Disables the row's save control while the request is out; onSaveResponse and
        // onUpdateError turn it back on.
        holder.saveLayout.setEnabled(false);
        try {
            IaceApi.setSchedule(activity.getRequestContext(), schedule.toJson(),
                    s -> onSaveResponse(schedule, mode, holder, s),
                    volleyError -> onUpdateError(holder, volleyError));

        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Stores the schedule_id the server returns, so a new entry with sid 0 becomes one that
     * deleteSchedule sends to the server: a reply of {"schedule_id":42} sets sid to 42.
     */
    private void onSaveResponse(Schedule schedule, String mode, ScheduleAdapter.ScheduleViewHolder holder, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            long sid = jsonObject.getLong("schedule_id");
            schedule.setSid(sid);
            // saveMode shows a plain saved toast and refreshes the list; other modes toast
            // according to isEnabled without a refresh.
            if (mode.equalsIgnoreCase(saveMode)) {

                activity.showToast(activity.getString(R.string.fragment_schedule_saved_txt), Toast.LENGTH_SHORT);
                adapter.notifyDataSetChanged();

            } else {
                if (schedule.isEnabled()) {
                    activity.showToast(activity.getString(R.string.fragment_schedule_enabled_txt),
                            Toast.LENGTH_SHORT);

                } else {
                    activity.showToast(activity.getString(R.string.fragment_schedule_disabled_txt),
                            Toast.LENGTH_SHORT);
                }
            }
        } catch (JSONException e) {
            Logger.error(e.toString());
        }

        // Runs after the try, so the control is re-enabled even when the reply cannot be parsed.
        holder.saveLayout.setEnabled(true);
    }

    /**
     * Logs the error, shows a toast and re-enables the save control; the schedule keeps its
     * previous sid.
     */
    private void onUpdateError(ScheduleAdapter.ScheduleViewHolder holder, VolleyError volleyError) {
        Logger.error(volleyError.toString());
        activity.showToast("Failed to update", Toast.LENGTH_SHORT);
        holder.saveLayout.setEnabled(true);
    }

}

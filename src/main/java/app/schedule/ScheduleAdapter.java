/*
 * Binds a list of Schedule objects to expandable rows where a user picks a time, turns the
 * schedule on or off, chooses whether it powers the device on or off, and picks repeat days. Each
 * bind records the row's holder in a map keyed by schedule, which setupDaysList and
 * updateRepeatText then read, and wires every control to a handler that edits the Schedule
 * directly. Edits to time, power and days stay in the object until the listener hears a "save"
 * action; the enable switch reports at once with "state", and delete goes to onDelete. Rows start
 * collapsed, except a schedule whose sid is 0.
 */
package app.schedule;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.Device;
import com.galvoza.bratelor.R;

import logging.Logger;
import app.model.FeatureConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ScheduleViewHolder> {

    private final Device thing;
    private final List<Schedule> schedules;
    private final Context context;
    private final ScheduleActionListener listener;
    private final String saveAction = "save";
    private final String stateAction = "state";

    /**
     * Keyed by Schedule, whose equality is sid alone, so schedules sharing a sid share one entry
     * and the latest bind wins.
     */
    private final Map<Schedule, ScheduleViewHolder> holders;

    ScheduleAdapter(Context context, List<Schedule> schedules, Device thing, ScheduleActionListener listener){

        this.context = context;
        this.schedules = schedules;
        this.thing = thing;
        this.listener = listener;

        this.holders = new HashMap<>();
    }

    /**
     * The days list must already have its DayRepeatAdapter, which setupDaysList gives during bind;
     * otherwise requireNonNull throws. The info block only turns visible when the 200 ms fade
     * ends, in slideDownInfo.
     */
    private void expandInfo(ScheduleViewHolder holder){

        holder.statusText.animate().alpha(0).setDuration(300);

        holder.toggleIcon.animate().rotation(180).setDuration(300);
        holder.infoLayout.animate().alpha(1f).withEndAction(() -> slideDownInfo(holder)).setDuration(200);
        holder.repeatDaysList.setVisibility(View.VISIBLE);
        ((DayRepeatAdapter) Objects.requireNonNull(holder.repeatDaysList.getAdapter())).refreshDayStyles();
    }

    /**
     * Runs as the end action of the fade in expandInfo, so the slide starts after the alpha
     * reaches 1.
     */
    private void slideDownInfo(ScheduleViewHolder holder){

        holder.infoLayout.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(context, R.animator.slide_down);
        holder.infoLayout.startAnimation(animation);
    }

    private void onEnabledChanged(Schedule schedule, ScheduleViewHolder holder, View view){

        // The click listener fires after the switch has flipped, so isChecked is the new state.
        schedule.setEnabled(((CompoundButton) view).isChecked());

        if (listener != null)
            listener.onSettingChanged(holder, schedule, stateAction);
    }

    /**
     * Writes pow 0 into the schedule's own settings object and restyles the row; nothing reaches
     * the listener until Save, which hands over the whole schedule.
     */
    private void onPowerOff(Schedule schedule, ScheduleViewHolder holder, View view){

        JSONObject settings = schedule.getSettings();

        try {

            settings.put("pow", 0);
            Logger.debug("power is %s", settings.toString());

            schedule.setSettings(settings);
            applyOffStyle(holder);

        } catch (JSONException ex) {
            Logger.error(ex.toString());
            Logger.error("Unable to change settings");
        }
    }

    /**
     * Mirror of onPowerOff with pow 1 and the green style.
     */
    private void onPowerOn(Schedule schedule, ScheduleViewHolder holder, View view){

        JSONObject settings = schedule.getSettings();

        try {

            settings.put("pow", 1);
            Logger.debug("power is %s", settings.toString());

            schedule.setSettings(settings);
            applyOnStyle(holder);
        } catch (JSONException ex) {
            Logger.error(ex.toString());
            Logger.error("Unable to change settings");
        }

    }

    /**
     * setTime stores the choice in UTC and getDisplayTime converts it back, so the label shows the
     * local time just picked.
     */
    private static void onTimeSet(Schedule schedule, ScheduleViewHolder holder, TimePicker timePicker, int hours, int minutes){

        schedule.setTime(hours, minutes);
        holder.timeText.setText(schedule.getDisplayTime());
    }

    private void showTimePicker(Schedule schedule, ScheduleViewHolder holder, View view){

        // Opens at the schedule's local hour and minute; the last argument false asks for the
        // 12-hour view, matching the hh:mm aa label.
        Dialog tpd = new StepTimePickerDialog(context,
                (timePicker, hours, minutes) -> onTimeSet(schedule, holder, timePicker, hours, minutes),
                schedule.getHour(),
                schedule.getMinute(),
                false);

        tpd.setTitle("Select Time");
        tpd.show();
    }

    private void toggleInfo(ScheduleViewHolder holder, View view){
        // Uses the info block's visibility as the expanded flag.
        if(holder.infoLayout.getVisibility() == View.VISIBLE)
            collapseInfo(holder);
        else{
            expandInfo(holder);
        }
    }

    /**
     * Hands the schedule to the listener as a save, then closes the info block whatever the
     * listener does.
     */
    private void onSave(ScheduleViewHolder holder, Schedule schedule, View view){

        if(listener != null)
            listener.onSettingChanged(holder, schedule, saveAction);

        collapseInfo(holder);
    }

    private void deleteSchedule(ScheduleViewHolder holder, Schedule schedule, View view){

        // Disabled so repeated taps do not send more deletes; bind turns it back on.
        holder.deleteLayout.setEnabled(false);
        if(listener != null)
            listener.onDelete(holder, schedule);
    }

    /**
     * Serves as the DayRepeatAdapter listener so the summary line follows day taps.
     */
    private void refreshRepeatText(Schedule schedule){
        updateRepeatText(schedule);
    }

    /**
     * Same look the bind gives pow 0: red on the off tab and status text, the off tab white and
     * larger at 18, the others grey.
     */
    private void applyOffStyle(ScheduleViewHolder holder) {
        if (holder != null) {
            holder.offText.setBackground(ContextCompat.getDrawable(context, R.drawable.tab_background_selected_red));
            holder.statusText.setBackground(ContextCompat.getDrawable(context, R.drawable.tab_background_selected_red));
            holder.statusText.setText(R.string.fragment_schedule_adapter_turns_off);
            holder.onText.setBackground(null);
            holder.customText.setBackground(null);
            holder.offText.setTextColor(context.getResources().getColor(R.color.white));
            holder.onText.setTextColor(context.getResources().getColor(R.color.grey));
            holder.customText.setTextColor(context.getResources().getColor(R.color.grey));
            holder.offText.setTextSize(18);
            holder.onText.setTextSize(15);
        }
    }

    /**
     * Green counterpart of applyOffStyle, used for pow 1.
     */
    private void applyOnStyle(ScheduleViewHolder holder) {
        if (holder != null) {
            holder.onText.setBackground(ContextCompat.getDrawable(context, R.drawable.tab_background_selected_green));
            holder.statusText.setBackground(ContextCompat.getDrawable(context, R.drawable.tab_background_selected_green));
            holder.statusText.setText(R.string.fragment_schedule_adapter_turns_on);
            holder.offText.setBackground(null);
            holder.customText.setBackground(null);
            holder.onText.setTextColor(context.getResources().getColor(R.color.white));
            holder.offText.setTextColor(context.getResources().getColor(R.color.grey));
            holder.customText.setTextColor(context.getResources().getColor(R.color.grey));
            holder.offText.setTextSize(15);
            holder.onText.setTextSize(18);
        }
    }

    /**
     * Hides the info block at once while fading the repeat and status text back in over 1.5 s;
     * rotation 360 after the 180 from expandInfo returns the icon to its first look.
     */
    public void collapseInfo(ScheduleViewHolder holder) {

        Logger.debug("holder = %s", holder);

        if (holder != null) {
            holder.repeatText.animate().alpha(1f).setDuration(1500);
            holder.statusText.animate().alpha(1f).setDuration(1500);
            holder.toggleIcon.animate().rotation(360).setDuration(300);
        holder.infoLayout.setVisibility(View.GONE);
    }
    }

    /**
     * Returns the list given to the constructor, the same one the adapter shows.
     */
    public List<Schedule> getSchedules() {
        return schedules;
    }

    @Override
    public void onBindViewHolder(@NonNull ScheduleViewHolder holder, int position) {

        final Schedule schedule = schedules.get(position);

        // Recorded before setupDaysList and updateRepeatText, which find the holder through this
        // map and do nothing without it.
        holders.put(schedule, holder);

        Logger.debug("schedule is %s", schedule.toString());

        holder.timeText.setText(schedule.getDisplayTime());

        // The switch is set from the schedule on every bind, so a recycled holder does not keep a
        // checked state from an earlier row.
        holder.enableSwitch.setChecked(schedule.isEnabled());

        JSONObject settings = schedule.getSettings();

        // A missing or non-integer pow leaves power at 0, so the row shows the off style.
        int power = 0;
        try {
            power = settings.getInt("pow");
        } catch (JSONException e) {
            Logger.warning("Unable to read pow status from schedule settings = %s", schedule.getSid());
        }

        // 0 means off; any other value gets the on style.
        if(power == 0){

            // Same result as applyOffStyle; keep the two in step if the look changes.
            holder.offText.setBackground(ContextCompat.getDrawable(context, R. drawable.tab_background_selected_red));
            holder.statusText.setText(R.string.fragment_schedule_adapter_turns_off);
            holder.statusText.setBackground(ContextCompat.getDrawable(context, R. drawable.tab_background_selected_red));
            holder.offText.setBackground(ContextCompat.getDrawable(context, R. drawable.tab_background_selected_red));
            holder.onText.setBackground(null);
            holder.customText.setBackground(null);
            holder.offText.setTextColor(context.getResources().getColor(R.color.white));
            holder.onText.setTextColor(context.getResources().getColor(R.color.grey));
            holder.customText.setTextColor(context.getResources().getColor(R.color.grey));
            holder.offText.setTextSize(18);
            holder.onText.setTextSize(15);
        }
        else{

            // Same result as applyOnStyle.
            holder.onText.setBackground(ContextCompat.getDrawable(context, R. drawable.tab_background_selected_green));
            holder.statusText.setText(R.string.fragment_schedule_adapter_turns_on);
            holder.statusText.setBackground(ContextCompat.getDrawable(context, R. drawable.tab_background_selected_green));
            holder.onText.setBackground(ContextCompat.getDrawable(context, R. drawable.tab_background_selected_green));
            holder.offText.setBackground(null);
            holder.customText.setBackground(null);
            holder.onText.setTextColor(context.getResources().getColor(R.color.white));
            holder.offText.setTextColor(context.getResources().getColor(R.color.grey));
            holder.customText.setTextColor(context.getResources().getColor(R.color.grey));
            holder.offText.setTextSize(15);
            holder.onText.setTextSize(18);
        }

        // Listeners are set anew on each bind so the captured schedule is the one now shown in
        // this holder.
        holder.enableSwitch.setOnClickListener(view -> onEnabledChanged(schedule, holder, view));
        holder.offText.setOnClickListener(view -> onPowerOff(schedule, holder, view));
        holder.onText.setOnClickListener(view -> onPowerOn(schedule, holder, view));
        holder.timeText.setOnClickListener(view -> showTimePicker(schedule, holder, view));
        holder.toggleLayout.setOnClickListener(view -> toggleInfo(holder, view));

        // For type 1, settings keys containing "sw" are parsed into features. A non-object value
        // is logged and skipped.
        if(thing.getType() == 1){

            holder.featureNameText.setText(R.string.schedule_fragment_manage_state);

            Iterator<String> iterator = settings.keys();

            String key;

            List<FeatureConfig> featureList = new ArrayList<>();

            while(iterator.hasNext()){

                key = iterator.next();

                if(key.contains("sw"))
                    try {
                        featureList.add(new FeatureConfig(key, settings.getJSONObject(key)));
                    } catch (JSONException e) {
                        Logger.debug(e.toString());
                    }
            }
        }


        // Each bind builds a fresh day adapter for this schedule, then the summary line.
        setupDaysList(schedule);
        updateRepeatText(schedule);

        // Collapsing on every bind stops a recycled holder from staying open for another schedule.
        collapseInfo(holder);

        holder.saveLayout.setOnClickListener(view -> onSave(holder, schedule, view));
        holder.deleteLayout.setOnClickListener(view -> deleteSchedule(holder, schedule, view));
        // Re-enabled because deleteSchedule may have disabled this holder for an earlier row.
        holder.deleteLayout.setEnabled(true);

        // A schedule whose sid is 0 is opened right after the collapse, with its days list already
        // set up.
        if(schedule.getSid() == 0)
            expandInfo(holder);
    }

    @NonNull
    @Override
    public ScheduleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.thing_schedule_layout, parent, false);
        return new ScheduleViewHolder(view);
    }

    /**
     * Public so callers can refresh one row's summary; a schedule with no bound holder is ignored.
     */
    public void updateRepeatText(Schedule schedule){

        ScheduleViewHolder holder = holders.get(schedule);
        if (holder != null) {
            // Empty days use the string resource, others getRepeatSummary, which also sorts the
            // days list.
            if (schedule.getDays() == null || schedule.getDays().size() == 0)
                holder.repeatText.setText(R.string.schedule_fragment_repeat_once);
            else
            holder.repeatText.setText(schedule.getRepeatSummary());
        }
    }

    /**
     * Does nothing for a schedule that has no holder in the map yet.
     */
    public void setupDaysList(Schedule schedule){

        ScheduleViewHolder holder = holders.get(schedule);
        if(holder != null){

            // Seven columns place all seven day cards on one row.
            GridLayoutManager glm = new GridLayoutManager(context.getApplicationContext(), 7);
            holder.repeatDaysList.setLayoutManager(glm);

            holder.repeatDaysList.setAdapter(new DayRepeatAdapter(schedule, () -> refreshRepeatText(schedule)));
        }
    }

    @Override
    public int getItemCount() {
        return schedules.size();
    }

    /**
     * action is "save" or "state" when sent from this adapter.
     */
    public interface ScheduleActionListener {
        void onDelete(ScheduleViewHolder holder, Schedule schedule);
        void onSettingChanged(ScheduleViewHolder holder, Schedule schedule, String action);
    }

    /**
     * Looks up every view once, when the row is inflated.
     */
    static class ScheduleViewHolder extends RecyclerView.ViewHolder {

        TextView timeText;
        Switch enableSwitch;
        ImageView toggleIcon;
        TextView repeatText;
        TextView statusText;
        RelativeLayout toggleLayout;
        LinearLayout infoLayout;
        RecyclerView repeatDaysList;
        LinearLayout deleteLayout;
        LinearLayout saveLayout;
        TextView featureNameText;
        LinearLayout addNewSwitchLayout;
        TextView offText;
        TextView onText;
        TextView customText;

        ScheduleViewHolder(View holder) {
            super(holder);

            timeText = holder.findViewById(R.id.thing_schedule_layout_time_textView);
            enableSwitch = holder.findViewById(R.id.thing_schedule_layout_enableSwitch);
            repeatText = holder.findViewById(R.id.thing_schedule_layout_repeat_textView);
            statusText = holder.findViewById(R.id.thing_schedule_layout_on_off_status_tv);
            toggleLayout = holder.findViewById(R.id.thing_schedule_layout_toggle_linear);
            toggleIcon = holder.findViewById(R.id.thing_schedule_layout_toggleInfo_imageView);
            infoLayout = holder.findViewById(R.id.thing_schedule_layout_info_linearLayout);
            repeatDaysList = holder.findViewById(R.id.thing_schedule_layout_repeatDaysList);
            deleteLayout = holder.findViewById(R.id.thing_schedule_layout_delete_linearLayout);
            saveLayout = holder.findViewById(R.id.thing_schedule_layout_save_linearLayout);
            featureNameText = holder.findViewById(R.id.thing_schedule_layout_feature_name_textView);
            addNewSwitchLayout = holder.findViewById(R.id.thing_schedule_layout_add_new_switch_linear);
            offText = holder.findViewById(R.id.thing_schedule_layout_schedule_layout_text_off);
            onText = holder.findViewById(R.id.thing_schedule_layout_text_on_textView);
            customText = holder.findViewById(R.id.thing_schedule_layout_text_custom);
        }
    }
}

/*
 * Shows the seven weekday labels as tappable cards that toggle days in a Schedule's repeat list.
 * Position doubles as the day index, 0 for the first label through 6, and that index is what gets
 * added to or removed from the schedule. Holders are kept per position so a tap can repaint every
 * card from the schedule's current days, and the optional listener is told after each change.
 */
package app.schedule;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.Logger;

public class DayRepeatAdapter extends RecyclerView.Adapter<DayRepeatAdapter.DayViewHolder> {

    private final List<String> dayLabels = Schedule.getWeekdayLabels();
    /**
     * Keyed by position; a rebind of a position replaces its entry, so styling targets the holder
     * last bound there.
     */
    private final Map<Integer, DayViewHolder> holders = new HashMap<>();

    private final Schedule schedule;
    private final OnDaysChangedListener listener;

    public DayRepeatAdapter(Schedule schedule, OnDaysChangedListener listener) {
        this.schedule = schedule;
        this.listener = listener;
    }

    private void updateDayStyle(int index){

        DayViewHolder holder = holders.get(index);
        if (holder != null) {
            if (schedule.getDays().contains(index)) {
                holder.dayCard.setBackgroundResource(R.drawable.scheduler_days_selected);
                holder.dayText.setTextColor(Color.WHITE);
            } else {
                holder.dayCard.setBackgroundResource(R.drawable.scheduler_days_deselected);
                holder.dayText.setTextColor(Color.BLACK);
            }
        }
    }

    private void onDayClicked(int index, View view){

        Logger.debug("Clicked on = %s", index);
        // Toggles membership; addDay and removeDay both check first, so the list holds each index
        // at most once.
        if(schedule.getDays().contains(index))
            schedule.removeDay(index);
        else
            schedule.addDay(index);

        if(listener != null)
            listener.onDaysChanged();

        // Repaints all cards, not just the tapped one, after the listener has run.
        refreshDayStyles();
    }

    @NonNull
    @Override
    public DayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.schedule_days_row, parent, false);
        return new DayViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return dayLabels.size();
    }

    public void refreshDayStyles(){

        for(int index = 0; index < dayLabels.size(); index++)
            updateDayStyle(index);
    }

    @Override
    public void onBindViewHolder(@NonNull DayViewHolder holder, int position) {

        holder.dayText.setText(dayLabels.get(position));
        // The lambda captures position at bind time, and that is the day index passed on click.
        holder.dayCard.setOnClickListener(view -> onDayClicked(position, view));

        holders.put(position, holder);
        updateDayStyle(position);
    }

    class DayViewHolder extends RecyclerView.ViewHolder {

        CardView dayCard;
        TextView dayText;

        DayViewHolder(View holder) {

            super(holder);
            dayCard =  holder.findViewById(R.id.scheduleDayCv);
            dayText = holder.findViewById(R.id.schedule_days_row_textView);
        }
    }

    public interface OnDaysChangedListener {

        void onDaysChanged();
    }
}

/*
 * Builds a countdown-timer control from a layout and picks one of two displays from the timer
 * config: a two-column grid of label chips run by ThingLabelAdapter when the config data has a
 * "labels" entry, or a text line plus icon when it does not. A null config hides the whole timer
 * block. Each later call (setTimer, enableTimer, resetTimerState, clearTimerAdapter, setListeners)
 * repeats the same "labels" check, so it reaches the adapter or the icon and text that match the
 * display chosen here. Taps on the icon go to the TimerEditListener set through setListeners.
 */
package app.widget;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;

import app.model.TimerFeatureConfig;
import app.switchboard.ThingLabelAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class CountdownTimerWidget extends RelativeLayout {

    private final TimerFeatureConfig timerConfig;
    private final ImageView timerIcon;
    private final TextView timeLabel;

    /**
     * Created only in "labels" mode and null otherwise, so every use sits behind the same "labels"
     * check.
     */
    private ThingLabelAdapter timerAdapter;
    private static final String TAG = CountdownTimerWidget.class.getSimpleName();

    private TimerEditListener timerListener;

    public CountdownTimerWidget(Context context, TimerFeatureConfig timerConfig, JSONObject timerState) {
        super(context);
        View.inflate(context, R.layout.countdown_timer_widget, this);
        this.timerConfig = timerConfig;

        RelativeLayout timerLayout = findViewById(R.id.time_widget_ll);
        LinearLayout thingLabelAdapterLayout = findViewById(R.id.fan_widget_thingSchedule_layout);
        LinearLayout timerTextViewLayout = findViewById(R.id.fan_widget_timer_layout);

        RecyclerView timerRecycler = findViewById(R.id.fan_widget_Timer_recyclerView);
        timeLabel = findViewById(R.id.fan_widget_set_timer_tv);
        timerIcon = findViewById(R.id.viewholder_switches_schedule_timer_icon_imageView);

        // A null config hides the timer layout, but the icon click listener below is still
        // attached.
        if (timerConfig != null) {
            timerLayout.setVisibility(VISIBLE);
            try {
                if (timerConfig.getData().has("labels")) {
                    thingLabelAdapterLayout.setVisibility(VISIBLE);
                    timerAdapter = new ThingLabelAdapter(context, timerConfig, timerState);
                    // Two columns, laid out vertically.
                    timerRecycler.setLayoutManager(new GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false));
                    timerRecycler.setAdapter(timerAdapter);

                } else {
                    timerTextViewLayout.setVisibility(VISIBLE);
                }
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }

        } else {
            timerLayout.setVisibility(GONE);
        }
        // Attached whatever the config is; the handler does nothing until setListeners supplies a
        // listener.
        timerIcon.setOnClickListener(this::onTimerIconClicked);
    }

    private void onTimerIconClicked(View v) {
        if (timerListener != null) {
            timerListener.onEditClicked();
        }
    }

    /**
     * In labels mode this clears inactive entries and disables every chip; in icon mode it only
     * tints the icon with the disabled colour and leaves it clickable.
     */
    public void resetTimerState() {
        if (timerConfig != null) {
            try {
                if (timerConfig.getData().has("labels")) {
                    timerAdapter.resetInactive();
                    timerAdapter.disableAll();

                } else {
                    timerIcon.setColorFilter(getResources().getColor(R.color.disabled_timer_color));
                }
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }
        }
    }

    /**
     * Re-enables the chips in labels mode or the icon in icon mode; no colour is restored here,
     * setTimer does that.
     */
    public void enableTimer() {
        if (timerConfig != null) {
            try {
                if (timerConfig.getData().has("labels")) {
                    timerAdapter.enableAll();
                } else {
                    timerIcon.setEnabled(true);
                }
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }
        }
    }

    /**
     * Only the adapter's inactive state is reset, with nothing disabled; it does nothing in icon
     * mode or with no config.
     */
    public void clearTimerAdapter() {
        try {
            if (timerConfig != null && timerConfig.getData().has("labels")) {
                timerAdapter.resetInactive();
            }
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * The edit listener is always stored; the label click listener reaches the adapter only in
     * labels mode and is dropped otherwise.
     */
    public void setListeners(TimerEditListener editListener, ThingLabelAdapter.OnLabelClickListener labelClickLister) {
        this.timerListener = editListener;

        if (timerConfig != null) {
            try {
                if (timerConfig.getData().has("labels")) {
                    timerAdapter.setListener(labelClickLister);
                }
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }
        }
    }

    public void setTimer(int timer) {
        // Labels
        if (timerConfig != null) {
            try {
                if (timerConfig.getData().has("labels")) {
                    // In labels mode the adapter marks the entry that matches the value.
                    timerAdapter.highlightSelected(timer);
                } else {
                    // Zero means no timer: the icon is greyed and the "no timer" text is shown.
                    if (timer == 0) {
                        timerIcon.setColorFilter(getResources().getColor(R.color.disabled_timer_color));
                        timeLabel.setText(getResources().getText(R.string.fan_widget_no_timer_set_tv));
                    } else {

                        // The value is split as seconds, e.g. 5400 gives hours 1 and mins 30, so
                        // both the hour and minute strings are joined; 7200 gives hours 2, mins 0
                        // and only the hour string.
                        int hours = timer / 3600;
                        int mins = timer / 60 % 60;
                        String timeString = "";
                        if (hours != 0) {
                            timeString = getResources().getString(R.string.fan_widget_hours, hours);
                        }
                        if (mins != 0) {
                            timeString = timeString + " " + getResources().getString(R.string.fan_widget_minutes, mins);
                        }
                        timeLabel.setText(timeString);
                        timerIcon.setColorFilter(getResources().getColor(R.color.colorAccent));
                    }
                }
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }
        }
    }

    public interface TimerEditListener {
        void onEditClicked();
    }
}

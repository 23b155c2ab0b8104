/*
 * Holds a routine's time as an hhmm string and a set of repeat days, and converts both to and from
 * a JSON object keyed hhmm and repeat_on_days. The no-argument constructor starts at "0000" with
 * no days. The JSON constructor reads back the same two keys that toJson writes.
 */
package bratelor.model;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoutineSchedule {
    private String time;
    /**
     * As a set, it ignores duplicates: adding a day twice keeps one copy, and removing an absent
     * day changes nothing.
     */
    private final Set<Integer> repeatDays;

    public RoutineSchedule() {
        time="0000";
        repeatDays = new HashSet<>();
    }

    public void addDay(int day) {
        repeatDays.add(day);
    }

    public String getTime() {
        return time;
    }

    /**
     * Returns the live set, so changes a caller makes to it change this schedule.
     */
    public Set<Integer> getDays() {
        return repeatDays;
    }

    public void removeDay(int day) {
        repeatDays.remove(day);
    }

    public void setTime(String time) {
        this.time = time;
    }

    public JSONObject toJson() throws JSONException {
        try {
            JSONObject schedule=new JSONObject();
            schedule.put("hhmm",time);
            // The array order follows HashSet iteration, not the order in which days were added.
            schedule.put("repeat_on_days",new JSONArray(repeatDays));
            return schedule;
        } catch (Throwable t) {
            // Rethrows whatever the puts raised, unchanged.
            throw sneakyThrow(t);
        }
    }

    /**
     * If schedule is null, time stays null here, unlike the "0000" default of the no-argument
     * constructor.
     */
    public RoutineSchedule(JSONObject schedule) {
        repeatDays = new HashSet<>();
        if (schedule!=null) {
            if (schedule.has("repeat_on_days")) {
                JSONArray days=schedule.optJSONArray("repeat_on_days");
                if (days.length()>0) {
                    for (int i=0;i<days.length();i++) {
                        try {
                            // An entry that can't be read as an int is logged and skipped, and the
                            // remaining days are still read.
                            repeatDays.add(days.getInt(i));
                        } catch (JSONException jsonException) {
                            Log.d("TAG",jsonException.toString());
                        }
                    }
                }
            }
            time=schedule.optString("hhmm");
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Holds one device schedule: an id, a four-digit HHmm time normally kept in UTC, an enabled flag,
 * a list of weekday indices and a settings object. It is built from JSON with the keys sid, hhmm,
 * enabled, repeat_on_days and settings, and toJson writes the same keys back, plus udid. setTime
 * converts a local hour and minute to UTC through SystemUtils, while getDisplayTime, getHour and
 * getMinute read the stored value back as local time for the UI. Equality and hash depend on sid
 * alone. JSON errors are rethrown unchecked through sneakyThrow.
 */
package app.schedule;

import android.util.Log;

import com.galvoza.IACEApp;

import app.iot.SystemUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Schedule {

    private static final String TAG = "b";

    private String udid;
    private long sid;
    private String time;
    private boolean enabled;
    private List<Integer> days;
    private JSONObject settings;

    public Schedule(String udid, JSONObject scheduleJson) {

        try {

            this.udid = udid;
            // sid and enabled are required, so a missing one throws a JSONException; hhmm,
            // repeat_on_days and settings may be absent.
            sid = scheduleJson.getLong("sid");
            time = scheduleJson.optString("hhmm");
            enabled = scheduleJson.getBoolean("enabled");

            setDays(scheduleJson.optJSONArray("repeat_on_days"));

            // Without settings the schedule defaults to power on, pow 1.
            if (scheduleJson.has("settings"))
                this.settings = scheduleJson.optJSONObject("settings");
            else {

                this.settings = new JSONObject();
                this.settings.put("pow", 1);
            }
        } catch (Throwable tr) { throw sneakyThrow(tr);}
    }

    /**
     * Labels start on Monday, matching index 0 as Mon in getRepeatSummary; a new list is built on
     * each call.
     */
    public static List<String> getWeekdayLabels(){
        List<String> days=  new ArrayList<>();

        days.add("M");
        days.add("T");
        days.add("W");
        days.add("T");
        days.add("F");
        days.add("S");
        days.add("S");
        return days;
    }

    public void addDay(int day){
        if(!days.contains(day))
            days.add(day);
    }

    public String getDisplayTime(){
        try{
            SimpleDateFormat dateFormat = new SimpleDateFormat("HHmm", IACEApp.getInstance().getResources().getConfiguration().locale);
            Date date = dateFormat.parse(time);

            String id = Calendar.getInstance().getTimeZone().getID();

            TimeZone tz = TimeZone.getTimeZone(id);

            // The stored time is UTC. Adding the current zone offset gives local time, for
            // example "0330" plus 5h30 shows as 09:00 AM.
            int offset = tz.getOffset(System.currentTimeMillis());
            Date finalDate = new Date(date.getTime() + offset);

            dateFormat = new SimpleDateFormat("hh:mm aa", IACEApp.getInstance().getResources().getConfiguration().locale);
            return dateFormat.format(finalDate).toUpperCase();
        }
        catch (ParseException parseEx){
            // If the stored text does not parse, it is shown with a colon inserted and no zone
            // shift, e.g. "0330" becomes "03:30".
            return time.substring(0,2) + ":" + time.substring(2);
        }
    }

    public int getHour(){
        int hrVal = SystemUtils.getLocalTimeField(Calendar.HOUR_OF_DAY, time);

        return hrVal;
    }

    public int getMinute(){

        int minVal = SystemUtils.getLocalTimeField(Calendar.MINUTE, time);

        return minVal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Schedule that = (Schedule) o;
        // Only sid is compared, so two schedules with the same sid are equal even if time or days
        // differ; hashCode follows the same rule.
        return sid == that.sid;
    }

    public String getRepeatSummary(){

        String sumText = "";

        // Only the count is checked for the everyday text, so any seven entries give it.
        if(days == null || this.days.size() == 0)
            sumText = "Repeat once";
        else if(days.size() == 7)
            sumText = "Repeat Everyday";
        else{

            StringBuilder daysSb = new StringBuilder();

            // Sorting changes the schedule's own list in place. Example: days [4, 0] sort to [0,
            // 4], build "Mon, Fri, ", and dropping the last two characters gives "Repeats Mon,
            // Fri". A value outside 0 to 6 adds only the separator.
            Collections.sort(days);

            for(int day : days){

                switch (day){

                    case 0:
                        daysSb.append("Mon");
                        break;
                    case 1:
                        daysSb.append("Tue");
                        break;
                    case 2:
                        daysSb.append("Wed");
                        break;
                    case 3:
                        daysSb.append("Thu");
                        break;
                    case 4:
                        daysSb.append("Fri");
                        break;
                    case 5:
                        daysSb.append("Sat");
                        break;
                    case 6:
                        daysSb.append("Sun");
                        break;
                }

                daysSb.append(", ");
            }

            sumText = "Repeats " + daysSb.substring(0, daysSb.length()-2);
        }

        return sumText;
    }

    public JSONObject getSettings() {
        return settings;
    }

    public long getSid() {
        return sid;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sid);
    }

    /**
     * Returns the live list, so callers such as DayRepeatAdapter see changes at once.
     */
    public List<Integer> getDays() {
        return days;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void removeDay(int day){
        if(days.contains(day))
            days.remove((Integer) day);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTime(int hour, int minute){

        String time = "";
        // Pads each part to two digits, so hour 9 and minute 5 give "0905".
        if(hour<10){
            time += "0";
            time += String.valueOf(hour);
        }
        else
            time += String.valueOf(hour);


        if(minute<10){
            time += "0";
            time += String.valueOf(minute);
        }
        else
            time += String.valueOf(minute);

        // Local time is kept if the conversion to UTC fails
        this.time = time;

        try {
            this.time = SystemUtils.localToUtc(time);
            Log.d(TAG, "time in UTC = " + this.time);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }

    public void setSettings(JSONObject settings) {
        this.settings = settings;
    }

    public void setSid(long sid) {
        this.sid = sid;
    }

    public void setDays(JSONArray repeatArray){

        try{
            // Always replaces the list with a new one; a null array leaves it empty, which reads
            // as repeat once.
            days = new ArrayList<>();
            if(repeatArray != null){
                for (int dayCount = 0; dayCount <repeatArray.length(); dayCount++){

                    days.add(repeatArray.getInt(dayCount));
                }
            }
        }
        catch (Throwable tr){ throw sneakyThrow(tr);}
    }

    public JSONObject toJson(){

        try {

            JSONObject scheduleJson = new JSONObject();

            scheduleJson.put("sid", sid);
            scheduleJson.put("udid", udid);
            scheduleJson.put("hhmm", time);
            scheduleJson.put("enabled", enabled);
            scheduleJson.put("settings", settings);

            JSONArray daysJa = new JSONArray();
            // Days are written in the list's current order, which is sorted once getRepeatSummary
            // has run.
            for(Integer day : days)
                daysJa.put((int)day);

            scheduleJson.put("repeat_on_days", daysJa);

            return scheduleJson;
        } catch (Throwable tr) { throw sneakyThrow(tr);}
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Shows one button per scene in a RecyclerView, ordered by numeric scene id, and reports taps and
 * long presses to a SceneListener. The constructor turns the scene map into name and value rows.
 * Each bind wires the listeners and caches its holder by scene value, so resetIndicators,
 * highlightScene, enableAll and disableAll can restyle every cached button at once. The device
 * state JSON in config decides on each bind which buttons are enabled and which scene is marked,
 * and updateConfig swaps that JSON and rebinds all rows.
 */
package app.ac.dashboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SceneToggleAdapter extends RecyclerView.Adapter<SceneToggleAdapter.SceneViewHolder> {

    public static class SceneViewHolder extends RecyclerView.ViewHolder {
        private final Button toggleButton;

        public SceneViewHolder(@NonNull View itemView) {
            super(itemView);
            toggleButton = itemView.findViewById(R.id.fragment_switchBoard_dashboard_thingToggle_button);
        }
    }

    public interface SceneListener {
        void onSceneSelected(String sceneValue);
        void onSceneLongSelected(String sceneValue);
    }
    private static final String logTag="b0";
    private final List<JSONObject> items;
    private final SceneListener listener;
    private final Context context;
    /**
     * This is the device state JSON, not the labels; it is read for "pow", "scene" and "clean".
     */
    private JSONObject config;
    private final LinkedHashMap<String, FunctionInfo> scenes;

    /**
     * Holds only holders that have been bound, so the bulk methods touch those alone.
     */
    private final Map<String, SceneViewHolder> buttonsByValue;

    private Drawable onDrawable, offDrawable;
    /**
     * The _labels object must hold a string for each scene key; an entry without one is logged and
     * left out, so getItemCount can be smaller than the map.
     */
    public SceneToggleAdapter(Context context, JSONObject _labels, LinkedHashMap<String, FunctionInfo> scenes, JSONObject deviceState, SceneListener _listener) {
        this.context = context;
        this.config=deviceState;
        this.listener =_listener;
        this.buttonsByValue = new HashMap<>();
        this.items= new ArrayList<>();
        this.scenes = scenes;

        // Create a sorted list of the scene entries
        List<Map.Entry<String, FunctionInfo>> list =
                sortScenes(scenes);
        for (Map.Entry<String, FunctionInfo> aa : list) {
            try {
                JSONObject temp = new JSONObject();
                temp.put("name", _labels.getString(aa.getKey()));
                temp.put("value", aa.getKey());
                items.add(temp);
                Log.d(logTag,"scene value is ="+temp.toString());
            } catch (Exception e) {
                Log.d(logTag, e.toString());
            }
        }
    }
    // Function to sort the map by its numeric keys
    static <K, V extends Comparable<? super V>>
    List<Map.Entry<String, FunctionInfo>>
    sortScenes(Map<String, FunctionInfo> hm)
    {
        // Create a list from elements of HashMap
        List<Map.Entry<String, FunctionInfo> > list =
                new ArrayList<Map.Entry<String, FunctionInfo> >(
                        hm.entrySet());

        // Keys are parsed as integers, so "2", "10" and "7" sort to 2, 7, 10 instead of the string
        // order 10, 2, 7. A non-numeric key makes parseInt throw NumberFormatException out of the
        // sort.
        Collections.sort(list,new Comparator<Map.Entry<String, FunctionInfo>>() {

            @Override
            public int compare(Map.Entry<String, FunctionInfo> o1,
                               Map.Entry<String, FunctionInfo> o2) {
                if (Integer.parseInt(o1.getKey())>Integer.parseInt(o2.getKey()))
                {return 1;}
                else {return -1;}
            }
        });

        return list;
    }

    private void onItemClicked(String itemDetails,View view){
                // The toast is shown on every tap, whether or not a listener is set.
                Toast.makeText(context,R.string.ac_dash_long_press_to_edt_txt,Toast.LENGTH_SHORT).show();
                if (listener != null) {
                    listener.onSceneSelected(itemDetails);
                }
    }
    private boolean onItemLongClicked(String itemDetails,View view){
        if (listener != null) {
            listener.onSceneLongSelected(itemDetails);
            // Returning true marks the long press as consumed; with no listener it returns false,
            // so the view's default handling applies.
            return true;
        }
        return false;
    }


    @Override
    public SceneViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.fragment_thing_dash_toggle_functions_rv, parent, false);
        return new SceneViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SceneViewHolder holder, int position) {
        // Extract data from JSONObject
        JSONObject item = items.get(position);
        String name = "";
        String value = "";
        try {
            name = item.getString("name");
            value = item.getString("value");
        } catch (JSONException e) {
            Log.e(logTag, e.toString());
        }

       // Looks up a string resource named app_thing_config_ plus the scene name. getIdentifier
       // returns 0 when none exists, and the raw name is then shown. Example: the name "sleep"
       // uses app_thing_config_sleep if it is defined.
       int nameResId=context.getResources()
                .getIdentifier("app_thing_config_"+name, "string", context.getApplicationContext().getPackageName());
        // Set button text
        holder.toggleButton.setText(name);
        if(nameResId!=0){
        holder.toggleButton.setText(nameResId);}
        else {
            holder.toggleButton.setText(name);
        }

        // Register click listeners
        String itemId = value;
        holder.toggleButton.setOnClickListener(i -> onItemClicked(itemId,i));
        holder.toggleButton.setOnLongClickListener(i -> onItemLongClicked(itemId,i));
        onDrawable = this.context.getApplicationContext().getResources().getDrawable(R.drawable.ic_state_button_indicator_on);
        offDrawable = this.context.getApplicationContext().getResources().getDrawable(R.drawable.ic_state_button_indicator_off);
        // Cache reference for future updates
        buttonsByValue.values().remove(holder);
        buttonsByValue.put(itemId, holder);
        try {
            // Each row bind restyles every cached button, not just this one. Power 0 leaves all of
            // them off and disabled. Otherwise the scene from state.scene.value is marked, and a
            // "clean" value of 1 disables them again after marking.
            if(config.optInt("pow", 0)==0){
                resetIndicators();
                disableAll();
            }else{
                // A missing scene object throws here and is only logged, leaving the styling from
                // the previous bind.
                String sceneId= config.getJSONObject("scene").getString("value");
                resetIndicators();
                enableAll();
                highlightScene(sceneId);

                if(config.optInt("clean", 0)==1){
                    disableAll();
                }
            }
        } catch (JSONException e) {
            Log.d(logTag,e.toString());
        }

    }

    public void resetIndicators() {
        for (SceneViewHolder holder : buttonsByValue.values()) {
            holder.toggleButton.setCompoundDrawablesWithIntrinsicBounds(offDrawable, null, null, null);
        }
    }

    public void highlightScene(String sceneValue) {
        SceneViewHolder holder = buttonsByValue.get(sceneValue);
        if (holder != null) {
            holder.toggleButton.setCompoundDrawablesWithIntrinsicBounds(onDrawable, null, null, null);
        }
    }
    public void updateConfig(JSONObject newConfig){
        config=newConfig;
        // Rebinds every row, so each bind reapplies the state rules.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void disableAll() {
        for (SceneViewHolder holder : buttonsByValue.values()) {
            holder.toggleButton.setEnabled(false);
        }
    }
    public void enableAll() {
        for (SceneViewHolder holder : buttonsByValue.values()) {
            holder.toggleButton.setEnabled(true);
        }
    }
}

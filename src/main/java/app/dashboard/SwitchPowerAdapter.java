/*
 * Builds an on/off list for the plain switches of one thing and keeps their power states in a JSON
 * object that callers read back through getPowerStates. The constructor skips curtain, fan and
 * dimmer entries. For each remaining switch it takes the state from savedStates, or otherwise uses
 * 1 when the thing has master power and 0 when it does not. Bridge things store states as flat
 * "<name>.pow" integers, and other things store a nested {"pow": n} object under the switch name.
 * Binding a row maps its holder to the switch name and wires a tap to togglePower, which flips the
 * stored value and repaints the row. Binding then repaints the row from powerStates through
 * updatePowerUi and applies the thing's user-config labels through setLabels.
 */
package app.dashboard;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.Device;
import com.galvoza.bratelor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitchPowerAdapter extends RecyclerView.Adapter<SwitchPowerAdapter.SwitchViewHolder> {
    private static final String logTag = "w4";

    /**
     * Used only to fetch the strings and drawables for the on and off states.
     */
    private Context context;
    private List<JSONObject> items;     //Name and label of each listed switch
    private JSONObject powerStates;     //Power states keyed by switch name
    private JSONObject savedStates;     //Previously saved power states
    /**
     * Holds only rows that are bound now, with each holder under exactly one switch name, so
     * repaints never reach a row that shows another switch.
     */
    private Map<String, SwitchViewHolder> holders; //View holders keyed by switch name
    /**
     * Decides which key layout is used and the default power when nothing is saved, and supplies
     * the label overrides read in onBindViewHolder.
     */
    private Device thing;


    //Constructor
    public SwitchPowerAdapter(Context context, JSONArray jsonArray,
                              JSONObject savedStates, Device thing) {

        this.context = context;
        this.savedStates = savedStates;
        items = new ArrayList<>();
        holders = new HashMap<>();
        powerStates = new JSONObject();
        this.thing = thing;

        //Add the plain switches to the list and take their power states from the saved states,
        //or from the master power setting when none is saved.
        //Bridges use flat "<name>.pow" keys, other things a nested {"pow": n} object per switch.
        try {
            // A top-level "pow": 1 is placed before any switch, so the object returned by
            // getPowerStates always carries it.
            powerStates.put("pow", 1);
            if (thing.isBridge()) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    // For bridges, getString throws when "type", "name" or "label" is missing; the
                    // catch below then ends the whole loop, so switches already added stay and
                    // later ones are dropped.
                    String type = jsonArray.getJSONObject(i).getString("type");
                    String name = jsonArray.getJSONObject(i).getString("name");
                    String label = jsonArray.getJSONObject(i).getString("label");

                    // The match ignores case, so an entry of type "Fan" or "DIMMER" is left out of
                    // both items and powerStates.
                    if (type.equalsIgnoreCase("curtain") || type.equalsIgnoreCase("fan") || type.equalsIgnoreCase("dimmer")) {
                        continue;
                    }

                    jsonObject.put("name", name);
                    jsonObject.put("label", label);

                    // For example, a saved "light1.pow" of 0 stays 0. With nothing saved, a
                    // master-power thing gets 1; optInt also gives 0 when the saved value is not a
                    // number.
                    if (savedStates.has(name + ".pow")) {
                        powerStates.put(name + ".pow", savedStates.optInt(name + ".pow", 0));
                    } else {
                        if (thing.hasMasterPower()) {
                            powerStates.put(name + ".pow", 1);
                        } else {
                            powerStates.put(name + ".pow", 0);
                        }
                    }

                    items.add(jsonObject);
                }
            } else {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    // Unlike the bridge branch, a missing "type" becomes an empty string here, so
                    // the switch is kept instead of ending the loop.
                    String type = jsonArray.getJSONObject(i).optString("type", "");
                    String name = jsonArray.getJSONObject(i).getString("name");
                    String label = jsonArray.getJSONObject(i).getString("label");


                    if (type.equalsIgnoreCase("curtain") || type.equalsIgnoreCase("fan") || type.equalsIgnoreCase("dimmer")) {
                        continue;
                    }

                    jsonObject.put("label", label);
                    jsonObject.put("name", name);

                    if (savedStates.has(name)) {
                        // A new object is built, so only the saved "pow" is copied, and any other
                        // fields of the saved switch object are left out.
                        powerStates.put(name, new JSONObject().put("pow", savedStates.optJSONObject(name).optInt("pow", 0)));
                    } else {
                        if (thing.hasMasterPower()) {
                            powerStates.put(name, new JSONObject().put("pow", 1));
                        } else {
                            powerStates.put(name, new JSONObject().put("pow", 0));
                        }
                    }

                    items.add(jsonObject);
                }
            }
        } catch (JSONException e) {
            Log.d(logTag, e.toString());
        }
    }


    // ---------------------- Update Functions ----------------------
    //Updates the on/off text and background of a switch
    private void updatePowerUi(String key) {

        final SwitchViewHolder holder = holders.get(key);
        if (holder == null)
            return;

        try {
            if (thing.bridge) {
                // A missing or non-1 value paints the row as off, so only an exact 1 shows the
                // green on state.
                if (powerStates.optInt(key + ".pow", 0) == 1) {
                    holder.statusText.setText(context.getResources().getString(R.string.dialog_switch_board_on_tv));
                    holder.container.setBackground(context.getResources().getDrawable(R.drawable.tab_background_selected_green));
                } else {
                    holder.statusText.setText(context.getResources().getString(R.string.user_room_adpter_off_tv));
                    holder.container.setBackground(context.getResources().getDrawable(R.drawable.rounded_corners));
                }
                return;
            }

            JSONObject object = powerStates.getJSONObject(key);
            int pow = object.optInt("pow", 0);

            if (pow == 1) {
                holder.statusText.setText(context.getResources().getString(R.string.dialog_switch_board_on_tv));
                holder.container.setBackground(context.getResources().getDrawable(R.drawable.tab_background_selected_green));
            } else {
                holder.statusText.setText(context.getResources().getString(R.string.user_room_adpter_off_tv));
                holder.container.setBackground(context.getResources().getDrawable(R.drawable.rounded_corners));
            }
        } catch (JSONException e) {
            Log.d(logTag, e.toString());
        }
    }

    //---------------------- onClick Handling -------------------------
    private void togglePower(String key, final SwitchViewHolder holder, View v) {
        try {

            if (thing.isBridge()) {
                //Getting the value from powerStates; if the value is 1 then replace it with 0, vice versa.
                if (powerStates.optInt(key + ".pow", 0) == 1) {
                    powerStates.put(key + ".pow", 0);
                    holder.statusText.setText(context.getResources().getString(R.string.user_room_adpter_off_tv));
                    holder.container.setBackground(context.getResources().getDrawable(R.drawable.rounded_corners));

                } else {
                    powerStates.put(key + ".pow", 1);
                    holder.statusText.setText(context.getResources().getString(R.string.dialog_switch_board_on_tv));
                    holder.container.setBackground(context.getResources().getDrawable(R.drawable.tab_background_selected_green));
                }
                return;
            }

            //Getting the value from powerStates; if the value is 1 then replace it with 0, vice versa.
            JSONObject object = powerStates.getJSONObject(key);
            int pow = object.optInt("pow", 0);

            if (pow == 1) {
                // Puts in a fresh object that holds only "pow", replacing the earlier one instead
                // of editing it in place.
                powerStates.put(key, new JSONObject().put("pow", 0));
                holder.statusText.setText(context.getResources().getString(R.string.user_room_adpter_off_tv));
                holder.container.setBackground(context.getResources().getDrawable(R.drawable.rounded_corners));
            } else {
                powerStates.put(key, new JSONObject().put("pow", 1));
                holder.statusText.setText(context.getResources().getString(R.string.dialog_switch_board_on_tv));
                holder.container.setBackground(context.getResources().getDrawable(R.drawable.tab_background_selected_green));
            }
        } catch (JSONException e) {
            Log.d(logTag, e.toString());
        }
    }


    //---------------------- RecyclerView Boilerplate ----------------------
    @Override
    public SwitchPowerAdapter.SwitchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_routine_switch_adapter, parent, false);
        SwitchPowerAdapter.SwitchViewHolder viewHolder = new SwitchPowerAdapter.SwitchViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final SwitchViewHolder holder, int position) {
        JSONObject object = items.get(position);
        // If "name" can't be read, the key stays a single space, so the holder is mapped under
        // that key and tapping the row toggles a state no switch uses.
        String key = " ";
        String label = "";
        try {
            //Reads the switch name and label
            key = object.getString("name");
            label = object.getString("label");

            // Rebinding copies the saved object into powerStates only when no state is held for
            // that switch, so a toggle made before the row was rebound is kept. For bridges the
            // saved keys are "name.pow", so this branch does not apply.
            if (savedStates.has(key) && !powerStates.has(key))
                powerStates.put(key, savedStates.getJSONObject(key));
        } catch (JSONException e) {
            Log.d(logTag, e.toString());
        }
        holder.nameText.setText(label);

        // A holder moved to another position is first unmapped from its old key, so updatePowerUi
        // and setLabels only repaint the switch the row now shows.
        holders.values().remove(holder);
        holders.put(key, holder);
        final String finalKey = key;
        // The listener captures the key as it was at this bind; the copy into finalKey is needed
        // because a lambda may only use an effectively final local.
        holder.container.setOnClickListener((v) -> togglePower(finalKey, holder, v)); //Background onClickListener for the entire ViewHolder
        updatePowerUi(key);

        // Runs after the label text is set, so a user-config label for this switch name replaces
        // the one from the item list; it also relabels every other bound row.
        setLabels(thing.getUserConfigJson());
    }

    /**
     * Each key in the config that names a bound switch sets that row's text, and keys with no
     * bound row are skipped; a null config changes nothing.
     */
    public void setLabels(JSONObject dlabels) {
        if (dlabels == null)
            return;

        JSONObject labels = dlabels;
        Iterator<String> iterator = labels.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                SwitchViewHolder holder = holders.get(key);
                if (holder != null) {
                    String v = labels.getString(key);
                    holder.nameText.setText(v);
                }
            } catch (JSONException e) {
                // A failing key is logged and the loop goes on with the remaining keys.
                Log.e(logTag, e.toString());
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    //---------------------- Getters ----------------------


    public JSONObject getPowerStates() {
        // Returns the live object, not a copy, so it reflects every toggle made so far and later
        // toggles change what the caller holds.
        return powerStates;
    }

    /**
     * Non-static, so each holder keeps a reference to its adapter; it caches the name, the status
     * text and the clickable container found once for each row.
     */
    class SwitchViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView statusText;
        View container;

        SwitchViewHolder(View v) {
            super(v);
            statusText = v.findViewById(R.id.dialog_device_config_switch_power_OnOff_textView);
            nameText = v.findViewById(R.id.dialog_device_config_switch_power_name_textView);
            container = v.findViewById(R.id.dialog_device_config_switch_power_view);
        }
    }
}

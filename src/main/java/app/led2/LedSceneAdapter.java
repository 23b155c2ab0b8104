/*
 * Turns a map of scenes keyed by numeric strings into rows sorted by numeric key, each labeled
 * with the name the schema gives that key. The initially selected key is read from the config.
 * Binding highlights the row whose key equals the selected value and loads a drawable named after
 * the key, with a default icon as fallback. Tapping a row moves the highlight, records its key,
 * and hands that scene to the listener. The selected holder is shared between binding and tapping
 * so that the previous highlight can be cleared.
 */
package app.led2;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.model.LedScene;

import org.json.JSONException;
import org.json.JSONObject;

public class LedSceneAdapter extends
        RecyclerView.Adapter<LedSceneAdapter.SceneViewHolder> {
    private static final String logTag = "n";
    private final LinkedHashMap<String, LedScene> scenes;
    private final Context context;
    /**
     * One object per shown row, holding "name" and "value" (the scene key), in sorted order; it
     * sets the item count.
     */
    private final List<JSONObject> sceneItems;
    /**
     * Used only to number taps in the log output.
     */
    AtomicInteger tapCount = new AtomicInteger();
    private SceneViewHolder selectedHolder = null;
    private OnSceneSelectedListener listener;
    private JSONObject config;
    private String selectedValue;

    public LedSceneAdapter(final Context context, JSONObject schema,
                           LinkedHashMap<String, LedScene> scenes, JSONObject config, OnSceneSelectedListener listener) {
        this.context = context;
        this.scenes = scenes;
        this.listener = listener;

        this.config = config;

        sceneItems = new ArrayList<>();

        if (schema == null) {
            schema = new JSONObject();
        }

        // A key that the schema lacks makes getString throw, and the exception is caught, so that
        // scene gets no row. The list can therefore be shorter than the map.
        for (Map.Entry<String, LedScene> entry : sortByKey(scenes)) {
            try {
                JSONObject scene = new JSONObject();
                scene.put("name", schema.getString(entry.getKey()));
                scene.put("value", entry.getKey());
                sceneItems.add(scene);
                Log.d(logTag,"scene value is =" + scene.toString());
            } catch (Exception e) {
                Log.d(logTag,e.toString());
            }
        }
        try {
            // Reads config.value.scene.value. A missing key or a null config is caught and leaves
            // selectedValue null, so no row is highlighted.
            String selected = config.getJSONObject("value")
                    .getJSONObject("scene").getString("value");

            if (!selected.equalsIgnoreCase("0")) { // scene 0 = no scene selected
                setSelectedValue(selected);
            }
        } catch (JSONException | NullPointerException e) {
            Log.w(logTag, e.toString());
        }
    }


    @Override
    public SceneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_led_scenes_adapter, parent, false);
        return new SceneViewHolder(v);
    }

    /**
     * Without a listener the tap changes nothing, not even the highlight.
     */
    private void onTap(SceneViewHolder holder, String value, LedScene ledScene, View view) {

        Log.d(logTag,"tap on" + tapCount.getAndIncrement());

        if (listener == null) {
            return;
        }

        if (selectedHolder != null) {
            // Comparing adapter positions keeps a repeat tap on the selected row from greying it
            // out.
            if(holder.getAdapterPosition() != selectedHolder.getAdapterPosition()) {
                selectedHolder.iconImage.setColorFilter(Color.parseColor("#5E5E5E"));
                selectedHolder.container.setBackground(null);
            }
        }

        setSelectedValue(value);

        holder.iconImage.setColorFilter(Color.parseColor("#FFFFFF"));
        holder.container.setBackground(ContextCompat.getDrawable(context,R.drawable.routines_rounded_corners));

        if (listener != null) {
            listener.onSceneSelected(ledScene);
        }

        selectedHolder = holder;
    }

    @Override
    public void onBindViewHolder(final SceneViewHolder holder, final int position) {
        JSONObject sceneItem = sceneItems.get(position);
        String currentValue = "";
        String currentName = "";

        try {
            currentName = sceneItem.getString("name");
            currentValue = sceneItem.getString("value");
        } catch (JSONException e) {
            Log.d(logTag,e.toString());
        }
        // Highlight the selected scene.
        final LedScene ledScene = scenes.get(currentValue);
        int resourceId;
        if (currentValue.equals(selectedValue)) {
            holder.iconImage.setColorFilter(Color.parseColor("#FFFFFF"));
            holder.container.setBackground(ContextCompat.getDrawable(context,R.drawable.routines_rounded_corners));
            // Remembering the bound selected holder lets the next tap on another row un-highlight
            // it.
            selectedHolder = holder;
        } else {
            holder.iconImage.setColorFilter(Color.parseColor("#5E5E5E"));
            holder.container.setBackground(null);
        }
        // Use the scene's own icon if one exists, else the default one.
        
            resourceId = context.getResources().getIdentifier(sceneIconName(Integer.parseInt(currentValue)), "drawable", context.getApplicationContext().getPackageName());
         if (resourceId != 0){
                holder.iconImage.setImageDrawable(ContextCompat.getDrawable(context.getApplicationContext(), resourceId));
         } else {
             holder.iconImage.setImageDrawable(ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.ic_led_scene_1));
         }

        // Replaces underscores and capitalizes only the first letter, so "night_mode" becomes
        // "Night mode". An empty name throws from substring.
        String labelString = capitalize(currentName);
        holder.titleText.setText(labelString);

        holder.itemView.setClickable(true);
        final String value = currentValue;
        holder.itemView.setOnClickListener(v ->
            onTap(holder, value, ledScene, v));
    }

    private String capitalize(String currentName) {
        String step1 = currentName.replaceAll("_", " ");
        return step1.substring(0, 1).toUpperCase() + step1.substring(1).toLowerCase();
    }

    /**
     * Sorts ascending by the numeric value of each key, so "10" comes after "9". A non-numeric key
     * throws NumberFormatException.
     */
    static <K, V extends Comparable<? super V>> List<Map.Entry<String, LedScene>> sortByKey(Map<String, LedScene> map) {
        List<Map.Entry<String, LedScene>> list = new ArrayList<Map.Entry<String, LedScene>>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, LedScene>>() {

            @Override
            public int compare(Map.Entry<String, LedScene> o1, Map.Entry<String, LedScene> o2) {
                if (Integer.parseInt(o1.getKey()) >Integer.parseInt(o2.getKey()))
                    return 1;
                else return -1;
            }
        });
        return list;
    }
    public void setSelectedValue(String selectedValue) {
        this.selectedValue = selectedValue;
    }

    @Override
    public int getItemCount() {
        return sceneItems.size();
    }

    public String getSelectedValue() {
        return selectedValue;
    }
    /**
     * Builds the drawable name that onBindViewHolder resolves by identifier.
     */
    public String sceneIconName(int value) {
        return "ic_led_scene_" + value;
    }
    class SceneViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        ImageView iconImage;
        RelativeLayout container;
        SceneViewHolder(View view) {

            super(view);
            titleText = view.findViewById(R.id.led_scene_title);
           iconImage = view.findViewById(R.id.scenes_icon_image);
            container = view.findViewById(R.id.fragment_led_scene_Rl);
        }
    }

    public interface OnSceneSelectedListener {
        public void onSceneSelected(LedScene scene);
    }

}

/*
 * Presents scene entries as a grid of selectable cards and reports the tapped scene to a listener.
 * The constructor pairs each scene key with its display name from a JSON object of names, in
 * ascending numeric key order, and reads the initially highlighted scene from a state object.
 * Binding records each holder by scene key and the length of every bound name, then resizes all
 * recorded cards from the longest name seen. The selected key is shared with the click handler,
 * and the owner can also set it before calling notifyDataSetChanged to move the highlight.
 */
package app.scene.edit;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.model.SwitchScene;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchSceneAdapter extends RecyclerView.Adapter<SwitchSceneAdapter.SceneViewHolder> {

    private static final String TAG = "m";

    public interface OnSceneSelectedListener {
        /**
         * Callback called when a scene is selected
         *
         * @param scene scene selected
         */
        void onSceneSelected(SwitchScene scene);
    }

    private final Context context;
    /**
     * One JSON object per visible card, with "name" (the raw display name) and "value" (the scene
     * key), in sorted key order.
     */
    private final List<JSONObject> items;
    /**
     * Scene objects by key; binding looks up the scene passed to the listener here, using the
     * item's "value".
     */
    private final LinkedHashMap<String, SwitchScene> scenes;
    /**
     * Key of the highlighted scene, or null before any selection; the fragment stores "0" while
     * power is off.
     */
    private String selectedScene;
    /**
     * Last holder bound for each scene key, used so every visible card can be resized together.
     */
    private Map<String, SceneViewHolder> holdersByValue;
    private OnSceneSelectedListener listener;
    /**
     * Holder currently drawn as selected, so a later click can restore its default colours.
     */
    private SceneViewHolder selectedHolder = null;
    /**
     * Grows by one entry on every bind, including rebinds of the same item, so the maximum only
     * increases.
     */
    private List<Integer> nameLengths;
    private JSONObject sceneConfig;

    public SwitchSceneAdapter(Context context, JSONObject sceneObj, LinkedHashMap<String, SwitchScene> scenes, JSONObject sceneConfig, OnSceneSelectedListener listener) {
        this.context = context;
        this.scenes = scenes;
        this.holdersByValue = new HashMap<>();
        this.listener = listener;
        this.nameLengths = new ArrayList<>();
        this.sceneConfig = sceneConfig;
        this.items = new ArrayList<>();

        // build the items list in key order
        if (sceneObj == null) {
            sceneObj = new JSONObject();
        }

        // A scene whose key has no name in sceneObj throws on getString and is logged and skipped,
        // and one whose name is empty is skipped too, so items can hold fewer entries than scenes.
        for (Map.Entry<String, SwitchScene> scene : sortedEntries(scenes)) {
            try {
                JSONObject item = new JSONObject();
                item.put("name", sceneObj.getString(scene.getKey()));
                if (item.getString("name").isEmpty()) continue;
                item.put("value", scene.getKey());
                items.add(item);
                Log.d(TAG, "scene value is ="+item.toString());
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }

        //if current active scene present, highlight otherwise 0
        try {
            //from device state to know current state highlight the scene
            String currentScene = sceneConfig.getJSONObject("scene").getString("value");
            if(!currentScene.equalsIgnoreCase("0")){
                setSelectedScene(currentScene);
            }

        } catch (JSONException | NullPointerException e) {
            Log.w(TAG, e.toString());
        }
    }

    /**
     * Compares keys as integers, so "2" sorts before "10" although string order would place "10"
     * first.
     */
    private static int compareEntriesByKey(Map.Entry<String, SwitchScene> e1, Map.Entry<String, SwitchScene> e2) {
        if (Integer.parseInt(e1.getKey()) > Integer.parseInt(e2.getKey()))
            return 1;
        return -1;
    }

    /**
     * Does nothing when no listener is set, so in that case the highlight does not change either.
     */
    private void onItemClicked(SceneViewHolder holder, String scene, SwitchScene switchScene, View view) {
        if (listener == null) {
            return;
        }
        if (selectedHolder != null) {
            // Restores the previously selected card to white with grey text only when another
            // position was tapped, because the tapped card is highlighted right after.
            if (holder.getAdapterPosition() != selectedHolder.getAdapterPosition()) {
                selectedHolder.nameText.setTextColor(ContextCompat.getColor(context, R.color.grey));
                selectedHolder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white));
            }
        }
        setSelectedScene(scene);
        holder.nameText.setTextColor(context.getResources().getColor(R.color.white));
        holder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
        if (listener != null)
            listener.onSceneSelected(switchScene);
        // Kept so the next click can reset this card's colours.
        selectedHolder = holder;
    }

    /**
     * Card size steps by label length: up to 8 characters gives 200, 9 to 12 gives 260, 13 or more
     * gives 300, with the radius at half the size so the card is a circle. For example, a longest
     * label of 10 gives 260 by 260 with radius 130. The cast needs each card's parent to be a
     * LinearLayout.
     */
    private void updateCardSizes(int maxLabelLength) {
        for (SceneViewHolder sceneViewHolder : holdersByValue.values()) {
            ViewGroup.LayoutParams layoutParams = sceneViewHolder.card.getLayoutParams();
            LinearLayout.LayoutParams cardLayoutParam = (LinearLayout.LayoutParams) layoutParams;

            if (maxLabelLength <= 8) {
                //small
                cardLayoutParam.height = 200;
                cardLayoutParam.width = 200;
                sceneViewHolder.card.setRadius(100f);
            } else if (maxLabelLength > 8 && maxLabelLength < 13) {
                //medium
                cardLayoutParam.height = 260;
                cardLayoutParam.width = 260;
                sceneViewHolder.card.setRadius(130f);
            } else {
                //large
                cardLayoutParam.height = 300;
                cardLayoutParam.width = 300;
                sceneViewHolder.card.setRadius(150f);
            }
            sceneViewHolder.card.setLayoutParams(cardLayoutParam);
        }
    }

    /**
     * Turns underscores into spaces, then upper-cases the first character and lower-cases the
     * rest, so "MOVIE_NIGHT" becomes "Movie night". The input must be non-empty, since
     * substring(0, 1) throws on an empty string.
     */
    private String capitalizeName(String data) {
        String newData = data.replaceAll("_", " ");
        newData = newData.substring(0, 1).toUpperCase() + newData.substring(1).toLowerCase();
        return newData;
    }

    @Override
    public void onBindViewHolder(SceneViewHolder holder, int position) {
        JSONObject item = items.get(position);
        String name = "";
        String callbackValue = "";
        try {
            name = item.getString("name");
            callbackValue = item.getString("value");
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }

        // A recycled holder stays under its old key as well, so updateCardSizes can also touch
        // holders now showing another item.
        holdersByValue.put(callbackValue, holder);
        final String scene = callbackValue;

        if(!name.isEmpty()){
            nameLengths.add(name.length());
            // Every recorded card is resized on each bind, so one long name enlarges all cards.
            updateCardSizes(Collections.max(nameLengths));
        }

        SwitchScene switchScene = scenes.get(callbackValue);

        if (callbackValue.equals(this.selectedScene)) {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.white));
            holder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
            // Records the highlighted holder during binding, so a later click can un-highlight it.
            selectedHolder = holder;

        } else {
            holder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white));
            holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.grey));

        }

        final String displayName = capitalizeName(name);
        holder.nameText.setText(displayName);
        holder.itemView.setClickable(true);
        // The lambda captures this holder, its key and its scene at bind time.
        holder.itemView.setOnClickListener(view -> onItemClicked(holder, scene, switchScene, view));
    }

    @Override
    public SceneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_switch_scenes_adapter, parent, false);
        return new SceneViewHolder(v);
    }

    public void setSelectedScene(String selectedScene) {
        this.selectedScene = selectedScene;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public String getSelectedScene() {
        return selectedScene;
    }

    /**
     * Copies the entries and sorts them numerically by key. Every key must be a decimal integer,
     * otherwise Integer.parseInt throws NumberFormatException out of the constructor, because that
     * call sits outside the try.
     */
    static <K, V extends Comparable<? super V>> List<Map.Entry<String, SwitchScene>> sortedEntries(Map<String, SwitchScene> map) {
        List<Map.Entry<String, SwitchScene>> entries = new ArrayList<>(map.entrySet());
        Collections.sort(entries, (e1, e2) -> compareEntriesByKey(e1, e2));
        return (entries);
    }

    /**
     * Holds the label text, the card whose colour and size change, and the enclosing layout of one
     * grid cell.
     */
    class SceneViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        CardView card;

        RelativeLayout container;

        SceneViewHolder(View v) {
            super(v);

            nameText = v.findViewById(R.id.scene_control_switch_name_tv);
            card = v.findViewById(R.id.fragment_scene_control_switch_cv);
            container = v.findViewById(R.id.fragment_led_scene_Rl);

        }
    }
}

/*
 * Lists the scenes held by a SceneStore as cards in ascending scene-number order. Tapping a card
 * asks to run its scene. While the store is enabled, an edit icon also asks to edit that scene.
 * Both requests go to the SceneActionListener with the scene number. The set of numbers is read
 * once in the constructor, while names and the enabled flag are read from the store on each bind.
 */
package app.scenes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import devices.scene.SceneStore;

public class SceneControlAdapter extends RecyclerView.Adapter<SceneControlAdapter.SceneViewHolder> {

    private final SceneStore sceneStore;
    /**
     * A sorted snapshot of the store's scene numbers. For example, keys {3, 1, 2} become [1, 2,
     * 3], so position 0 shows scene 1. Scenes added to the store later are not listed.
     */
    private final List<Integer> sceneIds;

    interface SceneActionListener {
        void onRunScene(int sceneValue);
        void onEditScene(int sceneValue);
    }

    /**
     * Called without a null check, so a listener must be supplied.
     */
    private final SceneActionListener listener;

    static class SceneViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView nameView;
        ImageView editIcon;

        SceneViewHolder(final View view) {
            super(view);
            cardView = view.findViewById(R.id.fragment_scene_control_switch_cv);
            nameView = view.findViewById(R.id.scene_control_switch_name_tv);
            editIcon = view.findViewById(R.id.scene_control_switch_edit_iv);
        }
    }

    public SceneControlAdapter(final SceneStore sceneStore, final SceneActionListener listener) {
        this.sceneStore = sceneStore;
        sceneIds = new ArrayList<>(sceneStore.getSceneNames().size());
        for (Map.Entry<Integer, String> entry : sceneStore.getSceneNames().entrySet()) {
            sceneIds.add(entry.getKey());
        }

        Collections.sort(sceneIds);
        this.listener = listener;
    }

    private void onRunClick(int sceneValue, View view) {
        listener.onRunScene(sceneValue);
    }

    private void onEditClick(int sceneValue, View view) {
        listener.onEditScene(sceneValue);
    }

    @Override
    public void onBindViewHolder(SceneViewHolder viewHolder, int position) {
        int sceneValue = sceneIds.get(position);
        // The name is looked up when the card is bound, so a rename in the store shows after the
        // next redraw.
        viewHolder.nameView.setText(sceneStore.getSceneNames().get(sceneValue));
        viewHolder.cardView.setOnClickListener((view) -> onRunClick(sceneValue, view));

        // isEnabled is read on every bind, so calling notifyDataSetChanged after the store's flag
        // changes shows or hides the edit icon on every card.
        if(sceneStore.isEnabled()) {
            viewHolder.editIcon.setVisibility(View.VISIBLE);
            viewHolder.editIcon.setOnClickListener((view) -> onEditClick(sceneValue, view));
        }
        else {
            viewHolder.editIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public SceneViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                                  .inflate(R.layout.viewholder_scene_controller_adapter,
                                    viewGroup,
                                    false
                                  );
        return new SceneViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return sceneIds.size();
    }
}

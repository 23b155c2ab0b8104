/*
 * Shows the three flash modes as buttons in a RecyclerView, one per entry of a fixed name array,
 * so a mode's index in that array is the value stored as the scene's flash setting. The initial
 * selection comes from the scene model at construction. Tapping a button records its position,
 * writes it to the model, styles it as selected, resets the styling of the previously selected
 * holder, and reports the position to the listener. The selected holder is kept in a field shared
 * by click handling and binding so that the old highlight can be cleared.
 */
package app.led2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;

import app.model.LedScene;

public class FlashModeAdapter extends
        RecyclerView.Adapter<FlashModeAdapter.FlashModeViewHolder> {
    private static final String logTag = LedSceneAdapter.class.getSimpleName();
    private String [] modeNames;
    /**
     * Holder currently drawn as selected, or null before any selection; it is read to restyle the
     * old button grey when another one is picked.
     */
    private FlashModeViewHolder selectedHolder = null;
    private Context context;
    private LedScene model;
    private int selectedMode;
    private OnFlashModeListener listener;
    public FlashModeAdapter(Context context, LedScene model, OnFlashModeListener listener) {

        this.context = context;
        this.model = model;
        // The stored flash value is used directly as a row position, so 0, 1 and 2 select
        // "Static", "Flash" and "Breathe".
        this.selectedMode = model.getFlash();
        this.listener = listener;

        modeNames = new String[]{"Static","Flash","Breathe"};
    }

    public interface OnFlashModeListener {
        public void onModeSelected(int value );
    }
    @Override
    public FlashModeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_dialog_led_scenes_flash_mode, parent, false);

        return new FlashModeViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final FlashModeViewHolder holder, final int position) {
        holder.button.setText(modeNames[position]);
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only updates the field; rows are not rebound, so the highlight is changed
                // by hand in the lines below.
                setSelectedMode(position);
                holder.button.setBackground(context.getResources().getDrawable(R.drawable.led_flash_modes_rounded_btn));
                holder.button.setTextColor(context.getResources().getColor(R.color.white));

                if(selectedHolder != null) {
                    // Comparing adapter positions keeps a second tap on the already selected
                    // button from turning it grey.
                    if(holder.getAdapterPosition() != selectedHolder.getAdapterPosition()) {
                        selectedHolder.button.setBackground(context.getResources().getDrawable(R.drawable.ic_circle_outline));
                        selectedHolder.button.setTextColor(context.getResources().getColor(R.color.grey));
                    }
                }
                // Writes the position into the shared scene model, so the model changes as soon as
                // the user taps.
                model.setFlash(position);

                if (listener != null)
                    listener.onModeSelected(position);


                selectedHolder = holder;
            }
        });
        // Highlight the currently selected mode.
        if(position == this.selectedMode) {
            // Binding repeats the click styling, so the row matching selectedMode is highlighted
            // when it is first shown or rebound.
            holder.button.setBackground(context.getResources().getDrawable(R.drawable.led_flash_modes_rounded_btn));
            holder.button.setTextColor(context.getResources().getColor(R.color.white));

            if(selectedHolder != null) {
                if(holder.getAdapterPosition() != selectedHolder.getAdapterPosition()) {
                    selectedHolder.button.setBackground(context.getResources().getDrawable(R.drawable.ic_circle_outline));
                    selectedHolder.button.setTextColor(context.getResources().getColor(R.color.grey));
                }
            }

            // The listener is also called here, so binding the selected row reports its mode again
            // without any tap.
            if (listener != null) {
                listener.onModeSelected(position);
            }
                selectedHolder = holder;
        }
    }

    public void setSelectedMode(int selectedMode) {
        this.selectedMode = selectedMode;
    }

    @Override
    public int getItemCount() {
        return modeNames.length;
    }

    public static class FlashModeViewHolder extends RecyclerView.ViewHolder {

        Button button;
        public FlashModeViewHolder(View itemView) {
            super(itemView);

            button = itemView.findViewById(R.id.viewholder_dialog_led_scenes_flash_mode_btn);
        }
    }
}

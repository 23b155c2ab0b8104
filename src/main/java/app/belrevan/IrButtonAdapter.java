/*
 * Fills a RecyclerView grid of CustomIRButton cells from a fixed label list: three optional media
 * slots, then the digits 1 to 9, "-", "0" and a final "Back" entry. For each position,
 * onBindViewHolder sets a text label, a media icon or the back icon. Tapping the last cell calls
 * TvRemoteFragment's static toggleKeypad to switch back to the keypad panel. A long press on any
 * cell opens the host's onboarding dialog.
 */
package app.belrevan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.irBlaster.CustomIRButton;

import app.ixvadex.IxvaDexDashboardActivity;

import java.util.ArrayList;

public class IrButtonAdapter extends RecyclerView.Adapter<IrButtonAdapter.ButtonViewHolder>
{
    /**
     * List order fixes every cell's position: 12 entries without media controls, 15 with them. The
     * last index is always the back cell.
     */
    private final ArrayList<String> labels = new ArrayList<>();
    private boolean showLabels;
    private boolean hasMediaControls;
    private IxvaDexDashboardActivity host;
    private boolean inEditMode;

    public IrButtonAdapter(IxvaDexDashboardActivity host, boolean showLabels, boolean hasMediaControls, boolean inEditMode )
    {
        this.showLabels = showLabels;
        this.hasMediaControls = hasMediaControls;
        this.host = host;
        this.inEditMode = inEditMode;

        // The empty strings reserve positions 0 to 2. onBindViewHolder skips empty labels, so
        // these cells get only the media icons set further down.
        if(hasMediaControls)
        {
            labels.add("");
            labels.add("");
            labels.add("");
        }
        labels.add("1");
        labels.add("2");
        labels.add("3");
        labels.add("4");
        labels.add("5");
        labels.add("6");
        labels.add("7");
        labels.add("8");
        labels.add("9");
        labels.add("-");
        labels.add("0");
        labels.add("Back");
    }

    @Override
    public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ir_blaster_buttons, parent, false);
        return new ButtonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ButtonViewHolder holder, int position)
    {
        // When showLabels is false, no text or edit-mode state is set at this step; only the media
        // and back icons below are applied.
        if(showLabels)
        {
            String item = labels.get(position);
            if(item != null && !item.isEmpty())
            {
                holder.button.setButtonLabel(item);
                holder.button.setRemoteIcon(0);
                holder.button.setInEditMode(inEditMode);
            }
        }

        // This runs after the label step. Positions 0 to 2 get a single-space label and a rewind,
        // play or next icon.
        if(hasMediaControls)
        {
            if(position == 0)
            {
                holder.button.setButtonLabel(" ");
                holder.button.setRemoteIcon(R.drawable.ic_ir_rewind);
            }

            if(position == 1)
            {
                holder.button.setButtonLabel(" ");
                holder.button.setRemoteIcon(R.drawable.ic_ir_play);
            }

            if(position == 2)
            {
                holder.button.setButtonLabel(" ");
                holder.button.setRemoteIcon(R.drawable.ic_ir_next);
            }
        }

        // This check runs last, so it overrides the "Back" text set above. For example, with 12
        // labels it matches position 11, and with media controls (15 labels) it matches position
        // 14.
        if(position == labels.size() - 1)
        {
            holder.button.setButtonLabel(" ");
            holder.button.setRemoteIcon(R.drawable.ic_back_24);
        }

        // The lambda captures this bind's position. Listeners are set again on every bind, so a
        // recycled holder reports its new position.
        holder.button.setOnClickListener(view -> onButtonClick(position, view));
        holder.button.setOnLongClickListener(view -> onButtonLongClick(view));

    }


    private void onButtonClick(int position, View view)
    {
        // Only the last cell reacts to a tap. toggleKeypad does nothing while TvRemoteFragment's
        // static views are still null.
        if(position == labels.size() - 1)
        {
            TvRemoteFragment.toggleKeypad();
        }
    }

    private boolean onButtonLongClick(View view)
    {
        // Returning true marks the long press as handled, so no click follows it.
        host.showOnboardingDialog(host);

        return true;
    }




    @Override
    public int getItemCount()
    {
        return labels.size();
    }

    public class ButtonViewHolder extends RecyclerView.ViewHolder
    {
        CustomIRButton button;

        public ButtonViewHolder(View itemView)
        {
            super(itemView);

            button = itemView.findViewById(R.id.ir_blaster_button_custom_ir_button);
        }
    }
}

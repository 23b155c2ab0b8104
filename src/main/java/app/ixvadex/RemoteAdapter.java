/*
 * RecyclerView adapter for the IR blaster's remote list. Each row is inflated from the remote row
 * layout and wrapped in a RemoteViewHolder that keeps the row's appliance image, delete icon and
 * name label.
 */
package app.ixvadex;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

public class RemoteAdapter extends RecyclerView.Adapter<RemoteAdapter.RemoteViewHolder> {
    private ThingDashboardActivity activity;

    public RemoteAdapter(ThingDashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // Reports zero items, so the list shows no rows and no binding takes place.
        return 0;
    }

    @Override
    public void onBindViewHolder(RemoteViewHolder remoteViewHolder, int i) {

    }

    @Override
    public RemoteViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The row is inflated against the parent for its layout parameters but not attached,
        // because RecyclerView attaches rows itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.viewholder_ir_blaster_remote, viewGroup, false);
        return new RemoteViewHolder(v);
    }

    public static class RemoteViewHolder extends RecyclerView.ViewHolder {
        ImageView applianceImage, deleteImage;
        TextView nameText;

        public RemoteViewHolder(View itemView) {
            // The views are looked up once here for each inflated row, so binding can reuse the
            // stored references.
            super(itemView);
            deleteImage = itemView.findViewById(R.id.viewholder_ir_blaster_remote_appliance_delete_image);
            applianceImage = itemView.findViewById(R.id.viewholder_ir_blaster_remote_appliance_image);
            nameText = itemView.findViewById(R.id.viewholder_ir_blaster_remote_appliance_name_tv);
        }
    }
}

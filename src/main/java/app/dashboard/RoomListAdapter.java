/*
 * Lists Room records with their title and icon, and passes a tapped room's mesh id and display
 * name to the activity's moveToRoom. The constructor checks the VM heap limit once. On larger
 * heaps icons load as full drawables; otherwise each icon is decoded as a downsampled bitmap
 * through decodeSampledBitmap and calculateInSampleSize. When the adapter is detached from its
 * RecyclerView, it asks the application instance to cancel everything tagged with TagHolder.tag.
 */
package app.dashboard;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.Room;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.UserListRoomsActivity;

import app.rallelor.api.TagHolder;

import java.util.List;

public class RoomListAdapter extends RecyclerView.Adapter<RoomListAdapter.RoomViewHolder> {

    /**
     * Set once in the constructor from the heap limit; it picks the icon loading path in
     * onBindViewHolder.
     */
    private final boolean highMemory;

    private UserListRoomsActivity activity;

    private List<Room> rooms;

    /**
     * Returns the largest power of two that keeps both halved dimensions above the requested ones.
     * For example, take an image 1000 wide and 800 high with reqWidth 100 and reqHeight 50, so the
     * halves are 500 and 400. The loop doubles 1 to 2, 4 and 8 while 400, 200 and 100 stay above
     * 50 and 500, 250 and 125 stay above 100. It stops at 50, returns 8, and the decode is 125 by
     * 100. An image no larger than the request returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            int halfHeight = height / 2;
            int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {

                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(Resources res, int imgRes, int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads outWidth and outHeight into options, without allocating pixel
        // memory; calculateInSampleSize needs those values.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, imgRes, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // The flag has to be reset, because a bounds-only decode returns no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, imgRes, options);
    }

    public RoomListAdapter(UserListRoomsActivity adapterActivity, List<Room> rooms) {

        this.activity = adapterActivity;
        this.rooms = rooms;

        // maxMemory is in bytes, so this test is true below about 444 million bytes. For example,
        // a 256 MiB limit of 268435456 bytes gives about 2.42 and selects the sampled path, while
        // 512 MiB gives about 4.83 and selects full drawables.
        if (Runtime.getRuntime().maxMemory() * 0.000000009 < 4) {

            this.highMemory = false;

        } else {

            this.highMemory = true;
        }
    }

    @Override
    public RoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_room, parent, false);
        return new RoomViewHolder(itemView);
    }

    public void setRooms(List<Room> rooms) {

        // Replaces only the list reference; the caller must notify the adapter for the view to
        // redraw.
        this.rooms = rooms;
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        IACEApp.getInstance().cancelAll(TagHolder.tag);
    }

    @Override
    public void onBindViewHolder(RoomViewHolder h, int position) {

        Room room = rooms.get(position);

        h.title.setText(room.getDisplayName());
        // The check mark is hidden on every bind, including on recycled holders.
        h.checkIcon.setVisibility(View.GONE);

        if (highMemory) {

            h.image.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), room.getIconResId()));

        } else {

            // 100 by 50 pixels is the sampling target passed on to calculateInSampleSize.
            h.image.setImageBitmap(decodeSampledBitmap(activity.getResources(), room.getIconResId(), 100, 50));
        }

        h.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The room is captured at bind time, so a recycled row always navigates to the
                // room it currently shows.
                activity.moveToRoom(room.getMeshId(), room.getDisplayName());
            }
        });
    }

    static class RoomViewHolder extends RecyclerView.ViewHolder {

        ImageView image;

        TextView title;

        RelativeLayout container;

        ImageView checkIcon;

        RoomViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.viewholder_room_ll);
            image = itemView.findViewById(R.id.viewholder_room_image);
            title = itemView.findViewById(R.id.viewholder_room_title);
            checkIcon = itemView.findViewById(R.id.viewholderRoom_check);
        }
    }

}

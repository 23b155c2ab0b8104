/*
 * Shows each user JSONObject by its email, or by its phone when the email is null, and wires its
 * button to unshare. The users list is the caller's own object, and rows are removed from it on
 * success, so every holder of the list sees it shrink. The devices adapter and the dialog are
 * touched only when the last user is gone.
 */
package com.galvoza.bratelor.user.ui;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;

import org.json.JSONObject;

import java.util.List;

import app.dashboard.SharedDevicesAdapter;
import app.rallelor.api.IaceApi;

/**
 * The accounts a thing is shared with (from getThingUsers), each with a button that unshares the
 * thing from that account. Once nobody is left, the thing leaves the shared-by-me list and the
 * dialog closes.
 */
public class SharedUserAdapter extends RecyclerView.Adapter<SharedUserAdapter.UserViewHolder> {
    private final SharedDevicesActivity activity;
    private final String udid;
    private final List<JSONObject> users;
    private final SharedDevicesAdapter devicesAdapter;
    private final Dialog dialog;

    SharedUserAdapter(SharedDevicesActivity activity, String udid, List<JSONObject> users, SharedDevicesAdapter devicesAdapter, Dialog dialog) {
        this.activity = activity;
        this.udid = udid;
        this.users = users;
        this.devicesAdapter = devicesAdapter;
        this.dialog = dialog;
    }

    private void unshare(JSONObject user, Button button) {
        // Disabling the button stops a second request for the same user while one is pending. Only
        // the error path turns it back on, because on success the row disappears.
        button.setEnabled(false);
        IaceApi.unshareThing(activity.getInstance(), udid, user.optString("user_id"), response -> {
            // Removes the same JSONObject that was bound, then rebinds every row.
            users.remove(user);
            notifyDataSetChanged();
            if (users.isEmpty()) {
                // An empty list means the thing is shared with nobody, so it is dropped from the
                // shared-devices list before the dialog closes.
                devicesAdapter.removeDevice(udid);
                dialog.dismiss();
            }
        }, error -> {
            button.setEnabled(true);
            // The snackbar stays for 1000 ms, and the user's row remains so the unshare can be
            // tried again.
            activity.showSnackbar(activity.getString(R.string.fragment_share_device_unshare_device_list_failed), 1000);
        });
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_shared_user, parent, false));
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        JSONObject user = users.get(position);
        // isNull is true both for an absent key and for a JSON null, so either case falls back to
        // phone. optString gives "" when the phone is missing too.
        holder.nameText.setText(user.isNull("email") ? user.optString("phone") : user.optString("email"));
        // A recycled holder may still carry a button disabled by another row's pending request, so
        // every bind enables it again.
        holder.unshareButton.setEnabled(true);
        holder.unshareButton.setOnClickListener(v -> unshare(user, holder.unshareButton));
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final Button unshareButton;

        UserViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.viewholder_shared_user_name_textView);
            unshareButton = view.findViewById(R.id.viewholder_shared_user_unshare_button);
        }
    }
}

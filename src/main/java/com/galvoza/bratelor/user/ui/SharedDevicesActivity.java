package com.galvoza.bratelor.user.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.material.tabs.TabLayout;
import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.Device;
import com.galvoza.bratelor.R;
import com.joanzapata.iconify.widget.IconButton;

import app.device.AppStore;
import app.device.SessionActivity;
import app.rallelor.api.IaceApi;
import app.navigation.Navigator;
import app.dashboard.BaseFragment;
import app.dashboard.RoutinePagerAdapter;
import app.dashboard.SharedByMeFragment;
import app.dashboard.SharedDevicesAdapter;
import app.dashboard.SharedWithMeFragment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.android.material.snackbar.Snackbar;

public class SharedDevicesActivity extends SessionActivity {
    List<String> sharedByUser;
    List<String> sharedWithUser;

    ViewPager viewPager;
    TabLayout tabLayout;
    ProgressBar progressBar;
    public Dialog dialog;

    private BaseFragment currentFragment;

    private final String tag = getClass().getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shared_devices);
        viewPager = findViewById(R.id.activity_shared_devices_viewPager);
        tabLayout = findViewById(R.id.activity_shared_devices_tabLayout);
        progressBar = findViewById(R.id.activity_shared_devices_progress_bar);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(0);
        loadSharedDevices();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String udid = bundle.getString("udid");
            String sharingUserName = bundle.getString("sharingUserName");
            if (udid != null) {
                showSharedDeviceConfirmation(udid, sharingUserName);
            }
        }
        ImageView imageView = findViewById(R.id.activity_share_device_back_imageView);
        imageView.setOnClickListener(this::onBackImageClicked);
    }

    private void onConfirmAcceptClicked(Device device,View view) {
        if (device != null) {
            IACEApp.getInstance().getConnectionManager().subscribeDevice(device.getUdid());
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();

        }
    }

    public void showSharedDeviceConfirmation (String udid, String sharingUserName) {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.dilalog_shared_device_confirmation);
        TextView titleTxt = dialog.findViewById(R.id.dialog_shared_device_confirm_title);
        TextView infoTxt = dialog.findViewById(R.id.dialog_shared_device_confirm_msg);
        Device device = AppStore.getThingById(this, udid);
        if (device != null) {
            titleTxt.setText(getString(R.string.notification_device_share_title, Device.getDefaultLabel(device.getType())));
            infoTxt.setText(getString(R.string.dialog_shared_device_confirmation_msg, sharingUserName, device.getDisplayName()));
        }
        Button acceptBtn = dialog.findViewById(R.id.dialog_shared_device_confirm_accept_btn);
        Button declineBtn = dialog.findViewById(R.id.dialog_shared_device_confirm_decline_btn);
        acceptBtn.setOnClickListener(v -> onConfirmAcceptClicked(device, v));
        declineBtn.setOnClickListener(v -> removeSharedDevice(udid));
        dialog.show();
    }

    private void removeSharedDevice(String udid) {
        IaceApi.removeShared(getInstance(), udid, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    AppStore.removeThing(SharedDevicesActivity.this, udid);
                    if (currentFragment instanceof SharedWithMeFragment) {
                        Log.d(tag, "fragment visible");
                        ((SharedWithMeFragment) currentFragment).adapter.removeDevice(udid);
                    }
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (JSONException e) {
                    Log.d(tag, e.toString());
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(tag, "remove device error = "+ error.toString());
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

    }

    private void loadSharedDevices() {

        sharedByUser = new ArrayList<>();
        sharedWithUser = new ArrayList<>();

        progressBar.setVisibility(View.VISIBLE);
        IaceApi.getSharedThings(getInstance(), this::handleSharedDevicesResponse, this::handleSharedDevicesError);
    }

    private void handleSharedDevicesResponse(String response) {
        Log.d(tag, "response is" + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArrayWithUser = jsonObject.getJSONArray("shared_with_user");
            JSONArray jsonArrayByUser = jsonObject.getJSONArray("shared_by_user");
            for (int i = 0; i < jsonArrayWithUser.length(); i++) {
                sharedWithUser.add(jsonArrayWithUser.getString(i));
            }
            for (int i = 0; i < jsonArrayByUser.length(); i++) {
                sharedByUser.add(jsonArrayByUser.getString(i));
            }

            progressBar.setVisibility(View.GONE);
            RoutinePagerAdapter adapter  = new RoutinePagerAdapter(getSupportFragmentManager());
            adapter.addFragment(new SharedWithMeFragment(), getString(R.string.activity_shared_shared_with_you_txt));
            adapter.addFragment(new SharedByMeFragment(), getString(R.string.activity_shared_shared_by_you_txt));

            viewPager.setAdapter(adapter);
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setTabTextColors(Color.parseColor("#83FFFFFF"), getResources().getColor(R.color.white));
        } catch (JSONException e) {
            Log.e(tag, e.toString());
        }

    }

    private void handleSharedDevicesError(VolleyError error) {
        progressBar.setVisibility(View.GONE);
        showSnackbar(getString(R.string.create_routine_activity_went_wrong_txt), Snackbar.LENGTH_LONG);
    }

    private void onBackImageClicked(View v) {
        Navigator.openUserProfile(this);
        finish();
    }

    @Override
    public void onBackPressed() {
        Navigator.openUserProfile(this);
        finish();
    }

    public List<String> getSharedByUser() {
        return sharedByUser;
    }

    public List<String> getSharedWithUser() {
        return sharedWithUser;
    }

    public void showUnshareDeviceDialog(String udid, SharedDevicesAdapter adapter) {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.dialog_unshare_device);
        ProgressBar progressBar = dialog.findViewById(R.id.dialog_unshare_device_progressBar);

        Button backBtn = dialog.findViewById(R.id.dialog_unshare_device_back_button);
        progressBar.setVisibility(View.VISIBLE);

        loadUnshareDeviceList(udid, progressBar, adapter);
        backBtn.setOnClickListener(v -> dismissUnshareDialog(v));
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        dialog.show();
    }

    private void loadUnshareDeviceList(String udid, ProgressBar progressBar, SharedDevicesAdapter adapter) {

          IaceApi.getThingUsers(getInstance(), udid, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    progressBar.setVisibility(View.INVISIBLE);
                    JSONObject  jsonObject = new JSONObject(response);
                    Iterator<String> iterator = jsonObject.keys();
                    List<JSONObject> listOfEmail = new ArrayList<>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (jsonObject.get(key) instanceof JSONArray) {
                            JSONArray jsonArray = jsonObject.getJSONArray(key);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                listOfEmail.add(jsonArray.getJSONObject(i));
                            }
                            RecyclerView recyclerView = dialog.findViewById(R.id.dialog_unshare_device_user_name_recyclerView);
                            recyclerView.setLayoutManager(new LinearLayoutManager(dialog.getContext()));
                            recyclerView.setAdapter(new SharedUserAdapter(SharedDevicesActivity.this, udid, listOfEmail, adapter, dialog));
                        }
                    }
                } catch (JSONException e) {
                    progressBar.setVisibility(View.INVISIBLE);
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                   showSnackbar(getString(R.string.fragment_share_device_unshare_device_list_failed), 1000);
                    Log.d(tag, e.toString());
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.INVISIBLE);
                dialog.dismiss();
                int responseCode;
                CharSequence errMsg = getText(R.string.app_server_error);
                if (error instanceof NoConnectionError) {
                    errMsg = getText(R.string.app_no_internet);
                } else if (error instanceof TimeoutError) {
                    errMsg = getText(R.string.app_timeout_error);
                } else if (error instanceof ClientError) {
                    byte[] bytes = error.networkResponse.data;
                    if (bytes != null) {
                        errMsg = new String(bytes, StandardCharsets.UTF_8);
                        Log.e(tag, errMsg.toString());
                    }
                }
                try {
                    JSONObject errRes = new JSONObject(errMsg.toString());
                    String iaconCode = errRes.getString("code");
                    responseCode = getResources().getIdentifier(iaconCode, "string", getApplicationContext().getPackageName());
                    if (responseCode == 0) {
                        responseCode = R.string.fragment_share_device_unshare_device_list_failed;
                    }
                    showSimpleErrorDialog(getString(responseCode));
                } catch (JSONException e) {
                    showSnackbar(errMsg.toString(), 1000);
                    Log.e(tag, e.toString());
                }
                showSimpleErrorDialog(errMsg.toString());
            }
        });
    }

    public void showRemoveDeviceDialog(Device device) {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.fragment_shared_device_remove_device_dialog);

        IconButton yesButton = dialog.findViewById(R.id.fragment_shared_device_remove_device_yes_button);
        Button cancelButton = dialog.findViewById(R.id.fragment_shared_device_remove_device_cancel_button);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yesButton.setEnabled(false);
                cancelButton.setEnabled(false);
                yesButton.setText(getString(R.string.dialog_remove_device_dialog));
                removeSharedDevice(device.getUdid());
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    public void setCurrentFragment(BaseFragment currentFragment) {
        Log.d(tag, "fragment set");
        this.currentFragment = currentFragment;
    }


    private void dismissUnshareDialog(View v) {
        dialog.dismiss();
    }

    @Override
    protected void onStop() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}

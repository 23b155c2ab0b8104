/*
 * Shows a curtain's position and motion, and sends open, close, stop and position commands to the
 * host activity through applyState. onCreate reads the "op" and "action" feature configs from the
 * host's device status before any view exists. onCreateView then binds the views, and
 * onViewCreated sizes the seek bar and loads the motion labels from those configs. onEvent draws
 * each device state as an icon, a seek bar position and a status line. The userSeeking and
 * refreshing flags decide when onEvent may move the seek bar thumb.
 */
package ui.dashboard;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.GroupDashboardActivity;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

import app.device.DeviceBaseActivity;

import java.util.Iterator;

import app.model.FeatureConfig;

import app.adapter.BaseDashboardFragment;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

public class CurtainControllerFragment extends BaseDashboardFragment {
    private DeviceBaseActivity host;
    private ImageView stateIcon, openButton, closeButton, stopButton;
    private SeekBar positionSeekBar;
    private TextView progressText;
    /**
     * Stays true while a finger is on the seek bar, so incoming states don't move the thumb under
     * the user.
     */
    private boolean userSeeking = false;
    /**
     * True only while onResume calls onEvent, which forces the thumb to the reported position even
     * while the curtain is moving.
     */
    private boolean refreshing = false;
    private FeatureConfig opAttribute, actionAttribute;

    private String openingLabel, closingLabel;

    @Override
    public void onResume() {
        super.onResume();
        refreshing = true;
        // Group hosts always pass true. Any other host is cast to ThingDashboardActivity and
        // passes its connection state.
        if (host instanceof GroupDashboardActivity)
            setOfflineState(true, host.getDeviceUdid());
        else {
            ThingDashboardActivity thingActivity = (ThingDashboardActivity) host;
            setOfflineState(thingActivity.isConnected(), host.getDeviceUdid());
        }

        onEvent(host.getDevice());
        refreshing = false;
    }

    /**
     * Sends action 1, the value that updateStatusText shows with the opening label.
     */
    private void onOpenClicked(View v) {
        try {
            JSONObject st = new JSONObject();
            st.put("action", 1);
            host.applyState(st);
        } catch (JSONException e) {
            Logger.log(e.toString());
        }
    }

    /**
     * Sends action 2, the value shown with the closing label.
     */
    private void onCloseClicked(View v) {
        try {
            JSONObject st = new JSONObject();
            st.put("action", 2);
            host.applyState(st);
        } catch (JSONException e) {
            Logger.log(e.toString());
        }
    }

    /**
     * Sends action 0, the value for which the status line shows the position.
     */
    private void onStopClicked(View v) {
        try {
            JSONObject st = new JSONObject();
            st.put("action", 0);
            host.applyState(st);
        } catch (JSONException e) {
            Logger.log(e.toString());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (opAttribute != null) {
            // The seek bar moves in steps of ten. A range of 0 to 100 gives progress 0 to 10, and
            // integer division turns a max of 95 into 9. setMin exists only from API 26, so below
            // that the minimum stays 0.
            final int max = opAttribute.getRange().optInt("max", 100), min = opAttribute.getRange().optInt("min", 0);
            positionSeekBar.setMax(max / 10);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                positionSeekBar.setMin(min / 10);
            }
        } else {
            // The bar is hidden, but its listener is still attached below.
            positionSeekBar.setVisibility(View.GONE);
        }
        if (actionAttribute != null) {
            // Label keys "1" and "2" match the action values sent by the open and close buttons.
            // "Opening" and "Closing" are used when a key is missing.
            JSONObject labels = actionAttribute.getData().optJSONObject("labels");
            if (labels == null) labels = new JSONObject();
            openingLabel = labels.optString("1", "Opening");
            closingLabel = labels.optString("2", "Closing");
        }

        openButton.setOnClickListener(this::onOpenClicked);
        closeButton.setOnClickListener(this::onCloseClicked);
        stopButton.setOnClickListener(this::onStopClicked);
        positionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                userSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A position is sent only when the touch ends, so one drag produces one command.
                // Progress 7 sends op 70.
                userSeeking = false;
                try {
                    JSONObject st = new JSONObject();
                    st.put("op", seekBar.getProgress() * 10);
                    host.applyState(st);
                } catch (JSONException e) {
                    Logger.logError(e.toString());
                }
            }
        });
    }

    @Override
    public void onEvent(DeviceState e) {
        try {
            JSONObject data = e.getSettingsJson();
            // Missing keys read as 0, so a state without them shows position 0 with no motion.
            int pos = data.optInt("op", 0);
            int action = data.optInt("action", 0);
            //position in seekBar
            if (refreshing) {
                positionSeekBar.setProgress(pos / 10);
            }
            //icon for the current position
            if (opAttribute != null) {
                // Positions fall into bands of twenty. For example, pos 50 lands in the 41 to 60
                // band, and anything above 80 uses the last drawable.
                if (pos <= 20) {
                    stateIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(host, R.drawable.ic_win_100));
                } else if (pos <= 40) {
                    stateIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(host, R.drawable.ic_win_80));
                } else if (pos <= 60) {
                    stateIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(host, R.drawable.ic_win_60));
                } else if (pos <= 80) {
                    stateIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(host, R.drawable.ic_win_40));
                } else {
                    stateIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(host, R.drawable.ic_win_20));
                }
            }

            // While the curtain moves (action not 0) or the user drags, the thumb is left where it
            // is, except during the resume refresh above.
            if (!userSeeking && action == 0) {
                positionSeekBar.setProgress(pos / 10);
            }

            updateStatusText(action, pos);
        } catch (JSONException ex) {
            Logger.log(ex.toString());
        }
    }

    public void updateStatusText(int action, int pos) {
        String statusMessage;


        // With an op config, action 0 and pos 70 show "Open:  70%". Actions other than 0, 1 and 2
        // leave the text unchanged.
        if (action == 0) {
            statusMessage = "Open:  " + pos + "%";
            if (opAttribute == null) {
                progressText.setText("");
            } else {
                progressText.setText(statusMessage);
            }
        } else if (action == 1) {
            statusMessage = openingLabel + " . . .";
            progressText.setText(statusMessage);
        } else if (action == 2) {
            statusMessage = closingLabel + " . . .";
            progressText.setText(statusMessage);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // If the fragment has no activity, no feature config is read and both attributes stay
        // null, so the seek bar is hidden later.
        host = (DeviceBaseActivity) getActivity();
        JSONObject featureConfig = host != null ? host.getDeviceStatus() : null;
        if (featureConfig != null) {
            Logger.log("feature config is %s", featureConfig.toString());

            Iterator<String> keys = featureConfig.keys();
            String key;

            while (keys.hasNext()) {
                key = keys.next();
                try {
                    // Only the "op" and "action" keys are used. A value that is not an object logs
                    // an error and leaves that attribute null.
                    if (key.equals("op"))
                        opAttribute = new FeatureConfig(key, featureConfig.getJSONObject(key));
                    if (key.equals("action"))
                        actionAttribute = new FeatureConfig(key, featureConfig.getJSONObject(key));
                } catch (JSONException e) {
                    Logger.logError(e.toString());
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views bound here must exist before onViewCreated and onResume use them.
        View rootView = inflater.inflate(R.layout.fragment_curtain_controller, container, false);
        stateIcon = rootView.findViewById(R.id.fragmentFanDashIv);
        openButton = rootView.findViewById(R.id.fragment_curtain_controller_open);
        closeButton = rootView.findViewById(R.id.fragment_curtain_controller_close);
        stopButton = rootView.findViewById(R.id.fragment_curtain_controller_stop);
        positionSeekBar = rootView.findViewById(R.id.fragment_curtain_controller_seekbar);
        progressText = rootView.findViewById(R.id.fragment_curtain_controller_progress_textView);
        return rootView;

    }
}

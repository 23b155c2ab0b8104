/*
 * Shows a named curtain control with open, close and stop buttons, each click going to an optional
 * listener installed by setCallbacks. The constructor builds a FeatureConfig from the JSON's
 * "name" and the JSON itself before setupViews runs, so the label can be filled from it. A null
 * JSON or a failed parse leaves the config null and the label as the layout gives it.
 */
package app.widget;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvoza.bratelor.R;

import app.model.FeatureConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class CurtainWidget extends RelativeLayout {

    public final String TAG = CurtainWidget.class.getSimpleName();

    private ImageView openButton;
    private ImageView closeButton;
    private ImageView stopButton;
    /**
     * Null when no JSON was given or building it failed; setCurtainConfig replaces it without
     * refreshing the label.
     */
    private FeatureConfig curtainConfig;
    public interface OpenListener {
        void onOpen();
    }

    public interface CloseListener {
        void onClose();
    }

    public interface StopListener {
        void onStop();
    }

    private OpenListener openListener;
    private CloseListener closeListener;
    private StopListener stopListener;

    public CurtainWidget(Context context, JSONObject curtainJson, JSONObject thingState) {
        super(context);
        View.inflate(context, R.layout.curtain_widget, this);
        if (curtainJson != null) {
            try {
                Log.d(TAG, "feature config is" + curtainJson.toString());
                // getString throws when "name" is missing; the catch below logs it and the config
                // stays null.
                curtainConfig = new FeatureConfig(curtainJson.getString("name"), curtainJson);
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }

        }
        // Runs after the config is built because it reads the config for the label text.
        setupViews();
    }

    private void onOpenClicked(View view) {
        if (openListener != null) {
            openListener.onOpen();
        }
    }

    private void onCloseClicked(View v) {
        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    private void onStopClicked(View v) {
        if (stopListener != null) {
            stopListener.onStop();
        }
    }

    /**
     * Looks up the views and attaches the click handlers; calling it again rebinds the same
     * handlers.
     */
    public void setupViews() {
        openButton = findViewById(R.id.fragment_curtain_controller_open);
        closeButton = findViewById(R.id.fragment_curtain_controller_close);
        stopButton = findViewById(R.id.fragment_curtain_controller_stop);
        TextView curtainLabel = findViewById(R.id.curtain_widget_name_tv);
        try {
            if (curtainConfig != null) {
                curtainLabel.setText(curtainConfig.getLabel());
            }
        } catch (JSONException e){
            Log.d(TAG, e.toString());
        }

        openButton.setOnClickListener(this::onOpenClicked);
        closeButton.setOnClickListener(this::onCloseClicked);
        stopButton.setOnClickListener(this::onStopClicked);
    }
    public FeatureConfig getCurtainConfig() {
        return curtainConfig;

    }

    /**
     * Any argument may be null; that button's clicks then do nothing.
     */
    public void setCallbacks(OpenListener open, CloseListener close, StopListener stop) {
        openListener = open;
        closeListener = close;
        stopListener = stop;
    }

    /**
     * Only the stored config changes; the label shown keeps its old text.
     */
    public void setCurtainConfig(FeatureConfig curtainConfig) {
        this.curtainConfig = curtainConfig;
    }


}

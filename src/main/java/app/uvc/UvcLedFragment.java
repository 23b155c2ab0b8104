/*
 * Drives the dashboard screen for a UV LED device through a five-step on-screen process. Tapping
 * the power button runs togglePower, which reads the host activity's device state, sends the
 * opposite power value with applyState and marks step 1 done. onEvent then reacts to device state
 * reports, completing step 2 and starting a 30-second countdown for step 3 once power is reported
 * on. The shared currentStep field, set by the markStep methods and resetSteps, decides what each
 * later power report does. The countdown is built in onViewCreated, so it exists only after the
 * view has been created.
 */
package app.uvc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;

import app.device.DeviceBaseActivity;

import app.adapter.BaseDashboardFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class UvcLedFragment extends BaseDashboardFragment {

    private final static String TAG = UvcLedFragment.class.getSimpleName();

    private ImageButton powerButton;
    private ImageView thingIcon;
    private TextView powerOffText;
    private RelativeLayout contentLayout;
    private GradientDrawable gradientBackground;

    //Steps indicators
    private LinearLayout statusLayout;
    private ProgressBar step1Pb;
    private ImageView step1Check;
    private ProgressBar step2Pb;
    private ImageView step2Check;
    private ProgressBar step3Pb;
    private ImageView step3Check;
    private ProgressBar step4Pb;
    private ImageView step4Check;
    private ProgressBar step5Pb;
    private ImageView step5Check;
    private TextView timerText;

    /**
     * Progress marker from 0 to 5: 0 after resetSteps, 1 after the power-on tap, 2 once the device
     * reports power on, 3 when the countdown ends, and 5 when power-off is seen during or after
     * the countdown.
     */
    private int currentStep;

    /**
     * Host activity captured in onCreate; onEvent returns early while it is null, and togglePower
     * calls it directly.
     */
    private DeviceBaseActivity deviceHost;
    private CountDownTimer countDownTimer;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_uvc_led, container, false);

        powerButton = view.findViewById(R.id.fragment_uvc_led_thing_power_control_btn_imageView);
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePower();
            }
        });

        thingIcon = view.findViewById(R.id.fragment_uvc_led_thing_icon_imageView);
        powerOffText = view.findViewById(R.id.fragment_uvc_led_power_off_textView);
        contentLayout = view.findViewById(R.id.fragment_uvc_led_relativeLayout);
        // The gradient is kept in a field so the powered-on UI can restore it later; the solid off
        // colour set a few lines below replaces it as the starting background.
        int[] intColors= {Color.parseColor("#7028e4"), Color.parseColor("#e5b2ca")};
        gradientBackground = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intColors);
        gradientBackground.setCornerRadius(0f);
        contentLayout.setBackground(gradientBackground);
        powerButton.setColorFilter(getResources().getColor(R.color.powerOffColor));
        thingIcon.setVisibility(View.GONE);
        powerOffText.setVisibility(View.VISIBLE);
        contentLayout.setBackgroundColor(getResources().getColor(R.color.feedbackViewOff));

        statusLayout = view.findViewById(R.id.fragment_uvc_led_status_linearLayout);
        step1Pb = view.findViewById(R.id.uvc_proc_step_1_pb);
        step1Check = view.findViewById(R.id.uvc_proc_step_1_check);
        step2Pb = view.findViewById(R.id.uvc_proc_step_2_pb);
        step2Check = view.findViewById(R.id.uvc_proc_step_2_check);
        step3Pb = view.findViewById(R.id.uvc_proc_step_3_pb);
        step3Check = view.findViewById(R.id.uvc_proc_step_3_check);
        step4Pb = view.findViewById(R.id.uvc_proc_step_4_pb);
        step4Check = view.findViewById(R.id.uvc_proc_step_4_check);
        step5Pb = view.findViewById(R.id.uvc_proc_step_5_pb);
        step5Check = view.findViewById(R.id.uvc_proc_step_5_check);
        timerText = view.findViewById(R.id.uvc_proc_timer_tv);

        // Steps are reset only after every step view has been looked up, since resetSteps touches
        // all of them; the status row stays hidden until the user turns power on.
        resetSteps();
        statusLayout.setVisibility(View.INVISIBLE);

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 30-second countdown ticking once a second; startStep3Timer starts it, and it is
        // cancelled on power-off or when the view is torn down.
        countDownTimer = new CountDownTimer(30*1000, 1*1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 29,400 ms left shows as 29.
                long secsLeft = millisUntilFinished / 1000;
                timerText.setText(getString(R.string.fragment_uvc_step_3_tv, String.valueOf(secsLeft)));
            }

            @Override
            public void onFinish() {
                // When the countdown runs out, step 3 is checked and step 4 switches to a spinner,
                // leaving currentStep at 3.
                markStep3Complete();
                showStep4Progress();
            }

        };

    }

    @Override
    public void onDestroyView() {
        // Cancelling stops tick and finish callbacks from writing to the step views after the view
        // is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceHost = (DeviceBaseActivity) getActivity();
        if (deviceHost == null) {
            return;
        }
        currentStep = 0;
    }

    @Override
    public void onEvent(DeviceState deviceState) {
        //Null check
        if (deviceHost == null || deviceState == null) {
            return;
        }
        Log.d(TAG, "Update UI called");
        JSONObject jsonObject = null;
        try {
            // Unreadable or missing settings fall back to an empty object, so the power value
            // below defaults to 0 and the off UI is shown.
            jsonObject = deviceState.getSettingsJson();
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, e.toString());
            jsonObject = new JSONObject();
        }
        int p = jsonObject.optInt("pow", 0);

        Resources resources = null;
        Context context = getContext();
        if (context != null) {
            resources = context.getResources();
        } else {
            Log.w(TAG, "Context lost");
        }
        // Without a context the colour resources can't be read, so the whole update is dropped.
        if (resources == null) {
            return;
        }

        if (p == 0) {
            //UI for turning off power
            powerButton.setColorFilter(resources.getColor(R.color.powerOffColor));
            thingIcon.setVisibility(View.GONE);
            powerOffText.setVisibility(View.VISIBLE);
            contentLayout.setBackgroundColor(resources.getColor(R.color.feedbackViewOff));

            // currentStep 2 or 3 means the countdown was running or had just finished; a power-off
            // then checks the remaining steps and leaves currentStep at 5. Any other step hides
            // the status row and resets it.
            if (currentStep >=2 && currentStep < 4) {
                countDownTimer.cancel();
                markStep3Complete();
                markStep4Complete();
                markStep5Complete();
            } else {
                statusLayout.setVisibility(View.INVISIBLE);
                resetSteps();
            }
        } else {
            //UI for LED on process
            powerButton.setColorFilter(resources.getColor(R.color.powerOnColor));
            thingIcon.setVisibility(View.VISIBLE);
            powerOffText.setVisibility(View.GONE);
            contentLayout.setBackground(gradientBackground);
            // Only the first on report after a tap (currentStep 1) advances to step 2 and starts
            // the timer; later on reports find currentStep at 2 or higher and only refresh the
            // colours.
            if (currentStep == 1) {
                markStep2Complete();
                startStep3Timer();
            }
        }

    }

    private void markStep1Complete() {
        currentStep = 1;
        step1Pb.setVisibility(View.INVISIBLE);
        step1Check.setVisibility(View.VISIBLE);
        step1Check.setImageDrawable(getResources().getDrawable(R.drawable.ic_process_check_violet));
    }

    private void markStep2Complete() {
        currentStep = 2;
        step2Pb.setVisibility(View.INVISIBLE);
        step2Check.setVisibility(View.VISIBLE);
        step2Check.setImageDrawable(getResources().getDrawable(R.drawable.ic_process_check_violet));
    }

    private void markStep3Complete() {
        currentStep = 3;
        step3Pb.setVisibility(View.INVISIBLE);
        step3Check.setVisibility(View.VISIBLE);
        step3Check.setImageDrawable(getResources().getDrawable(R.drawable.ic_process_check_violet));
        // Sets the timer label to 0, whether the countdown ended or was cut short by a power-off.
        timerText.setText(getString(R.string.fragment_uvc_step_3_tv, String.valueOf(0)));
    }

    private void markStep4Complete() {
        currentStep = 4;
        step4Pb.setVisibility(View.INVISIBLE);
        step4Check.setVisibility(View.VISIBLE);
        step4Check.setImageDrawable(getResources().getDrawable(R.drawable.ic_process_check_violet));
    }

    private void markStep5Complete() {
        currentStep = 5;
        step5Pb.setVisibility(View.INVISIBLE);
        step5Check.setVisibility(View.VISIBLE);
        // The last step uses the success icon rather than the violet check used by steps 1 to 4.
        step5Check.setImageDrawable(getResources().getDrawable(R.drawable.ic_process_check_success));
    }

    /**
     * Sets every step to a disabled check with its spinner hidden, and puts the timer label back
     * at 30 to match the countdown length.
     */
    private void resetSteps() {
        currentStep = 0;
        step1Pb.setVisibility(View.INVISIBLE);
        step1Check.setVisibility(View.VISIBLE);
        step1Check.setImageDrawable(getResources().getDrawable(R.drawable.ic_process_check_disabled));
        step2Pb.setVisibility(View.INVISIBLE);
        step2Check.setVisibility(View.VISIBLE);
        step2Check.setImageDrawable(getResources().getDrawable(R.drawable.ic_process_check_disabled));
        step3Pb.setVisibility(View.INVISIBLE);
        step3Check.setVisibility(View.VISIBLE);
        step3Check.setImageDrawable(getResources().getDrawable(R.drawable.ic_process_check_disabled));
        step4Pb.setVisibility(View.INVISIBLE);
        step4Check.setVisibility(View.VISIBLE);
        step4Check.setImageDrawable(getResources().getDrawable(R.drawable.ic_process_check_disabled));
        step5Pb.setVisibility(View.INVISIBLE);
        step5Check.setVisibility(View.VISIBLE);
        step5Check.setImageDrawable(getResources().getDrawable(R.drawable.ic_process_check_disabled));
        timerText.setText(getString(R.string.fragment_uvc_step_3_tv, String.valueOf(30)));
    }

    private void showStep2Progress() {
        step2Pb.setVisibility(View.VISIBLE);
        step2Check.setVisibility(View.INVISIBLE);
    }

    /**
     * Swaps step 3's check for a spinner and starts the countdown; this needs onViewCreated to
     * have built the timer first.
     */
    private void startStep3Timer() {
        step3Pb.setVisibility(View.VISIBLE);
        step3Check.setVisibility(View.INVISIBLE);
        countDownTimer.start();
    }

    private void showStep4Progress() {
        step4Pb.setVisibility(View.VISIBLE);
        step4Check.setVisibility(View.INVISIBLE);
    }

    private void togglePower() {
        //Toggle the power State from current state
        JSONObject targetState = new JSONObject();
        try {
            // The current power comes from the host's stored state, and a missing pow key counts
            // as off. The UI changes at once, before the device confirms through onEvent.
            JSONObject jsonObject = deviceHost.getDeviceState();
            int powerState = jsonObject.optInt("pow", 0);
            if (powerState == 0) {
                targetState.put("pow", 1);
                // Power-on requests also carry 30 under timer, the same number as the local
                // countdown length.
                targetState.put("timer", 30);
                powerButton.setColorFilter(getResources().getColor(R.color.powerOnColor));
                thingIcon.setVisibility(View.VISIBLE);
                powerOffText.setVisibility(View.GONE);
                contentLayout.setBackground(gradientBackground);
                statusLayout.setVisibility(View.VISIBLE);

                resetSteps();
                // Leaves currentStep at 1, so the next on report in onEvent starts step 3.
                markStep1Complete();
                showStep2Progress();
            } else {
                targetState.put("pow", 0);
                // Turning off from the button cancels the countdown and resets the steps, but the
                // status row stays visible until onEvent sees power 0 with currentStep 0.
                countDownTimer.cancel();
                resetSteps();
            }
            deviceHost.applyState(targetState);
        } catch (JSONException e) {
            Log.w(TAG, e.toString());
        }
    }





}

/*
 * Hosts the remote control for one appliance, chosen by the "deviceName" intent extra. onCreate
 * finishes at once if that extra is absent. Otherwise ApplianceTypes.createFragment picks a TV or
 * AC remote fragment, which is placed in the frame layout, and the "isInLearningMode" extra
 * decides whether the learning-mode overlay is shown or hidden. showOnboardingDialog runs a
 * 30-second countdown dialog and keeps its timer in a field so that onDestroy can cancel it.
 */
package app.ixvadex;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galvoza.bratelor.R;

import app.device.BaseActivity;

public class IxvaDexDashboardActivity extends BaseActivity
{

    String deviceName;
    boolean inLearningMode;
    Fragment currentFragment;
    private CountDownTimer signalTimer;

    private static void hideLayout(RelativeLayout relativeLayout, View view)
    {
        relativeLayout.setVisibility(View.GONE);
    }

    private void showFragment(Fragment f)
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Replace drops any fragment already in the frame, so only one remote is shown at a time.
        fragmentTransaction.replace(R.id.activity_ir_remote_dashboard_framelayout, f);
        fragmentTransaction.commit();
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public void showOnboardingDialog(Context context)
    {
        final Dialog mDialog = new Dialog(context);
        mDialog.setContentView(R.layout.dialog_appliance_onboarding_animation);
        mDialog.setCancelable(false);
        Window window = mDialog.getWindow();
        // Without a window, the dialog is neither styled nor shown and no timer starts.
        if (window == null)
            return;
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView mTimeLayout = mDialog.findViewById(R.id.dialog_appliance_onboarding_animation_textview);
        // A one-element array lets the anonymous timer decrement a counter that the enclosing
        // method must hold as effectively final.
        final int[] secondsLeft = {30};
        signalTimer = new CountDownTimer(30000, 1000){

            @Override
            public void onTick(long millisUntilFinished)
            {
                // Each tick decrements first, so the first tick shows 29 sec(s) left; the dialog
                // is dismissed once 30000 ms have elapsed.
                secondsLeft[0]--;
                String msg = "Waiting for signal\n"+ secondsLeft[0] + " sec(s) left";
                mTimeLayout.setText(msg);
            }

            @Override
            public void onFinish()
            {
                mDialog.dismiss();
            }
        }.start();
        mDialog.show();
    }

    /**
     * This overload takes a view: if the view is hidden, it is made visible and the back step is
     * consumed; otherwise normal back handling runs.
     */
    public void onBackPressed(View view)
    {
        if(view.getVisibility()!=View.VISIBLE)
        {
            view.setVisibility(View.VISIBLE);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy()
    {
        // A countdown left running would close its dialog after the screen is gone.
        if (signalTimer != null) signalTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_i_r_remote_dashboard);

        Window window = getWindow();

        // These flags let the content lay out beneath the status bar, and colour 0 makes the bar
        // transparent so the content shows through.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.setStatusBarColor(0);

        if (getIntent() != null && getIntent().getStringExtra("deviceName")!= null)
        {
            deviceName = getIntent().getStringExtra("deviceName");
            inLearningMode= getIntent().getBooleanExtra("isInLearningMode",false);
        }
        else
        {
            finish();
            return;
        }

        // This is null for unrecognised names; the activity then stays open with an empty frame.
        currentFragment = ApplianceTypes.createFragment(deviceName,inLearningMode);
        if(currentFragment!=null)
            showFragment(currentFragment);

        RelativeLayout learningUi = findViewById(R.id.activity_ir_remote_dashboard_learning_mode_layout);
        if(inLearningMode)
        {
            learningUi.setVisibility(View.VISIBLE);
        }
        else
        {
            learningUi.setVisibility(View.GONE);
        }
        ImageView cancelImg = learningUi.findViewById(R.id.dialog_appliance_learning_mode_cancel_imageView);
        cancelImg.setOnClickListener(v-> hideLayout(learningUi, v));

    }
}

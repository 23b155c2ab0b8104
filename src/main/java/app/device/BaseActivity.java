/*
 * Base activity that gives subclasses shared ways to show messages: a custom error dialog held in
 * errorDialog, a Snackbar pinned to the bottom, and toasts. Both dialog methods inflate the same
 * error_custom_dialog layout and store the dialog in one field, so at most one of them is tracked
 * at a time and onStop dismisses whichever is visible. onCreate also runs a root check before any
 * subclass setup.
 */
package app.device;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.internal.common.CommonUtils;
import com.galvoza.bratelor.R;

public abstract class BaseActivity extends AppCompatActivity
{
    /**
     * The one dialog both show methods use; it is replaced on each show and is null before the
     * first call.
     */
    private Dialog errorDialog;

    /**
     * Bound as the OK listener by showErrorDialog; the visibility check makes a repeated tap after
     * dismissal do nothing.
     */
    private void onErrorDialogOk(View view)
    {
        if(errorDialog != null && errorDialog.isShowing())
        {
            errorDialog.dismiss();
        }
    }

    private void onSimpleErrorDialogOk(View view)
    {
        if(errorDialog != null && errorDialog.isShowing())
        {
            errorDialog.dismiss();
        }
    }

    public void showErrorDialog(String message, String info)
    {
        // A dialog shown on an activity that is finishing or destroyed would attach a window that
        // is going away, so the call is skipped.
        if(isFinishing() || isDestroyed()) return;

        // A visible dialog wins: a second call while one is shown drops its message and info.
        if(null != errorDialog && errorDialog.isShowing())
        {
            return;
        }

        errorDialog = new Dialog(this);

        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.setContentView(R.layout.error_custom_dialog);
        Window dialogWindow = errorDialog.getWindow();
        // errorDialog already points at the new dialog here, so after this early return it stays
        // unshown and the next call builds another.
        if(null == dialogWindow) return;

        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        Button okBtn = errorDialog.findViewById(R.id.error_custom_dialog_ok_button);
        TextView tv = errorDialog.findViewById(R.id.error_custom_dialog_title);
        TextView tvSub = errorDialog.findViewById(R.id.error_custom_dialog_subtitle);
        // message fills the title view and info the subtitle; showSimpleErrorDialog fills only the
        // subtitle.
        tv.setText(message);
        tvSub.setText(info);
        okBtn.setOnClickListener(this::onErrorDialogOk);
        errorDialog.show();
    }

    public void showSimpleErrorDialog(String message)
    {
        if(isFinishing() || isDestroyed()) return;

        // Unlike showErrorDialog this does not drop the new message; an earlier visible dialog is
        // dismissed before it is replaced.
        if(null != errorDialog && errorDialog.isShowing())
        {
            errorDialog.dismiss();
        }
        errorDialog = new Dialog(this);

        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.setContentView(R.layout.error_custom_dialog);
        Window dialogWindow = errorDialog.getWindow();
        if(null == dialogWindow) return;

        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        Button okBtn = errorDialog.findViewById(R.id.error_custom_dialog_ok_button);
        TextView tvSub = errorDialog.findViewById(R.id.error_custom_dialog_subtitle);
        tvSub.setText(message);
        okBtn.setOnClickListener(this::onSimpleErrorDialogOk);
        errorDialog.show();
    }

    public void showSnackbar(String message, int duration) {
        View containerView = findViewById(android.R.id.content);
        Snackbar snackbar = Snackbar.make(containerView, message, duration);

        View snackbarContainerView = snackbar.getView();
        // The cast assumes the snackbar's layout params are FrameLayout params, as they are when
        // it sits in a FrameLayout such as the content root; gravity BOTTOM then pins it to the
        // bottom edge.
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) snackbarContainerView.getLayoutParams();
        p.gravity = Gravity.BOTTOM;
        snackbarContainerView.setLayoutParams(p);
        snackbar.setAnimationMode(0);

        snackbar.show();
    }

    public void showToast(int resourceId, int length) {
        // Uses the application context, so the toast is not tied to this activity and can outlive
        // it.
        Toast.makeText(getApplicationContext(), resourceId, length).show();
    }

    public void showToast(String msg, int length) {
        Toast.makeText(getApplicationContext(), msg, length).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finishAffinity does not end this method, so subclass onCreate code that runs after
        // super.onCreate still executes.
        if(CommonUtils.isRooted()) {
            // Close every activity of the app when the check holds
            finishAffinity();
        }
    }

    @Override
    protected void onStop() {
        // Dismissed before super.onStop so the dialog does not stay attached while the activity is
        // hidden; it is not shown again on return.
        if(null != errorDialog && errorDialog.isShowing())
        {
            errorDialog.dismiss();
        }
        super.onStop();
    }
}

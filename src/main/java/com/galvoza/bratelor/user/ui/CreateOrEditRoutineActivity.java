/*
 * Hosts a CreateRoutineFragment for creating a new routine or editing a stored one, chosen by the
 * "action" extra. onCreate resolves the Device2 that getRoutine returns: an empty one when
 * creating, or the stored automation looked up by "id" when editing. It then sets the title and
 * delete icon and shows the fragment through showFragment. Deleting calls the server, and any
 * reply that reaches the response handler leads to the routines list.
 */
package com.galvoza.bratelor.user.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.galvoza.db.dbModels.Device2;
import com.galvoza.bratelor.R;

import app.dashboard.CreateRoutineFragment;
import app.device.AppStore;
import app.device.SessionActivity;
import app.rallelor.api.IaceApi;
import app.navigation.Navigator;

import org.json.JSONException;
import org.json.JSONObject;
import android.widget.Toast;

public class CreateOrEditRoutineActivity extends SessionActivity
{
    private static final String TAG = CreateOrEditRoutineActivity.class.getSimpleName();

    private Device2 routine;
    private Fragment currentFragment;
    TextView titleText;
    ImageView deleteImage;

    private void deleteRoutine() {
        // Uses the routine's id; the delete icon is visible only in edit mode, where the routine
        // came from the store.
        IaceApi.deleteRoutine(getInstance(), routine.getId(),
                response -> onDeleteResponse(response),
                error -> onDeleteError(error));

    }
    private void onDeleteResponse(String response) {
        Log.d(TAG, response);
        // Only a "code" of "STATUS_SUCCESS" removes the automation locally; any other code shows a
        // toast. Every reply that reaches this method, even one that fails to parse, ends by
        // opening the routines list and finishing.
        try {
            JSONObject jsonResp = new JSONObject(response);
            String status = jsonResp.getString("code");
            if(status.equals("STATUS_SUCCESS")) {
                AppStore.removeAutomation(this, routine.getId());
            } else {
                showToast("Couldn't delete Routine, Please try after sometime.", Toast.LENGTH_SHORT);
            }
        }
        catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
        Navigator.openUserRoutines(this);
        finish();
    }
    /**
     * A failed request only shows a toast and leaves the screen open, so delete can be tapped
     * again.
     */
    private void onDeleteError(VolleyError error) {
        showToast("Couldn't delete Routine, Please try after sometime.", Toast.LENGTH_SHORT);
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }
    private void onDeleteClicked(View v) {
        deleteRoutine();
    }
    /**
     * Returns an empty Device2 in create mode and the stored automation in edit mode.
     */
    public Device2 getRoutine()
    {
        return routine;
    }
    public void showFragment(Fragment fragment)
    {
        // replace removes whatever fragment the container held; currentFragment keeps the last one
        // shown.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.activity_create_routine_routine_dashboard_framelayout, fragment);
        transaction.commit();

        currentFragment = fragment;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Without extras the method returns before setContentView, so no views or listeners are
        // set.
        if (extras == null) {
            Log.e(TAG, "No bundle is passed");
            return;
        }

        setContentView(R.layout.activity_create_routine);
        titleText = findViewById(R.id.routine_title_text);
        deleteImage = findViewById(R.id.activity_create_routine_delete_imageview);

        //check if to create a new routine or edit an existing one
        int action = extras.getInt("action", 1);
        // A missing "action" defaults to 1 (create). Any value other than 1 or 2 returns before
        // the listeners and the fragment are set.
        switch (action) {
            case 1: //create a new routine
                titleText.setText(getResources().getString(R.string.create_routine_activity_create_routine_txt));
                deleteImage.setVisibility(View.GONE);
                routine = new Device2(); //empty routine
                break;
            case 2: //action is to edit an existing routine
                String id = extras.getString("id", null);
                // Edit mode needs an id; without one, setup stops here.
                if (id == null) {
                    Log.e(TAG, "No routine id is passed");
                    return;
                }
                try {
                    // toJson is called only for logging, but its JSONException stops setup just as
                    // a missing routine does.
                    routine = AppStore.getAutomation(this, id);
                    if (routine != null) {
                        Log.d(TAG, "routine is my routine = " +routine.toJson().toString());
                    }

                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                    return;
                }
                if (routine == null) {
                    Log.e(TAG, "Saved routine with Id not found = " + id);
                    return;
                }
                titleText.setText(R.string.create_routine_activity_edit_routine_btn);
                deleteImage.setVisibility(View.VISIBLE);
                break;
            default: return;
        }

        ((ImageView)findViewById(R.id.activity_create_routine_back_btn)).setOnClickListener(v -> onBackClicked(v));
        deleteImage.setOnClickListener(v -> onDeleteClicked(v));
        // The fragment is shown last, after routine has been resolved, so it can read it through
        // getRoutine.
        showFragment(new CreateRoutineFragment());
    }
}

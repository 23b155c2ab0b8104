/*
 * Lets the user pick an icon and a name for a routine held by the hosting
 * CreateOrEditRoutineActivity, then saves it to the server and the local store. onCreateView takes
 * the routine from the activity, fills a three-column icon grid and, for a routine that already
 * has an id, switches the screen to edit mode. A tap on the button runs onSaveClicked, which
 * validates the name and icon and then calls saveRoutine. saveRoutine's callbacks either store the
 * routine and open the routines list, or restore the button. The activity reference is shared by
 * all of these and is cleared in onDetach, which is why the callbacks check it.
 */
package app.dashboard;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.db.dbModels.Device2;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.CreateOrEditRoutineActivity;
import com.joanzapata.iconify.widget.IconButton;

import java.util.ArrayList;
import java.util.List;

import app.device.AppStore;
import app.rallelor.api.IaceApi;
import app.navigation.Navigator;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateRoutineIconFragment extends Fragment {
    private static final String TAG = CreateRoutineIconFragment.class.getSimpleName();
    private CreateOrEditRoutineActivity activity;
    private IconButton createButton;

    private List<Integer> getRoutineIcons() {
        List<Integer> icons = new ArrayList<>();
        icons.add(R.drawable.routine_icon_baby_boy);
        icons.add(R.drawable.routine_icon_boy);
        icons.add(R.drawable.routine_icon_breakfast);
        icons.add(R.drawable.routine_icon_candle);
        icons.add(R.drawable.routine_icon_chef);
        icons.add(R.drawable.routine_icon_confetti_1);
        icons.add(R.drawable.routine_icon_eat);
        icons.add(R.drawable.routine_icon_festival);
        icons.add(R.drawable.routine_icon_happy);
        icons.add(R.drawable.routine_icon_living_room);
        icons.add(R.drawable.routine_icon_moon);
        icons.add(R.drawable.routine_icon_pm);
        icons.add(R.drawable.routine_icon_programmer);
        icons.add(R.drawable.routine_icon_rain);
        icons.add(R.drawable.routine_icon_sofa);
        icons.add(R.drawable.routine_icon_stars);
        icons.add(R.drawable.routine_icon_sunrise);
        icons.add(R.drawable.routine_icon_tea_time);
        icons.add(R.drawable.routine_icon_crown);
        icons.add(R.drawable.routine_icon_bed);

        return icons;
    }

    /**********************************************************************************************/
    /******************************** Lifecycle Methods *******************************************/
    /******************************************************************************************/


    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that network callbacks arriving after the fragment leaves its activity can
        // see it is gone and stop.
        activity = null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a CreateOrEditRoutineActivity; any other host throws
        // ClassCastException here. onCreateView relies on this having run first.
        if (activity == null) activity = (CreateOrEditRoutineActivity) getActivity();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_create_routine_p2, container, false);

        Device2 routine = activity.getRoutine();

        RecyclerView iconsRecycler = view.findViewById(R.id.fragment_create_routine_icons_recycler);
        // Three icons per row, so the 20 icons fill seven rows, the last with two.
        iconsRecycler.setLayoutManager(new GridLayoutManager(activity, 3));
        // The adapter also gets the routine's current icon. onSaveClicked later reads
        // routine.getIco() and refuses to save while it is null or empty.
        iconsRecycler.setAdapter(
                new IconPickerAdapter(
                        getRoutineIcons(),
                        activity,
                        routine.getIco()));

        EditText personalizeEditText = view.findViewById(R.id.fragment_create_routine_personalize_edittext);
        TextInputLayout personalizeTextIL = view.findViewById(R.id.fragment_create_routine_personalize_textIL);
        createButton = view.findViewById(R.id.fragment_create_routine_create_btn);

        // A non-null id marks a routine that already exists on the server. The button then reads
        // as a save of changes, and the name field starts with the stored name.
        if (routine.getId() != null) {
            createButton.setText(getString(R.string.create_routine_activity_save_changes_btn));
            personalizeEditText.setText(routine.getName());
        }

        createButton.setOnClickListener(v ->
                onSaveClicked(personalizeEditText, personalizeTextIL, routine, v));

        return view;
    }


    /**********************************************************************************************/
    /********************************** Private Methods *******************************************/
    /******************************************************************************************/

    private void onSaveClicked(EditText editText, TextInputLayout textInputLayout, Device2 routine, View v) {
        // This test runs on the untrimmed text, so whitespace-only input passes here and is caught
        // by the length check below.
        if(editText.getText().toString().isEmpty()) {
            editText.requestFocus();
            textInputLayout.setError(getString(R.string.create_routine_give_routine_name_txt));
            return;
        }

        String name = editText.getText().toString().trim();


        // The length limits apply after trimming. "  ab  " becomes "ab", which has length 2, and
        // is rejected. "   " becomes "", which has length 0, and is also rejected here.
        if (name.length() < 3 || name.length() > 15) {

            editText.requestFocus();
            textInputLayout.setError(getString(R.string.dialog_change_name_minimum_chars_for_name_txt));
            return;
        }

        // The name is written before the icon check, so the routine keeps the new name even when
        // the save stops for a missing icon.
        routine.setName(name);

        if (routine.getIco() ==null || routine.getIco().isEmpty()) {
            activity.showToast(getString(R.string.create_routine_please_select_routine_icon_txt), Toast.LENGTH_LONG);
            return;
        }

        // Disabling the button blocks a second request while this one is pending. Both failure
        // callbacks enable it again and restore the label that matches the routine's id.
        createButton.setEnabled(false);
        if(routine.getId() == null) {
            createButton.setText(getString(R.string.create_room_activity_creating_btn_txt));
        } else {
            createButton.setText(getString(R.string.dialog_change_room_btn_txt));
        }
        saveRoutine(routine);
    }


    private void saveRoutine(final Device2 routine) {
        try {
            // The routine is sent as the JSON from toJson(). If toJson throws, the outer catch
            // only logs the error and no request is made.
            IaceApi.setRoutine(activity.getInstance(), routine.toJson(), new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    Log.d(TAG, s);
                    // A fragment left before the answer came has no activity to update.
                    if (activity == null) return;
                    try {
                        JSONObject obj = new JSONObject(s);
                        // The reply must carry an "id". For a new routine this assigns its first
                        // id. If "id" is missing, getString throws, the id stays as it was, and
                        // the catch below picks the button label from that id.
                        routine.setId(obj.getString("id"));

                        // A routine the store doesn't hold yet is inserted; an edited one is
                        // updated.
                        if (AppStore.getAutomation(activity, routine.getId()) == null) {
                            AppStore.saveAutomation(activity, routine);
                        } else {
                            AppStore.updateAutomation(activity, routine);
                        }
                        // The routines list opens only after the routine is in the local store.
                        Navigator.openUserRoutines(activity);

                    } catch (JSONException e) {
                        activity.showToast(getString(R.string.create_routine_activity_routine_error_try_again_txt), Toast.LENGTH_SHORT);
                        createButton.setEnabled(true);
                        if(routine.getId() != null) {
                            createButton.setText(getString(R.string.create_routine_activity_save_changes_btn));
                        } else {
                            createButton.setText(getString(R.string.create_routine_activity_create_routine_txt));
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e(TAG, volleyError.toString());
                    // Same guard as in onResponse: without an attached activity there is no button
                    // or toast to update.
                    if (activity == null) return;
                    // The button is enabled again with its create or save label, so the user can
                    // retry.
                    createButton.setEnabled(true);
                    if(routine.getId() != null) {
                        createButton.setText(getString(R.string.create_routine_activity_save_changes_btn));
                    } else {
                        createButton.setText(getString(R.string.create_routine_activity_create_routine_txt));
                    }
                    activity.showToast(getString(R.string.create_routine_activity_routine_error_try_again_txt), Toast.LENGTH_SHORT);
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

    }
}

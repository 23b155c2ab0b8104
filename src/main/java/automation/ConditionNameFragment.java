/*
 * Shows the condition name chosen on the previous screen as a heading and lists its
 * sub-conditions, without icons, through ConditionListAdapter. It reads the static
 * CreateAutomationRoutineActivity.routineName, so that field must be set before this fragment is
 * created. When the field is empty in onCreate, the fragment asks the activity to show
 * AutomationRoutineFragment in its place.
 */
package automation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.automation.CreateAutomationRoutineActivity;

import java.util.ArrayList;
import java.util.List;

public class ConditionNameFragment extends Fragment {

    CreateAutomationRoutineActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (CreateAutomationRoutineActivity) getActivity();
        // A null routineName would throw NullPointerException here; only the empty string sends
        // the user back to the first list.
        if (CreateAutomationRoutineActivity.routineName.equals("")) {
            if (activity != null) {
                activity.showFragment(new AutomationRoutineFragment());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_automated_routine_select_condition_delta, container, false);

        TextView routineNameText = view.findViewById(R.id.CreateAutomatedRoutineSelectConditionsDelta_SelectConditionName_textView);
        // The heading is whatever ConditionListAdapter.onItemClick stored, such as "Change in
        // Weather".
        routineNameText.setText(CreateAutomationRoutineActivity.routineName);

        RecyclerView recyclerView = view.findViewById(R.id.CreateAutomatedRoutineSelectConditionsDelta_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        List<String> conditionNames = getConditionNames();
        // Passing null for the icons makes the adapter hide each row's icon view.
        recyclerView.setAdapter(new ConditionListAdapter(conditionNames, null, activity));

        return view;
    }

    List<String> getConditionNames() {
        List<String> list = new ArrayList<>();

        list.add("Temperature");
        list.add("Humidity");
        list.add("Weather");
        list.add("Sunrise / Sunset");
        list.add("Wind Speed");

        return list;
    }
}

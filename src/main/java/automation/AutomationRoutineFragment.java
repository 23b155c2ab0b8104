/*
 * Shows the first step of building an automation routine: a vertical list of four trigger kinds,
 * each with its own icon, handled by ConditionListAdapter. The host activity is captured in
 * onCreate and then passed to the adapter in onCreateView, so the fragment must be hosted by
 * CreateAutomationRoutineActivity. Names and icons are two separate lists that the adapter pairs
 * by index.
 */
package automation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.automation.CreateAutomationRoutineActivity;

import java.util.ArrayList;
import java.util.List;

public class AutomationRoutineFragment extends Fragment{

    CreateAutomationRoutineActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if another activity hosts this fragment; it runs
        // before onCreateView so the adapter gets the activity.
        activity = (CreateAutomationRoutineActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_create_automated_routine_select_conditions, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.CreateAutomatedRoutineSelectConditions_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        // Both lists hold four entries in matching order, so row 0 shows ic_fan_temp with "Change
        // in Weather".
        List<Integer> conditionIcons = getConditionIcons();
        List<String> conditionNames = getConditionNames();
        recyclerView.setAdapter(new ConditionListAdapter(conditionNames, conditionIcons, activity));

        return view;
    }

    /**
     * The order here must follow getConditionNames, because the adapter reads icons.get(position)
     * for the name at the same position.
     */
    private List<Integer> getConditionIcons() {
        List<Integer> list = new ArrayList<>();

        list.add(R.drawable.ic_fan_temp);
        list.add(R.drawable.ic_location_outline);
        list.add(R.drawable.ic_tap_to_run);
        list.add(R.drawable.ic_bulb_outline);

        return list;
    }

    private List<String> getConditionNames() {
        List<String> list = new ArrayList<>();

        list.add("Change in Weather");
        list.add("Change in Location");
        list.add("Tap to Run");
        list.add("When device status changes");

        return list;
    }
}

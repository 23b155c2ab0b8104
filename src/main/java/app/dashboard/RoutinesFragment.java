/*
 * Builds the routines screen of the user dashboard. Two buttons open the create-routine and
 * create-automation screens through Navigator. A ViewPager holds a single RoutinesFragment2 page
 * titled with the tap-to-run string. The host activity is captured in onCreate and used by both
 * button handlers.
 */
package app.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.UserDashboardActivity;

import app.navigation.Navigator;

public class RoutinesFragment extends CallbackFragment {

    private static final String TAG = RoutinesFragment.class.getSimpleName();
    private UserDashboardActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Casts the host, so this fragment must be attached to a UserDashboardActivity or this
        // line throws ClassCastException.
        activity = (UserDashboardActivity) getActivity();
    }

    //On add routine button click
    private void onNewRoutineClick(View v) {

        Navigator.openCreateRoutine(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_user_routines, container, false);
        ImageView addRoutine = view.findViewById(R.id.fragment_user_routines_new_imageView);
        addRoutine.setOnClickListener(this::onNewRoutineClick);
        view.findViewById(R.id.fragment_user_routines_new_automation_button).setOnClickListener(v -> Navigator.openCreateAutomation(activity));

        ViewPager viewPager = view.findViewById(R.id.fragment_user_routines_viewPager);
        // Uses the child fragment manager for the pager pages.
        RoutinePagerAdapter adapter = new RoutinePagerAdapter(getChildFragmentManager());
        // Only one page is added before the adapter is set, so the pager shows a single page.
        adapter.addFragment(new RoutinesFragment2(), getString(R.string.fragment_user_routine_tap_to_run_tv));
        viewPager.setAdapter(adapter);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The three callback actions from CallbackFragment are accepted here and do nothing.
     */
    @Override
    public void onPrimaryAction(String action) {

    }

    @Override
    public void onSecondaryAction(String action) {

    }

    @Override
    public void onTertiaryAction(String action) {

    }
}

/*
 * Builds an air-conditioner remote screen. It inflates the layout, finds the plus, minus, flow,
 * mode and power CustomIRButton views, gives each one an icon, and puts the host activity's device
 * name in the title. The back image sends the user back through the host activity. The fragment
 * has to be attached to an IxvaDexDashboardActivity, because onCreate casts the activity to that
 * type and onCreateView reads it.
 */
package app.belrevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.irBlaster.CustomIRButton;

import app.ixvadex.BaseFragment;
import app.ixvadex.IxvaDexDashboardActivity;

public class AcRemoteFragment extends BaseFragment
{

    CustomIRButton flowButton;
    CustomIRButton powerButton;
    CustomIRButton modeButton;
    CustomIRButton plusButton;
    CustomIRButton minusButton;
    TextView titleText;
    IxvaDexDashboardActivity host;
    boolean showTitle;

    TextView tempDisplay;

    /**
     * Android recreates fragments through a public no-argument constructor. This one leaves
     * showTitle at its default of false.
     */
    public AcRemoteFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ac_remote_ir_blaster, container, false);

        plusButton = view.findViewById(R.id.fragment_ac_remote_plus);
        plusButton.setRemoteIcon(R.drawable.ic_ir_add);

        minusButton = view.findViewById(R.id.fragment_ac_remote_minus);
        minusButton.setRemoteIcon(R.drawable.ic_ir_minus);

        flowButton = view.findViewById(R.id.fragment_ac_remote_flow);
        flowButton.setRemoteIcon(R.drawable.ic_ir_ac_flow);

        modeButton = view.findViewById(R.id.fragment_ac_remote_mode);
        modeButton.setRemoteIcon(R.drawable.ic_ir_ac_mode);

        powerButton = view.findViewById(R.id.fragment_ac_remote_power);
        powerButton.setRemoteIcon(R.drawable.ic_ir_power);

        tempDisplay = view.findViewById(R.id.fragment_ac_remote_temp_display_tv);

        titleText = view.findViewById(R.id.fragment_ac_remote_ir_blaster_title_textview);
        // host is set in onCreate, which runs before onCreateView, so it is non-null here as long
        // as the activity is an IxvaDexDashboardActivity.
        titleText.setText(host.getDeviceName());

        ImageView backButton = view.findViewById(R.id.fragment_ac_remote_ir_blaster_back_image);
        // The clicked view is passed on, but onBackClicked ignores it and hands back navigation to
        // the host activity.
        backButton.setOnClickListener(view1 -> onBackClicked(view1));


        return view;
    }

    private void onBackClicked(View v)
    {
        host.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException under any other activity type. The stored host is
        // read later by the view setup and the back handler.
        host = (IxvaDexDashboardActivity) getActivity();
    }

    public AcRemoteFragment(boolean showTitle)
    {
        // The flag lives only in this field, not in the arguments bundle, so a fragment recreated
        // by the framework comes back with false.
        this.showTitle = showTitle;
    }
}

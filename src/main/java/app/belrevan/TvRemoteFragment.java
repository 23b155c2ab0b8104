/*
 * Builds a TV remote screen with two panels that alternate. One is a keypad ConstraintLayout with
 * power, menu, home, mute, back, 123, direction pad, channel and volume controls; the other is a
 * RecyclerView grid filled by IrButtonAdapter. onCreate stores the host activity, onCreateView
 * finds the views and puts the keypad and grid into static fields, and onViewCreated attaches the
 * grid's adapter and the remaining listeners. The static toggleKeypad swaps which panel is
 * visible; it is called by the "More" button and by the adapter's last grid cell. Long presses on
 * power, home and menu open the onboarding dialog only when longPressEnabled is true.
 */
package app.belrevan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.irBlaster.CustomIRButton;

import app.ixvadex.ApplianceTypes;
import app.ixvadex.BaseFragment;
import app.ixvadex.DoubleClickListener;
import app.ixvadex.IxvaDexDashboardActivity;

public class TvRemoteFragment extends BaseFragment
{

    /**
     * These fields are static so toggleKeypad can reach them without a fragment reference. They
     * hold the views of the most recently created view hierarchy, and nothing here resets them.
     */
    private static RecyclerView recyclerView;
    private static ConstraintLayout keypadLayout;
    private CustomIRButton powerButton;
    private CustomIRButton menuButton;
    private CustomIRButton homeButton;

    private boolean longPressEnabled;
    private IxvaDexDashboardActivity host;

    // Swaps visibility between the constraint layout and the button grid
    public static void toggleKeypad()
    {
        // Both fields stay null until onCreateView has run; before that the call does nothing.
        if (keypadLayout != null && recyclerView != null)
        {
            // Any visibility other than VISIBLE counts as hidden, so from GONE or INVISIBLE the
            // next call shows the keypad and hides the grid.
            if (keypadLayout.getVisibility() == View.VISIBLE)
            {
                keypadLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            else
            {
                keypadLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This constructor leaves longPressEnabled false. The power, home and menu long-press handlers
     * then return false and do not consume the event.
     */
    public TvRemoteFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tv_remote_ir_blaster, container, false);

        menuButton = view.findViewById(R.id.fragment_tv_remote_ir_blaster_menu_imageView);
        menuButton.setRemoteIcon(R.drawable.ic_ir_menu);
        menuButton.setButtonLabel(" ");

        homeButton = view.findViewById(R.id.fragment_tv_remote_ir_blaster_home_imageView);
        homeButton.setRemoteIcon(R.drawable.ic_ir_home);
        homeButton.setButtonLabel(" ");

        powerButton = view.findViewById(R.id.fragment_tv_remote_ir_blaster_power_imageView);
        powerButton.setRemoteIcon(R.drawable.ic_ir_power);
        powerButton.setButtonLabel(" ");

        // After this assignment, every toggleKeypad call acts on this instance's keypad.
        keypadLayout = view.findViewById(R.id.fragment_tv_Remote_ir_blaster_constraint_layout);

        ImageView backButton = view.findViewById(R.id.fragment_tv_remote_ir_blaster_back_image);
        backButton.setOnClickListener(view1 -> onBackClicked(view1));

        TextView titleText = view.findViewById(R.id.fragment_tv_remote_ir_blaster_title_textview);
        // This reads the host stored in onCreate. The same device name later decides whether the
        // grid shows media controls.
        titleText.setText(host.getDeviceName());

        CustomIRButton muteButton = view.findViewById(R.id.fragment_tv_remote_ir_blaster_mute_imageView);
        muteButton.setRemoteIcon(R.drawable.ic_ir_mute);
        muteButton.setOnClickListener(view1 -> onMuteClicked(view1));
        // The mute, back and 123 long-press handlers always return true, so the long press is
        // consumed regardless of longPressEnabled.
        muteButton.setOnLongClickListener(view1 -> onMuteLongClick(view1));

        CustomIRButton backIrButton = view.findViewById(R.id.fragment_tv_remote_ir_blaster_back_imageView);
        backIrButton.setButtonLabel("Back");
        backIrButton.setOnClickListener(view1 -> onBackButtonClicked(view1));
        backIrButton.setOnLongClickListener(view1 ->onBackLongClick(view1));

        CustomIRButton numPadButton = view.findViewById(R.id.fragment_tv_remote_ir_blaster_123_imageView);
        numPadButton.setButtonLabel("123");
        numPadButton.setOnClickListener(view1 -> onNumpadClicked(view1));
        numPadButton.setOnLongClickListener(view1 ->onNumpadLongClick(view1));

        // The direction pad, channel and volume controls sit inside sub-layouts. The channel and
        // volume layouts reuse the same child ids, so each lookup searches inside its own parent
        // to get the right view.
        View okButtonLayout = view.findViewById(R.id.fragment_tv_remote_ir_blaster_ok_button_layout);

        ImageView megaOkButton = okButtonLayout.findViewById(R.id.ir_blaster_ok_mega_btn);
        TextView topVerticalButton = okButtonLayout.findViewById(R.id.ir_blaster_vertical_button_top);
        TextView bottomVerticalButton = okButtonLayout.findViewById(R.id.ir_blaster_vertical_button_bottom);
        TextView leftHorizontalButton = okButtonLayout.findViewById(R.id.ir_blaster_vertical_button_left);
        TextView rightHorizontalButton = okButtonLayout.findViewById(R.id.ir_blaster_vertical_button_right);


        View channelLayout = view.findViewById(R.id.fragment_tv_ir_blaster_channel_layout);
        TextView channelPlusButton = channelLayout.findViewById(R.id.ir_blaster_vertical_button_plus);
        TextView channelMinusButton = channelLayout.findViewById(R.id.ir_blaster_vertical_button_minus);
        TextView channelLabel = channelLayout.findViewById(R.id.ir_blaster_vertical_button_label);
        channelLabel.setText("Channel");

        View volumeLayout = view.findViewById(R.id.fragment_tv_ir_blaster_volume_layout);
        TextView volumePlusButton = volumeLayout.findViewById(R.id.ir_blaster_vertical_button_plus);
        TextView volumeMinusButton = volumeLayout.findViewById(R.id.ir_blaster_vertical_button_minus);
        TextView volumeLabel = volumeLayout.findViewById(R.id.ir_blaster_vertical_button_label);
        volumeLabel.setText("Volume");

        // Only the reference is stored here; the layout manager and adapter are attached in
        // onViewCreated.
        recyclerView = view.findViewById(R.id.fragment_tv_remote_ir_blaster_recycler_view);

        return view;
    }

    private void onBackClicked(View view)
    {
        host.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The cast requires an IxvaDexDashboardActivity. onCreateView and onViewCreated both
        // dereference host, so this step must happen first.
        host = (IxvaDexDashboardActivity) getActivity();
    }

    private static void onMuteClicked(View view)
    {

    }

    private static boolean onMuteLongClick(View view)
    {

        return true;
    }

    private static void onBackButtonClicked(View view)
    {

    }

    private static boolean onBackLongClick(View view)
    {
        return true;
    }

    private static void onNumpadClicked(View view)
    {

    }

    private static boolean onNumpadLongClick(View view)
    {
        return true;
    }

    private static void onPowerClicked(View view)
    {

    }

    /**
     * When long presses are disabled, returning false leaves the press unhandled, so Android
     * performs the normal click when the finger lifts.
     */
    private boolean onPowerLongClick(View view)
    {
        if (longPressEnabled)
        {
            // The fragment's context is passed as the dialog context, whereas the adapter passes
            // the host activity itself.
            host.showOnboardingDialog(getContext());
            return true;
        }
        return false;
    }

    private static void onHomeClicked(View view)
    {

    }

    private boolean onHomeLongClick(View view)
    {
        if (longPressEnabled)
        {
            host.showOnboardingDialog(getContext());
            return true;
        }
        return false;
    }

    private boolean onMenuLongClick(View view)
    {
        if (longPressEnabled)
        {
            host.showOnboardingDialog(getContext());
            return true;
        }
        return false;
    }

    /**
     * Being static, this toggles whichever views the static fields last received, not necessarily
     * this instance's.
     */
    private static void onMoreClicked(View view)
    {
        toggleKeypad();
    }


    /**
     * The flag gates the three long-press handlers and is also handed to the menu button's
     * DoubleClickListener.
     */
    public TvRemoteFragment(boolean longPressEnabled)
    {
        this.longPressEnabled = longPressEnabled;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);


        // With three columns, the 12 grid labels make 4 rows. With media controls there are 15
        // labels and 5 rows, and rewind, play and next fill the top row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // Media controls appear only when the device name exactly equals
        // ApplianceTypes.getTypeName(1). Labels are on and edit mode is off.
        recyclerView.setAdapter(new IrButtonAdapter(host, true, host.getDeviceName().equals(ApplianceTypes.getTypeName(1)), false));

        menuButton.setOnClickListener(new DoubleClickListener(longPressEnabled)
        {
            @Override
            public void onSingleClick(View v)
            {

            }

            @Override
            public void onDoubleClick(View v)
            {

            }
        });

        // The long-press handler is set separately from the DoubleClickListener and follows the
        // same longPressEnabled rule as home and power.
        menuButton.setOnLongClickListener(view1 -> onMenuLongClick(view1));

        homeButton.setOnClickListener(view1 -> onHomeClicked(view1));
        homeButton.setOnLongClickListener(view1 -> onHomeLongClick(view1));

        powerButton.setOnClickListener(view1 -> onPowerClicked(view1));
        powerButton.setOnLongClickListener(view1 ->  onPowerLongClick(view1));

        // The view passed in here is the one onCreateView returned, so this lookup searches the
        // same hierarchy as the other buttons.
        CustomIRButton moreButton = view.findViewById(R.id.fragment_tv_remote_ir_blaster_more_imageView);
        moreButton.setButtonLabel("More");
        moreButton.setOnClickListener(view1 -> onMoreClicked(view1));
    }

}

/*
 * Runs a step-by-step appliance onboarding screen built from six card views, with only one card
 * shown at a time. onCreate binds the cards and opens device selection. A device click in
 * DeviceTypeAdapter calls showInstructionStep, and its continue button leads to showDiyStep, which
 * lists brands. A brand click in BrandAdapter calls showModelStep, and a model click in
 * ModelAdapter calls showSixthStep. The adapters hold this activity and call its package-visible
 * or public step methods, so every step change goes through showStep.
 */
package appliance.onboarding;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ixvadex.ApplianceTypes;
import app.navigation.Navigator;

import com.galvoza.bratelor.R;

import java.util.ArrayList;
import java.util.List;

public class ApplianceOnboardingActivity extends AppCompatActivity {

  /**
   * Bound in onCreate before the first step is shown. showStep dereferences all six cards, so each
   * layout id must exist or the first call fails with a NullPointerException.
   */
  CardView stepOneCard;
  CardView stepTwoCard;
  CardView stepThreeCard;
  CardView stepFourCard;
  CardView stepFiveCard;
  CardView stepSixCard;

  private List<String> loadBrands(String applianceType) {

    return new ArrayList<>();
  }

  private List<String> loadModels(String applianceType) {

    return new ArrayList<>();
  }

  /**
   * Hides all six cards, then shows the one that matches stepCard by reference. A view that is
   * none of the six leaves every card hidden.
   */
  void showStep(CardView stepCard) {
    stepOneCard.setVisibility(View.GONE);
    stepTwoCard.setVisibility(View.GONE);
    stepThreeCard.setVisibility(View.GONE);
    stepFourCard.setVisibility(View.GONE);
    stepFiveCard.setVisibility(View.GONE);
    stepSixCard.setVisibility(View.GONE);

    if (stepCard == stepOneCard) {
      stepOneCard.setVisibility(View.VISIBLE);
    } else if (stepCard == stepTwoCard) {
      stepTwoCard.setVisibility(View.VISIBLE);
    } else if (stepCard == stepThreeCard) {
      stepThreeCard.setVisibility(View.VISIBLE);
    } else if (stepCard == stepFourCard) {
      stepFourCard.setVisibility(View.VISIBLE);
    } else if (stepCard == stepFiveCard) {
      stepFiveCard.setVisibility(View.VISIBLE);
    } else if (stepCard == stepSixCard) {
      stepSixCard.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Fills the fifth card for the chosen device and brand. The model list is loaded by brand, and
   * the icon is looked up by device name. Each call installs a new adapter and layout manager on
   * the same recycler, replacing the previous list.
   */
  void showModelStep(String deviceName, String brand) {

    showStep(stepFiveCard);

    ImageView deviceImageView =
        findViewById(R.id.activity_appliance_onboarding_fifthstep_device_imageview);

    TextView instructionsText =
        findViewById(R.id.activity_appliance_onboarding_fifthstep_device_instructions);

    TextView deviceNameText =
        findViewById(R.id.activity_appliance_onboarding_fifthstep_device_name);

    RecyclerView modelRecycler =
        findViewById(R.id.activity_appliance_onboarding_fifthstep_device_model_recyclerView);

    deviceImageView.setImageDrawable(
        ContextCompat.getDrawable(
            ApplianceOnboardingActivity.this,
            ApplianceTypes.getApplianceIcon(deviceName)));

    deviceNameText.setText(deviceName);

    modelRecycler.setLayoutManager(new LinearLayoutManager(ApplianceOnboardingActivity.this));

    ModelAdapter modelAdapter =
        new ModelAdapter(
            deviceName,
            brand,
            loadModels(brand),
            ApplianceOnboardingActivity.this);

    modelRecycler.setAdapter(modelAdapter);
  }

  /**
   * Entry step, also reached by onBackPressed only through showStep. Calling it again builds a
   * fresh DeviceTypeAdapter over the type ids.
   */
  void showDeviceSelection() {
    showStep(stepOneCard);
    RecyclerView deviceSelectView =
        findViewById(R.id.activity_appliance_onboarding_device_select_recyclerview);

    deviceSelectView.setLayoutManager(
        new LinearLayoutManager(ApplianceOnboardingActivity.this));

    DeviceTypeAdapter adapter = new DeviceTypeAdapter(ApplianceOnboardingActivity.this);
    deviceSelectView.setAdapter(adapter);
  }

  /**
   * Continue handler for the instruction card. It moves on to the brand step with the same type id
   * and device name.
   */
  private void onContinueClicked(int typeId, String deviceName, View view) {

    showDiyStep(typeId, deviceName);
  }

  /**
   * Third card: the device icon and name, a brand list loaded for the device name, and a
   * do-it-yourself row. Brand clicks go to showModelStep through BrandAdapter.
   */
  void showDiyStep(int typeId, String deviceName) {

    showStep(stepThreeCard);

    ImageView deviceImageView =
        findViewById(R.id.activity_appliance_select_onboarding_device_imageview);

    TextView deviceNameText =
        findViewById(R.id.activity_appliance_select_onboarding_device_name);

    LinearLayout diyLayout =
        findViewById(R.id.activity_appliance_select_onboarding_device_do_it_yourself);

    RecyclerView selectBrandsRecycler =
        (RecyclerView)
            findViewById(
                R.id.activity_appliance_select_onboarding_device_select_brand_list_recycler);

    deviceImageView.setImageDrawable(
        ContextCompat.getDrawable(
            ApplianceOnboardingActivity.this, ApplianceTypes.getApplianceIcon(deviceName)));

    deviceNameText.setText(deviceName);

    selectBrandsRecycler.setLayoutManager(
        new LinearLayoutManager(ApplianceOnboardingActivity.this));

    BrandAdapter brandAdapter =
        new BrandAdapter(
            loadBrands(deviceName),
            ApplianceOnboardingActivity.this,
            deviceName);
    selectBrandsRecycler.setAdapter(brandAdapter);

    // setOnClickListener replaces any earlier listener, so the row opens learning mode for the
    // device shown most recently.
    diyLayout.setOnClickListener(v -> onDiyClicked(deviceName, v));
  }

  private void onDiyClicked(String deviceName, View view) {

    Navigator.openLearningMode(ApplianceOnboardingActivity.this, deviceName, true);
    // The activity is finished after opening learning mode, so back from there does not return to
    // onboarding.
    finish();
  }

  /**
   * Second card, opened by DeviceTypeAdapter. The continue listener is rebound on each call,
   * capturing this typeId and deviceName for showDiyStep.
   */
  public void showInstructionStep(int typeId, String deviceName) {

    showStep(stepTwoCard);

    ImageView imageView =
        findViewById(R.id.activity_appliance_onboarding_device_imageview);
    TextView deviceNameText = findViewById(R.id.activity_appliance_onboarding_device_name);
    TextView instructionsText =
        findViewById(R.id.activity_appliance_onboarding_device_instructions);
    Button continueButton =
        findViewById(R.id.activity_appliance_onboarding_device_continue_button);
    continueButton.setOnClickListener(v -> onContinueClicked(typeId,deviceName, v));

    imageView.setImageDrawable(
        ContextCompat.getDrawable(
            ApplianceOnboardingActivity.this, ApplianceTypes.getApplianceIcon(deviceName)));

    // The device name is passed as the format argument of the brief-instruction string resource.
    instructionsText.setText(
        getString(R.string.activity_add_appliance_onboarding_brief_instruction, deviceName));

    deviceNameText.setText(deviceName);
  }

  /**
   * Shows the sixth step card and fills the device image and name.
   */
  public void showSixthStep(String deviceName, String brand, String model) {

    showStep(stepSixCard);

    ImageView deviceImageView =
        findViewById(R.id.activity_appliance_onboarding_sixthstep_device_imageview);

    TextView deviceNameText =
        findViewById(R.id.activity_appliance_onboarding_sixthstep_device_name);

    ImageView deviceModelImageView =
        findViewById(R.id.activity_appliance_onboarding_sixthstep_device_model_recyclerView);

    deviceImageView.setImageDrawable(
        ContextCompat.getDrawable(
            ApplianceOnboardingActivity.this, ApplianceTypes.getApplianceIcon(deviceName)));

    deviceNameText.setText(deviceName);
  }

  @Override
  public void onBackPressed() {

    // Back from any later card jumps straight to the first card, not to the previous step. Only
    // when the first card is visible does the default back handling run.
    if (stepOneCard.getVisibility() != View.VISIBLE) {

      showStep(stepOneCard);
      return;
    }

    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_appliance_onboarding);

    Window w = getWindow();
    // The layout flags let the content extend under the status bar, and the transparent colour
    // keeps that area see-through.
    w.getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    w.setStatusBarColor(Color.TRANSPARENT);

    stepOneCard = findViewById(R.id.activity_appliance_onboarding_stepone_cardview);
    stepTwoCard = findViewById(R.id.activity_appliance_onboarding_steptwo_cardview);
    stepThreeCard =
        findViewById(R.id.activity_appliance_onboarding_stepthree_cardview);
    stepFourCard = findViewById(R.id.activity_appliance_onboarding_stepfour_cardview);
    stepFiveCard = findViewById(R.id.activity_appliance_onboarding_stepfive_cardview);
    stepSixCard = findViewById(R.id.activity_appliance_onboarding_stepsixth_cardview);
    // Must come after all six cards are assigned, because showStep touches every one of them.
    showDeviceSelection();

  }
}

package com.galvoza.bratelor.user.ui.automation;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galvoza.bratelor.R;

import automation.AutomationRoutineFragment;

public class CreateAutomationRoutineActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_create_automation_routine);
    showFragment(new AutomationRoutineFragment());
  }



  /**
   * invoked when switching between fragments.
   */
  public void showFragment(Fragment fragment) {
    // The fragment is placed in the app bar frame layout and is not added to any back stack here.
    FragmentTransaction transaction = getSupportFragmentManager()
      .beginTransaction();
    // Replace whatever is in the container view with this fragment
    transaction.replace(R.id.CreateAutomatedRoutineActivity_appbar_framelayout, fragment);
    // Commit the transaction
    transaction.commit();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    getFragmentManager().popBackStack();

  }

  /**
   * Static, so it is shared by every instance and outlives this activity; it is never set or read
   * in this class.
   */
  public static String routineName;

}

package com.galvoza.bratelor.user.ui;

import static com.galvoza.bratelor.TestSupport.await;
import static com.galvoza.bratelor.TestSupport.call;
import static com.galvoza.bratelor.TestSupport.dashboard;
import static com.galvoza.bratelor.TestSupport.findText;
import static com.galvoza.bratelor.TestSupport.logIn;
import static com.galvoza.bratelor.TestSupport.next;
import static com.galvoza.bratelor.TestSupport.shows;
import static com.galvoza.bratelor.TestSupport.splash;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.galvoza.base.AlexaAppLinkingActivity;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.TestSupport;
import com.galvoza.bratelor.user.ui.wifiMesh.CreateMeshActivity;
import com.galvoza.bratelor.user.ui.wifiMesh.ManageMeshActivity;
import com.galvoza.bratelor.user.ui.wifiMesh.MeshDashboardActivity;
import com.galvoza.db.dbModels.Device;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.device.AppStore;
import app.rallelor.api.IaceApi;
import stubs.cloud.CloudStandIn;
import stubs.device.MqttDevice;

/** Sharing, notifications, a callback request, Alexa linking and Wi-Fi meshes, through their screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class SharingAndNotificationsTest {

    private static CloudStandIn cloud;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = TestSupport.startCloud();
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    /** The row of a list that shows this text: the child of the RecyclerView that holds it. */
    private static View rowOf(View text) {
        while (!(text.getParent() instanceof RecyclerView)) text = (View) text.getParent();
        // Callers must pass a view inside a RecyclerView, because the loop only stops when the
        // parent is one. The returned view is the list item that receives row clicks.
        return text;
    }

    /**
     * Signs in and returns the dashboard reached through the splash screen. Sign-ins after the
     * first one find activities left queued by earlier steps.
     */
    private UserDashboardActivity signIn(String email, String password) throws Exception {
        logIn(email, password, true);
        while (shadowOf(app).getNextStartedActivity() != null) ; // screens opened before this sign-in
        return dashboard(splash());
    }

    /** The power control of a thing's card on the home tab (found afresh: lists rebind). */
    private static View powerOf(Activity home, String name) {
        // Starts from the text view showing the name and climbs until an ancestor contains the
        // power control, so the result belongs to the card holding that name.
        View card = findText(home.getWindow().getDecorView(), name);
        while (card.findViewById(R.id.viewholder_user_things_card_power_relativeLayout) == null) card = (View) card.getParent();
        return card.findViewById(R.id.viewholder_user_things_card_power_relativeLayout);
    }

    /**
     * Linear scan of the app's stored things that returns the first device with this udid, or null
     * when none matches. The null result is what lets later steps detect that a device has left
     * the store.
     */
    private static Device thing(Activity a, String udid) {
        for (Device d : AppStore.getAllThings(a)) if (d.getUdid().equals(udid)) return d;
        return null;
    }

    /**
     * The steps share accounts, device 100504 and the mesh id, and each assumes the cloud state
     * left by the step before. For example, the second account only sees the plug because the
     * first block shared it.
     */
    @Test
    public void shareNotifyCallBackLinkAlexaAndManageAMesh() throws Exception {
        UserDashboardActivity demo = signIn("demo@example.com", "Demo1234");
        await(() -> shows(demo, "Kettle Plug"));

        // Share the plug from its quick actions: a malformed or empty email is refused first.
        demo.showQuickActionsDialog(thing(demo, "100504"), new TextView(demo));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_device_quick_actions_shareThisDevice_linearLayout).performClick();
        // The activity is built from the intent the quick-actions click started, so it receives
        // whatever extras the dialog put on it.
        ShareDeviceActivity share = Robolectric.buildActivity(ShareDeviceActivity.class, next(demo)).setup().get();
        EditText who = share.findViewById(R.id.activity_share_device_enter_phoneNum_Email_EditText);
        TextInputLayout whoLayout = share.findViewById(R.id.activity_share_device_enter_phoneNum_Email_EditText_textIL);
        String invalid = share.getString(R.string.signin_err_invalid_phone_or_email);
        // Three rejected inputs in turn: empty, a domain with no dot, and no at-sign. Each click
        // must leave the same invalid phone-or-email error on the text layout.
        for (String bad : new String[]{"", "second@example", "second.example.com"}) {
            who.setText(bad);
            share.findViewById(R.id.activity_share_device_SearchUser_button).performClick();
            assertEquals(invalid, String.valueOf(whoLayout.getError()));
        }
        who.setText("second@example.com");
        share.findViewById(R.id.activity_share_device_SearchUser_button).performClick();
        await(() -> share.findViewById(R.id.activity_share_device_dialogShareDeviceUserInfo).getVisibility() == View.VISIBLE);
        share.findViewById(R.id.activity_share_device_normal_user_tv).performClick();
        share.findViewById(R.id.activity_share_device_dialogSharedDevice_button).performClick();
        await(() -> share.findViewById(R.id.activity_share_device_successfully_button).getVisibility() == View.VISIBLE);
        // Checks the cloud side directly: the plug's user list must now contain the second
        // account, not just the success screen.
        assertTrue(call((ok, err) -> IaceApi.getThingUsers(demo.getInstance(), "100504", ok, err)).contains("second@example.com"));

        // A mesh from the plug; the switchboard joins it and leaves again; the mesh is renamed.
        CreateMeshActivity create = Robolectric.buildActivity(CreateMeshActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.mesh_name_edittext)).setText("Home Mesh");
        RecyclerView candidates = create.findViewById(R.id.activity_create_mesh_type_recycler);
        await(() -> findText(candidates, "Kettle Plug") != null);
        rowOf(findText(candidates, "Kettle Plug")).performClick();
        create.findViewById(R.id.create_mesh_btn).performClick();
        await(() -> create.findViewById(R.id.activity_mesh_dash_progress_cv).getVisibility() == View.VISIBLE);
        // The mesh id is read back from the stored device 100504 after creation. It is reused
        // below for the broker topic, the membership checks and the deletion check.
        String meshId = thing(create, "100504").getMeshId();
        assertNotNull(meshId);
        // Advances the main looper's clock by 46 seconds before the mesh list screen is opened
        // from the activity started next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        ManageMeshActivity manage = Robolectric.buildActivity(ManageMeshActivity.class, next(create)).setup().get();
        await(() -> shows(manage, "Home Mesh"));
        rowOf(findText(manage.getWindow().getDecorView(), "Home Mesh")).performClick();
        MeshDashboardActivity mesh = Robolectric.buildActivity(MeshDashboardActivity.class, next(manage)).setup().get();
        RecyclerView members = mesh.findViewById(R.id.amd_remove_device_recycler);
        // One member at first: the plug chosen as the only candidate when the mesh was created.
        await(() -> members.getAdapter().getItemCount() == 1);
        mesh.findViewById(R.id.amd_addDevice_button).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        RecyclerView addable = add.findViewById(R.id.dialog_routines_add_a_device_recycler);
        await(() -> findText(addable, "Hall Switches") != null);
        rowOf(findText(addable, "Hall Switches")).performClick();
        // Passes only once the list shows two members and the stored device 100502 carries the
        // same mesh id, so both the UI and the store must reflect the join.
        await(() -> members.getAdapter().getItemCount() == 2 && meshId.equals(thing(mesh, "100502").getMeshId()));
        await(() -> findText(members, "Hall Switches") != null);
        rowOf(findText(members, "Hall Switches")).findViewById(R.id.view_remove_device_from_group_remove_Iv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.fragment_shared_device_remove_device_yes_button).performClick();
        // After confirming removal, device 100502's mesh id must be back to null and the list back
        // to one member.
        await(() -> members.getAdapter().getItemCount() == 1 && thing(mesh, "100502").getMeshId() == null);
        mesh.findViewById(R.id.amd_edit_icon).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialog_change_device_name_edittext)).setText("Hall Mesh");
        rename.findViewById(R.id.dialog_change_device_name_update_button).performClick();
        await(() -> "Hall Mesh".equals(((TextView) mesh.findViewById(R.id.fragment_settings_group_name_tv)).getText().toString()));
        // The rename must reach the cloud's mesh list as well as the dashboard's title view.
        assertTrue(call((ok, err) -> IaceApi.getMeshInfoList(demo.getInstance(), ok, err)).contains("Hall Mesh"));

        // Switching the mesh member from the home tab goes out as a mesh command on the broker; the member's
        // device stand-in follows it and reports, and the card follows the report.
        List<String> meshCommands = new CopyOnWriteArrayList<>();
        // Each message on the topic is kept as its text. The copy-on-write list lets the broker
        // callback add while the test reads, without locking.
        AWSIotMqttNewMessageCallback meshTopic = (topic, data) -> meshCommands.add(new String(data));
        AWSIotMqttManager.subscribeToBroker("mesh/" + meshId + "/state/update", meshTopic);
        MqttDevice plug = new MqttDevice("100504", new JSONObject(CloudStandIn.thingState("100504")).getJSONObject("state").getJSONObject("settings"));
        UserDashboardActivity home = Robolectric.buildActivity(UserDashboardActivity.class).setup().get();
        await(() -> shows(home, "Kettle Plug"));
        powerOf(home, "Kettle Plug").performClick();
        // Requires both the simulated device's pow to be 0 and the card's power image to no longer
        // be built from the on icon. The card must follow the device's report, not only the click.
        await(() -> plug.settings.optInt("pow") == 0 && shadowOf(((ImageView) powerOf(home, "Kettle Plug")
                .findViewById(R.id.viewholder_user_things_card_power_imageView)).getDrawable()).getCreatedFromResId() != R.drawable.ic_on_btn);
        // The first message seen on the mesh topic must name the plug's udid.
        assertTrue(meshCommands.get(0).contains("\"udid\":\"100504\""));
        // Unsubscribing and stopping the simulated plug keeps them from reacting to later steps.
        AWSIotMqttManager.unsubscribeFromBroker(meshTopic);
        plug.stop();

        // The mesh deleted from its dashboard leaves the store too, and the mesh list opens.
        mesh.findViewById(R.id.amd_delete_group_Rl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.fragment_shared_device_remove_device_yes_button).performClick();
        // Deleting must remove the mesh from the local store under the saved id.
        await(() -> AppStore.getMesh(mesh, meshId) == null);
        // The next activity started from the mesh dashboard must be the mesh list.
        assertEquals(ManageMeshActivity.class.getName(), next(mesh).getComponent().getClassName());

        // A callback request from the profile tab, with the account's name, email and phone filled in: the cloud
        // keeps who asked and what they typed, and refuses a request with empty fields.
        BottomNavigationView nav = home.findViewById(R.id.activity_user_things_bottomnavigationview);
        nav.setSelectedItemId(R.id.userprofile);
        await(() -> home.findViewById(R.id.fragment_user_profile_request_callback_button) != null);
        home.findViewById(R.id.fragment_user_profile_request_callback_button).performClick();
        UserRequestCallbackActivity callback = Robolectric.buildActivity(UserRequestCallbackActivity.class, next(home)).setup().get();
        // The address field is expected to be prefilled with the signed-in account's email.
        assertEquals("demo@example.com", ((EditText) callback.findViewById(R.id.activity_user_request_address_editText)).getText().toString());
        ((EditText) callback.findViewById(R.id.activity_user_request_query_editText)).setText("Please call about the plug");
        callback.findViewById(R.id.activity_user_request_submit_button).performClick();
        await(() -> callback.getString(R.string.fragment_user_profile_user_request_contact_shortly_txt).equals(ShadowToast.getTextOfLatestToast()));
        // A request with all four fields empty, sent straight to the API, must come back as a
        // result starting with "error".
        assertTrue(call((ok, err) -> IaceApi.requestCallback(callback.getInstance(), "", "", "", "", ok, err)).startsWith("error"));
        JSONArray kept = new JSONArray(CloudStandIn.callbackRequests());
        // Exactly one request is kept, so the empty one above was not stored. It carries uid 1001
        // and the typed query.
        assertEquals(1, kept.length());
        assertEquals("1001", kept.getJSONObject(0).getString("uid"));
        assertEquals("Please call about the plug", kept.getJSONObject(0).getString("query"));

        // Alexa, from the profile tab: the cloud gives the voice service's page and a state; the page redirects to
        // the app link with a code, the link opens the linking screen, which completes the linking with the cloud.
        while (shadowOf(home).getNextStartedActivity() != null) ; // screens the home tab opened before
        home.findViewById(R.id.fragment_user_profile_alexa_button).performClick();
        // The Alexa button starts an activity whose data is the page URL. The test opens that URL
        // itself and turns off redirects so the 302 and its Location header can be inspected.
        HttpURLConnection page = (HttpURLConnection) new URL(next(home).getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // Builds the same browsable VIEW intent a browser would send for the redirect target. The
        // package manager must resolve it to the linking activity through the manifest.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(AlexaAppLinkingActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        AlexaAppLinkingActivity alexa = Robolectric.buildActivity(AlexaAppLinkingActivity.class, link).setup().get();
        // The linking screen signals completion with a dialog that holds the success OK button.
        // The cloud must then report the account as linked.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_alexa_linking_success_ok_btn) != null);
        assertTrue(new JSONObject(call((ok, err) -> IaceApi.getAlexaInfo(alexa.getInstance(), ok, err))).getBoolean("linked"));

        // The second account sees the plug on its home tab, with no share action (not an admin).
        UserDashboardActivity second = signIn("second@example.com", "Second1234");
        await(() -> shows(second, "Kettle Plug"));
        second.showQuickActionsDialog(thing(second, "100504"), new TextView(second));
        // For the second account the share entry in the quick actions is GONE. The dialog is
        // dismissed so the next getLatestDialog lookup finds a new dialog.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_device_quick_actions_shareThisDevice_linearLayout).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // Its notifications: pages of ten, the share request among them; opening them clears the unread count.
        for (int i = 0; i < 11; i++)
            CloudStandIn.notify("1002", "100502", 2, "{\"thing_model\":\"Switchboard\",\"type\":10,\"title\":\"reset " + i + "\"}");
        // A nonzero unread count of 13 is set locally so the test can observe that opening the
        // screen resets it to 0.
        AppStore.setUnreadNotifCount(app, 13);
        NotificationActivity notes = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        TextView loadMore = notes.findViewById(R.id.activity_notification_loadMore_textVIew);
        await(() -> loadMore.getVisibility() == View.VISIBLE && AppStore.getUnreadNotifCount(app) == 0);
        loadMore.performClick();
        // After the second page loads, load more hides, meaning no further page is offered.
        await(() -> loadMore.getVisibility() == View.GONE);
        RecyclerView list = notes.findViewById(R.id.activity_notification_notifications_recyclerView);
        // The share notification is found through the app's formatted string with the sharer's
        // name and the device label, as the list renders it.
        await(() -> findText(list, notes.getString(R.string.notification_device_share_text, "Demo User", "Plug-1005")) != null);
        // Setting the unread count to 1 again gives mark-as-read something to clear. The cloud's
        // unread_count must then be 0.
        AppStore.setUnreadNotifCount(app, 1);
        NotificationActivity again = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        again.findViewById(R.id.activity_notification_markAsRead_textView).performClick();
        await(() -> again.findViewById(R.id.activity_notification_markAsRead_textView).getVisibility() == View.INVISIBLE);
        assertEquals(0, new JSONObject(call((ok, err) -> IaceApi.getUnreadNotifications(again.getInstance(), ok, err))).getInt("unread_count"));

        // Shared with me: the second account removes the plug's share; the owner no longer lists it.
        SharedDevicesActivity shared = Robolectric.buildActivity(SharedDevicesActivity.class).setup().get();
        ViewPager pager = shared.findViewById(R.id.activity_shared_devices_viewPager);
        // Waits for the pager's adapter to exist before searching it, since findText runs over the
        // pager's child views.
        await(() -> pager.getAdapter() != null && findText(pager, "Kettle Plug") != null);
        View plugCard = rowOf(findText(pager, "Kettle Plug"));
        plugCard.findViewById(R.id.activityUserThingsAdapterMoreOption).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.fragment_shared_device_remove_device_yes_button).performClick();
        // Removal must take the plug off the pager and out of the local store.
        await(() -> findText(pager, "Kettle Plug") == null && thing(shared, "100504") == null);
        // The cloud's shared-things list for the second account must no longer include 100504.
        assertFalse(call((ok, err) -> IaceApi.getSharedThings(shared.getInstance(), ok, err)).contains("100504"));
    }
}

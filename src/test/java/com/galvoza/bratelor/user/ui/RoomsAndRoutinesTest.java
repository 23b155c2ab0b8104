package com.galvoza.bratelor.user.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.automation.CreateAutomationRoutineActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.device.AppStore;
import stubs.cloud.CloudStandIn;

/** Rooms and automations through their screens against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RoomsAndRoutinesTest {

    private CloudStandIn cloud;
    private String session;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start(URI.create(System.getProperty("iace.cloud.url")).getPort());
        session = new JSONObject(http("POST", "/iua/app/login", null,
                "{\"auth_type\":\"email\",\"auth_id\":\"demo@example.com\",\"bundle\":"
                        + "{\"password_type\":\"password\",\"password\":\"Demo1234\"}}")).getString("session");
        AppStore.saveSession(RuntimeEnvironment.getApplication(), session, "Demo User", "1001");
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void createRoomMoveThingAndOpenAutomation() throws Exception {
        // A room made from the create screen (opened for a result) comes back as SEL_ROOM.
        Intent forResult = new Intent(RuntimeEnvironment.getApplication(), CreateRoomActivity.class).putExtra("FOR_RESULT", true);
        CreateRoomActivity create = Robolectric.buildActivity(CreateRoomActivity.class, forResult).setup().get();
        RecyclerView types = create.findViewById(R.id.room_type_recycler);
        types.measure(0, 0);
        types.layout(0, 0, 1000, 2000);
        types.findViewHolderForAdapterPosition(5).itemView.performClick();
        ((EditText) create.findViewById(R.id.room_name_edittext)).setText("Study");
        create.findViewById(R.id.create_room_btn).performClick();
        waitFor(create::isFinishing);
        String roomId = shadowOf(create).getResultIntent().getStringExtra("SEL_ROOM");
        assertEquals("study_room", AppStore.getRoom(create, roomId).getType());

        // The thing goes into that room through the add-to-room screen.
        JSONArray things = new JSONObject(http("GET", "/app/things/", session, null)).getJSONArray("things");
        ArrayList<com.galvoza.db.dbModels.Device> mine = new ArrayList<>();
        for (int i = 0; i < things.length(); i++) mine.add(new com.galvoza.db.dbModels.Device(things.getJSONObject(i)));
        AppStore.replaceThings(RuntimeEnvironment.getApplication(), mine);
        String udid = mine.get(mine.size() - 1).getUdid(); // the stand-in's state outlives a restart: take a thing it still has
        Intent add = new Intent(RuntimeEnvironment.getApplication(), AddToRoomActivity.class)
                .putStringArrayListExtra("udids", new ArrayList<>(Arrays.asList(udid)));
        AddToRoomActivity addTo = Robolectric.buildActivity(AddToRoomActivity.class, add).setup().get();
        RecyclerView rooms = addTo.findViewById(R.id.activity_bind_user_selectRoom_recyclerView);
        rooms.measure(0, 0);
        rooms.layout(0, 0, 1000, 2000);
        for (int i = 0; i < rooms.getChildCount(); i++) {
            TextView title = rooms.getChildAt(i).findViewById(R.id.viewholder_room_title);
            if (title.getText().toString().equals("Study")) rooms.getChildAt(i).findViewById(R.id.viewholder_room_ll).performClick();
        }
        addTo.findViewById(R.id.activity_bind_user_submit_button).performClick();
        waitFor(addTo::isFinishing);
        assertEquals(roomId, AppStore.getThingById(addTo, udid).getRoomId());
        JSONObject cloudRoom = new JSONObject(http("GET", "/app/things/", session, null)).getJSONObject("rooms").getJSONObject(roomId);
        assertEquals("[\"" + udid + "\"]", cloudRoom.getJSONArray("udids").toString());
        assertEquals("ThingDashboardActivity", shadowOf(addTo).getNextStartedActivity().getComponent().getShortClassName().replaceAll(".*\\.", ""));

        // Automation: a condition type leads to its conditions.
        CreateAutomationRoutineActivity auto = Robolectric.buildActivity(CreateAutomationRoutineActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView conditions = auto.findViewById(R.id.CreateAutomatedRoutineSelectConditions_recyclerView);
        conditions.measure(0, 0);
        conditions.layout(0, 0, 1000, 2000);
        conditions.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Change in Weather", ((TextView) auto.findViewById(
                R.id.CreateAutomatedRoutineSelectConditionsDelta_SelectConditionName_textView)).getText().toString());
    }

    @Test
    public void roomNeedsTypeAndName() {
        CreateRoomActivity create = Robolectric.buildActivity(CreateRoomActivity.class).setup().get();
        create.findViewById(R.id.create_room_btn).performClick();
        assertEquals("Select a room type", ShadowToast.getTextOfLatestToast());
        RecyclerView types = create.findViewById(R.id.room_type_recycler);
        types.measure(0, 0);
        types.layout(0, 0, 1000, 2000);
        types.findViewHolderForAdapterPosition(0).itemView.performClick();
        create.findViewById(R.id.create_room_btn).performClick();
        assertEquals("Room name is required",
                ((TextInputLayout) create.findViewById(R.id.room_name_edittext_textIL)).getError().toString());
        assertTrue(!create.isFinishing());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String http(String method, String path, String session, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("iace.cloud.url") + path).openConnection();
        c.setRequestMethod(method);
        if (session != null) c.setRequestProperty("X-GALVOZA-SESSION", session);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}

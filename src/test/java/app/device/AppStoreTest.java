/*
 * Stores things, automations and groups through AppStore into the app database and reads them
 * back. The tests cover a field-by-field round trip and the pruning done when a thing is removed.
 * After each test the database singleton is closed and cleared, so the next test opens a fresh
 * one.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.galvoza.db.AppDatabase;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.Device2;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.db.dbModels.DeviceSummary;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A thing as the cloud sends it in the things list. */
    private static JSONObject cloudThing(String udid) throws Exception {
        // Sets values for the keys of a cloud thing, deriving hardware_id and ssid from the udid
        // so two things differ. The round trip then compares set values rather than defaults.
        return new JSONObject()
                .put("udid", udid)
                .put("hardware_id", "hw-" + udid)
                .put("type", 5)
                .put("ssid", "IACE-Fan-" + udid)
                .put("password", "secret")
                .put("f_ver", "1.4.2")
                .put("f_lib_ver", "0.9")
                .put("f_cc_ver", "2")
                .put("model_id", "fan-v2")
                .put("model", "Fan")
                .put("mesh_id", "mesh-1")
                .put("user_config", new JSONObject().put("name", "Hall Fan").put("uat", "token"))
                .put("config", new JSONObject().put("power", new JSONObject().put("type", "power")))
                .put("config_ver", "3")
                .put("ota", true)
                .put("is_primary_user", true)
                .put("is_admin", false)
                .put("roomId", "room-1")
                .put("group_topic_supported", true)
                .put("internet_info", new JSONObject().put("ssid", "HomeNet"))
                .put("is_bridge", false)
                .put("mesh_supported", true)
                .put("is_ap_hidden", false);
    }

    @After
    public void closeDatabase() throws Exception {
        // Nulling the private static instance field by reflection keeps the next test from getting
        // this closed instance back from getInstance.
        AppDatabase.getInstance(context).close();
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void thingFromCloudJsonComesBackTheSame() throws Exception {
        Device thing = new Device(cloudThing("1234abcd"));
        // The state carries a settings part and a connection part, each with its own ts, and both
        // must survive storage for the JSON comparison below.
        thing.setState(new DeviceState("1234abcd",
                new JSONObject().put("settings", new JSONObject().put("power", 1)).put("ts", 42),
                new JSONObject().put("connected", true).put("ts", 43)));

        AppStore.replaceThings(context, Collections.singletonList(thing));

        Device stored = AppStore.getThingById(context, "1234abcd");
        assertNotNull(stored);
        // Compares each instance field by reflection, using the field name as the failure message.
        // State is compared through getThingStatus below, and owner is left out.
        for (Field field : Device.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.getName().equals("state")
                    || field.getName().equals("owner")) {
                continue;
            }
            assertEquals(field.getName(), field.get(thing), field.get(stored));
        }
        // The display name comes from user_config.name in the cloud JSON.
        assertEquals("Hall Fan", stored.getDisplayName());
        // Expected to be true because the config has a power entry of type power.
        assertTrue(stored.hasPowerComponent());
        assertEquals(thing.getState().toJson().toString(),
                AppStore.getThingStatus(context, "1234abcd").toJson().toString());
        assertEquals(1, AppStore.getThingsByType(context, "mesh-1").size());
    }

    @Test
    public void removingAThingPrunesRoutinesAndGroups() throws Exception {
        AppStore.replaceThings(context, java.util.Arrays.asList(
                new Device(cloudThing("aaaa1")), new Device(cloudThing("bbbb2"))));
        JSONObject on = new JSONObject().put("power", 1);
        // r1 acts on both things and r2 only on aaaa1, so removing aaaa1 should trim r1 and delete
        // r2.
        AppStore.replaceAutomations(context, new JSONArray()
                .put(new JSONObject().put("id", "r1").put("name", "Both")
                        .put("action", new JSONObject().put("aaaa1", on).put("bbbb2", on)))
                .put(new JSONObject().put("id", "r2").put("name", "Only A")
                        .put("action", new JSONObject().put("aaaa1", on))));
        // g1 lists aaaa1 plus a udid that matches no stored thing.
        AppStore.replaceGroups(context, new JSONArray()
                .put(new JSONObject().put("id", "g1").put("name", "Lights").put("type", 5)
                        .put("udids", new JSONArray().put("aaaa1").put("unknown"))));

        List<DeviceSummary> groups = AppStore.getGroupsForThing(context, "aaaa1");
        assertEquals(1, groups.size());
        assertEquals("g1", groups.get(0).getId());
        // Only stored things count as group members, so the unmatched udid is not returned.
        assertEquals(1, AppStore.getThingsInGroup(context, "g1").size());

        AppStore.removeThing(context, "aaaa1");

        assertNull(AppStore.getThingById(context, "aaaa1"));
        assertNull(AppStore.getAutomation(context, "r2"));
        Device2 both = AppStore.getAutomation(context, "r1");
        // r1 survives with only bbbb2 left in its actions.
        assertEquals(Collections.singleton("bbbb2"), both.getActions().keySet());
        // g1 is expected to be gone, even though its list still names the unmatched udid.
        assertNull(AppStore.getGroup(context, "g1"));
    }
}

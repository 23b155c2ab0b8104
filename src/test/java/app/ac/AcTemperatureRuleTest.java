/*
 * Builds the dashboard state from a features JSON and a reported device state. It then checks the
 * ranges read from features and the values read from the reported settings, both before and after
 * an update.
 */
package app.ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ac.dashboard.DeviceState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The AC's temperature rules as its dashboard state reads them from the thing's features. */
@RunWith(RobolectricTestRunner.class)
public class AcTemperatureRuleTest {

    @Test
    public void temperatureFallsBackToTheRangeMinimum() throws Exception {
        JSONObject features = new JSONObject("{\"pow\":{\"type\":\"power\"},"
                + "\"temp\":{\"type\":\"temperature\",\"data\":{\"values\":{\"min\":16,\"max\":30}}},"
                + "\"fan\":{\"type\":\"fanSpeed\",\"data\":{\"values\":{\"min\":1,\"max\":4}}}}");
        // The stored DeviceState is written fully qualified because the simple name belongs to the
        // dashboard class imported above.
        com.galvoza.db.dbModels.DeviceState reported = new com.galvoza.db.dbModels.DeviceState("AC1",
                new JSONObject("{\"settings\":{\"pow\":1,\"fan\":2}}"), new JSONObject());

        DeviceState state = new DeviceState(features, reported);
        assertEquals(16, state.getTemperature().getRange().getInt("min"));
        assertEquals(30, state.getTemperature().getRange().getInt("max"));
        // The fan speed limits come from the fan feature's values, 1 to 4.
        assertEquals(1, state.getMinFanSpeed());
        assertEquals(4, state.getMaxFanSpeed());
        // No temperature reported: the range minimum stands in for it.
        assertTrue(state.getSnapshot(reported).isOn());
        assertEquals(16, state.getSnapshot(reported).getMinTemperature());

        // The same reported object is updated in place. Each getSnapshot call reads it again, so
        // 24 shows up without rebuilding the dashboard state.
        reported.updateFromJson(new JSONObject("{\"settings\":{\"pow\":1,\"fan\":2,\"temp\":24}}"));
        assertEquals(24, state.getSnapshot(reported).getMinTemperature());
        assertEquals(2, state.getSnapshot(reported).getFanSpeed());
    }
}

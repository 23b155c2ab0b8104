package stubs.cloud;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Drives the cloud stand-in over HTTP the way IaceApi does (session header, JSON or form bodies). */
public class CloudStandInTest {
    private CloudStandIn cloud;
    private int status;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start(0);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private JSONObject call(String method, String path, String session, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(cloud.url() + path).openConnection();
        c.setRequestMethod(method);
        if (session != null) c.setRequestProperty("X-GALVOZA-SESSION", session);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    private String login(String email, String password) throws Exception {
        JSONObject r = call("POST", "/iua/app/login", null, new JSONObject().put("auth_type", "email").put("auth_id", email)
                .put("bundle", new JSONObject().put("password_type", "password").put("password", password)).toString());
        assertEquals(200, status);
        return r.getString("session");
    }

    @Test
    public void signUpWithCodeThenLoginAndSignOut() throws Exception {
        JSONObject otp = call("POST", "/iua/app/getOtp", null,
                "{\"action\":\"signup\",\"auth_type\":\"email\",\"auth_id\":\"new@example.com\"}");
        assertEquals("OTP_HAS_BEEN_SENT", otp.getString("code"));
        String code = CloudStandIn.lastCode("new@example.com");
        assertNotNull(code);

        JSONObject bundle = new JSONObject().put("otp", "000000".equals(code) ? "111111" : "000000").put("name", "New User").put("password", "Secret99");
        String signUp = new JSONObject().put("auth_type", "email").put("auth_id", "new@example.com").put("bundle", bundle).toString();
        assertEquals("INVALID_OTP", call("POST", "/iua/app/signUp", null, signUp).getString("code"));
        assertEquals(400, status);

        bundle.put("otp", code);
        signUp = new JSONObject().put("auth_type", "email").put("auth_id", "new@example.com").put("bundle", bundle).toString();
        JSONObject account = call("POST", "/iua/app/signUp", null, signUp);
        assertEquals(200, status);
        assertEquals("New User", account.getString("name"));

        String session = login("new@example.com", "Secret99");
        assertEquals(0, call("GET", "/app/things/", session, null).getJSONArray("things").length());

        call("POST", "/iua/app/login", null, new JSONObject().put("auth_type", "email").put("auth_id", "new@example.com")
                .put("bundle", new JSONObject().put("password_type", "password").put("password", "wrong")).toString());
        assertEquals(400, status);

        call("POST", "/iua/app/signOut", session, null);
        JSONObject expired = call("GET", "/app/things/", session, null);
        assertEquals(401, status);
        assertEquals("SESSION_EXPIRED", expired.getString("code"));
    }

    @Test
    public void seedThingsRoomsAndChanges() throws Exception {
        String session = login("demo@example.com", "Demo1234");
        JSONObject home = call("GET", "/app/things/", session, null);
        JSONArray things = home.getJSONArray("things");
        assertEquals(6, things.length());
        assertTrue(home.getJSONObject("rooms").has("room-1"));
        assertTrue(home.getJSONObject("states").has("100501"));

        String roomId = call("POST", "/app/user/rooms", session,
                "{\"action\":0,\"data\":{\"name\":\"Kitchen\",\"type\":\"kitchen\"}}").getString("id");
        call("POST", "/app/things/moveToRoom", session, "udid=100504&room_id=" + roomId);
        JSONObject kitchen = call("GET", "/app/things/", session, null).getJSONObject("rooms").getJSONObject(roomId);
        assertEquals("100504", kitchen.getJSONArray("udids").getString(0));

        assertEquals("THING_UPDATED", call("POST", "/app/things/updateName", session, "udid=100504&name=Toaster").getString("code"));
        call("POST", "/app/user/runRoutine", session, "id=routine-1");
        assertEquals(0, call("GET", "/app/things/getState?udid=100501", session, null)
                .getJSONObject("state").getJSONObject("settings").getInt("pow"));

        CloudStandIn.setThingState("100503", "{\"settings\":{\"pow\":1},\"data\":{\"p\":50}}");
        JSONObject history = call("GET", "/app/things/getState?udid=100503&till=0&cursor=", session, null);
        assertEquals(50, history.getJSONArray("messages").getJSONObject(0).getJSONObject("data").getInt("p"));
    }

    @Test
    public void shareShowsThingToTheOtherAccount() throws Exception {
        String demo = login("demo@example.com", "Demo1234");
        String second = login("second@example.com", "Second1234");
        int before = call("GET", "/app/things/", second, null).getJSONArray("things").length();

        call("POST", "/app/things/share", demo, "udid=100503&uid=1002&is_admin=0");
        assertEquals(200, status);
        assertEquals(before + 1, call("GET", "/app/things/", second, null).getJSONArray("things").length());
        JSONObject page = call("GET", "/app/user/notifications/", second, null);
        assertEquals("100503", page.getJSONArray("notifications").getJSONObject(0).getString("udid"));
        assertEquals(2, call("GET", "/app/user/notifications/unread", second, null).getInt("unread_count"));

        call("POST", "/app/things/removeShared", second, "udid=100503");
        assertEquals(before, call("GET", "/app/things/", second, null).getJSONArray("things").length());
        assertEquals("THING_USER_MAPPING_MISSING", call("POST", "/app/things/removeShared", second, "udid=100503").getString("code"));
    }
}

package app.rallelor.api;

import com.android.volley.g_2;

import java.util.Map;

public class SessionApiRequest extends ApiRequest {
    private final String sessionId;

    private SessionApiRequest(int method, String url, String apiVersion, String sessionId, g_2.b_2<String> listener, g_2.a_2 errorListener) {
        super(method, url, apiVersion, listener, errorListener);
        this.sessionId = sessionId;
    }

    /**
     * @param method request method code
     * @param apiVersion value sent in the X-GALVOZA-API-VERSION header
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static SessionApiRequest create(int method, String url,
                                           String apiVersion, String sessionId,
                                           g_2.b_2<String> listener,
                                           g_2.a_2 errorListener) {
        // Unlike ApiRequest.create, this factory does not apply the 5000 ms timeout setting.
        return new SessionApiRequest(method, url, apiVersion, sessionId, listener, errorListener);
    }

    public String getSessionId() {
        return this.sessionId;
    }

    @Override
    public Map<String, String> p() {
        // Keeps every base header and adds the session id. A null session id is put in as null.
        Map<String, String> map = super.p();
        map.put("X-GALVOZA-SESSION", getSessionId());

        return map;
    }
}

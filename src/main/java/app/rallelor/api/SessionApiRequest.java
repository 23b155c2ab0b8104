/*
 * Builds an API request that carries a session id in an extra header on top of the standard API
 * headers. create calls the constructor directly, so the 5-second, no-retry policy from
 * ApiRequest.create is not applied and Volley's default retry policy stays in effect.
 */
package app.rallelor.api;

import com.android.volley.Response;

import java.util.Map;

public class SessionApiRequest extends ApiRequest {
    private final String sessionId;

    private SessionApiRequest(int method, String url, String apiVersion, String sessionId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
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
                                           Response.Listener<String> listener,
                                           Response.ErrorListener errorListener) {
        return new SessionApiRequest(method, url, apiVersion, sessionId, listener, errorListener);
    }

    public String getSessionId() {
        return this.sessionId;
    }

    @Override
    public Map<String, String> getHeaders() {
        // The parent builds a new HashMap on each call, so adding the session entry changes only
        // this request's headers.
        Map<String, String> map = super.getHeaders();
        map.put("X-GALVOZA-SESSION", getSessionId());

        return map;
    }
}

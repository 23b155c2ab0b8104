package app.rallelor.api;

import android.os.Build;
import android.util.Base64;

import app.iot.AppConfig;

import com.android.volley.Response;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ApiRequest extends com.android.volley.toolbox.StringRequest {
    /**
     * Built once at class load; the same OS text goes out on every request.
     */
    final static String osDescription = "Android: " + Build.VERSION.RELEASE + " (SDK: " + Build.VERSION.SDK_INT + ")";
    private final String apiVersion;
    private Map<String, String> params;
    private byte[] body;

    /**
     * Package-private so callers go through create, which applies the 5000 ms setting.
     */
    ApiRequest(int method, String url, String apiVersion, Response.Listener<String> listener,
               Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.apiVersion = apiVersion;
    }

    /**
     * @param method request method code
     * @param apiVersion value sent in the X-GALVOZA-API-VERSION header
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static ApiRequest create(int method, String url, String apiVersion,
                                    Response.Listener<String> listener,
                                    Response.ErrorListener errorListener) {

        ApiRequest r = new ApiRequest(method, url, apiVersion, listener, errorListener);
        // Request timeout in milliseconds, passed together with two zero values.
        int timeoutMs = 5000;
        r.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(timeoutMs, 0, 0f));
        return r;
    }

    /**
     * Pass any custom data to the POST body. The value is only used when no params were
     * added via setParams.
     *
     * Also @see setParams(params)
     *
     * @throws IllegalArgumentException This will be thrown if we attempt to set arguments when the
     * HTTP method is not POST
     */
    @SuppressWarnings("unused")
    public void setBody(String body) {
        if (getMethod() != Method.POST) {
            throw new IllegalArgumentException("Only set arguments in POST method");
        }
        // Stored as UTF-8 bytes and returned by getBody only while no params are set.
        this.body = body.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @throws IllegalArgumentException This will be thrown if we attempt to set arguments when the
     * HTTP method is not POST
     */
    @SuppressWarnings("unused")
    public void setParams(Map<String, String> params) {
        if (getMethod() != Method.POST) {
            throw new IllegalArgumentException("Only set arguments in POST method");
        }
        this.params = params;
    }

    @Override
    public byte[] getBody() throws com.android.volley.AuthFailureError {
        // Params win over body: with a null or empty params map the raw body is sent, otherwise
        // the base class builds the payload.
        if (this.params == null || this.params.size() <= 0) return body;
        return super.getBody();
    }

    /**
     * Headers sent with every API request.
     */
    @Override
    public Map<String, String> getHeaders() {
        // A new map on each call, so subclasses can add entries without touching shared state.
        Map<String, String> map = new HashMap<>();
        // Credentials are read from AppConfig on every call, so changed keys apply to the next
        // request.
        String basicAuth = "Basic " + Base64.encodeToString((AppConfig.getApiKey() + ":" + AppConfig.getSecret()).getBytes(), Base64.NO_WRAP);
        map.put("Authorization", basicAuth);
        map.put("X-GALVOZA-APP", "com.galvoza.bratelor; v10.1.2-198");
        map.put("X-GALVOZA-OS", osDescription);
        map.put("X-GALVOZA-APP-ID", "com.galvoza.bratelor");
        map.put("X-GALVOZA-APP-VER", String.valueOf(198));
        map.put("X-GALVOZA-OS-NAME", "Android");
        map.put("X-GALVOZA-OS-VER", Build.VERSION.RELEASE + " (SDK: " + Build.VERSION.SDK_INT + ")");
        map.put("X-GALVOZA-API-VERSION", this.apiVersion);
        map.put("User-Agent", "Android:com.galvoza.bratelor:198");

        return map;
    }

    @Override
    protected Map<String, String> getParams() {
        // Null until setParams is called.
        return this.params;
    }
}

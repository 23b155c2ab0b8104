package app.device.provision;

import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.Response;
import com.galvoza.IACEApp;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

public final class ServerApi {
    static {
        String tag = RequestTags.requestTag;
    }

    public static void bindDevice(String gateway, String uat, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener) {
        // POSTs the signed uat as a single form field to the /bu path of the gateway.
        String url = "http://" + gateway + "/bu";
        Request<String> request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uat", uat);
                return params;
            }
        };
        // A 15-second timeout with zero retries means one attempt, which fails after 15 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 0, 1.0f));
        // The request is handed to the app's queue under the shared tag; ServerApi keeps no
        // reference to it.
        IACEApp.getInstance().addToRequestQueue(RequestTags.requestTag, request);
    }

    public static void reportCount(String ip, String udid, long cnt, String uat, String secret, String sig,
                                   Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String ipAddr = ip;
        // Field t is Base64 of "udid:count" in ASCII without line breaks; for example, udid "A1"
        // and count 5 give "A1:5", sent as "QTE6NQ==".
        String plain = udid + ":" + String.valueOf(cnt);
        String encoded = Base64.encodeToString(plain.getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP);
        String url = "http://" + ipAddr + "/cnt";
        Request<String> request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("n", secret);
                params.put("p", sig);
                params.put("t", encoded);
                params.put("uat", uat);
                return params;
            }
        };
        // A 30-second timeout with a single attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, 1.0f));
        IACEApp.getInstance().addToRequestQueue(RequestTags.requestTag, request);
    }

    public static void reportCountKeepAlive(String ip, String uat, String cnt, String secret, String sig,
                                            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = "http://" + ip + "/cnt";
        Request<String> request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Connection", "keep-alive");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Uses the same endpoint as reportCount but takes count and uat as ready strings
                // under different field names (a, u), and sends no t field.
                Map<String, String> params = new HashMap<>();
                params.put("a", cnt);
                params.put("u", uat);
                params.put("n", secret);
                params.put("p", sig);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 0, 1.0f));
        IACEApp.getInstance().addToRequestQueue(RequestTags.requestTag, request);
    }

    public static void fetchDeviceStatus(String ip, String uat,
                                         Response.Listener<String> listener, Response.ErrorListener errorListener) {
        Request request;
        // A null uat leaves out the query string; any other value, including an empty one, is
        // appended as given.
        if (uat != null) {
            String url = "http://" + ip + "/gds?uat=" + uat;
            request = new StringRequest(Request.Method.GET, url, listener, errorListener);
        } else {
            request = new StringRequest(Request.Method.GET, "http://" + ip + "/gds", listener, errorListener);
        }

        // A 3-second timeout and one retry allow up to two attempts; the 1.0 backoff multiplier
        // grows the retry's timeout to 6 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(3 * 1000, 1, 1.0f));
        IACEApp.getInstance().addToRequestQueue(RequestTags.requestTag, request);
    }

    public static void sendStatus(String ip, String uat, JSONObject params,
                                  Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = "http://" + ip + "/sds";
        Request<String> request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            public byte[] getBody() {
                // Writes uat and src into the caller's own JSONObject when uat is non-empty, so
                // the caller's object keeps them afterwards.
                if ((uat != null) && (!uat.isEmpty())) {
                    try {
                        params.put("uat", uat);
                        params.put("src", "andirect");
                    } catch (JSONException e) {
                        Logger.debug(e.toString());
                    }
                }

                // The body is the JSON text in UTF-8, not form fields.
                byte[] p = params.toString().getBytes(StandardCharsets.UTF_8);
                return p;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 1.0f));
        IACEApp.getInstance().addToRequestQueue(RequestTags.requestTag, request);
    }

    public static void postParams(String ip, JSONObject params,
                                  Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = "http://" + ip + "/sds";
        Request<String> request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> postParams = new HashMap<>();
                // Only top-level keys become form fields; a key whose value getString cannot
                // return is logged and left out.
                Iterator<String> iterator = params.keys();
                String key;
                String val;
                while (iterator.hasNext()) {
                    key = iterator.next();
                    try {
                        val = params.getString(key);
                        postParams.put(key, val);
                    } catch (JSONException e) {
                        Logger.debug("Unable to set value for = %s", key);
                    }
                }

                return postParams;
            }
        };

        // A 5-second timeout with a single attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 1.0f));
        IACEApp.getInstance().addToRequestQueue(RequestTags.requestTag, request);
    }

    public static void unbindDevice(String gateway, String uat, Response.Listener<String> listener,
                                    Response.ErrorListener errorListener) {
        String ip = gateway;
        // POSTs the stored uat to /ub with a 30-second timeout and a single attempt.
        String url = "http://" + ip + "/ub";
        Request<String> request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uat", uat);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, 1.0f));
        IACEApp.getInstance().addToRequestQueue(RequestTags.requestTag, request);
    }
}

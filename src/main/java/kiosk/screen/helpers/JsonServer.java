/*
 * Builds Volley StringRequests that write JSON through the Realtime Database REST endpoint under
 * users/<ownerID>. Logs are POSTed to logs/<screenID>, bandwidth records are POSTed to bandwidth,
 * and pings are PATCHed onto live/<screenID>. Each builder fills a JSONObject, serializes it and
 * passes the string to sendToServer. sendToServer wraps it in a request with a JSON content type
 * and empty result handlers. The requests are returned without being enqueued here, so a caller
 * has to submit them for anything to be sent.
 */
package kiosk.screen.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;

import kiosk.screen.R;

import org.json.JSONException;
import org.json.JSONObject;

/* Η κλάση αυτή εμπεριέχει τις μεθόδους αποστολής διαφφόρων JSON στον RTDB */
public class JsonServer{
    RequestQueue queueVolley;
    Context context;
    String ownerID, screenID;
    Util utilities;


    /**
     * ownerID and screenID stay fixed for the object's lifetime and are concatenated into every
     * URL; a null value would appear in the path as the text "null".
     */
    public JsonServer(Context context, String ownerID, String screenID) {
        this.queueVolley = Volley.newRequestQueue(context); // Για την αποστολή
        this.context = context;
        this.ownerID = ownerID;
        this.screenID = screenID;
        this.utilities = new Util(context);
    }

    // Μέθοδος αποστολής στον RTDB Log
    public StringRequest sendLog(String where, String what, String info, int code, int session, boolean auto_start, long standby) throws JSONException {

        // The ".json" suffix selects the REST interface, and a POST to a location makes the server
        // add a child with a generated key, so each log becomes a new entry rather than
        // overwriting the last one.
        String logs_url = context.getString(R.string.firebase_database_url) + "/users/" + ownerID + "/logs/" + screenID + ".json";

        JSONObject jsonBody = new JSONObject();
        jsonBody.put("screenID", screenID);
        jsonBody.put("where", where);
        jsonBody.put("what", what);
        jsonBody.put("info", info);
        jsonBody.put("code", code);
        jsonBody.put("session", session);
        jsonBody.put("auto_start", auto_start);
        jsonBody.put("memory", utilities.getUsedMemorySize());
        jsonBody.put("version", utilities.getAppVersion());
        jsonBody.put("stand_by", standby);
        jsonBody.put("device_time", System.currentTimeMillis());
        JSONObject timeStamp = new JSONObject();
        // {".sv":"timestamp"} is replaced on write with the server's time in milliseconds, while
        // device_time keeps the device clock, so the two can be compared.
        timeStamp.put(".sv", "timestamp");
        jsonBody.put("time", timeStamp);
        final String requestBody = jsonBody.toString();

        return sendToServer(logs_url, requestBody, Request.Method.POST);
    }

    // Μέθοδος αποστολής στον RTDB Bandwidth (όγκο~μέγεθος των δεδομένων που ανακτήθηκαν)
    public StringRequest sendBandwidth(long size, long playlistSize, String playlistID) throws JSONException {

        String bandwidth_url = context.getString(R.string.firebase_database_url) + "/users/" + ownerID + "/bandwidth.json";

        JSONObject jsonBody = new JSONObject();
        jsonBody.put("screenID", screenID);
        jsonBody.put("playlistID", playlistID);
        jsonBody.put("size", size);
        jsonBody.put("playlistSize", playlistSize);
        JSONObject timeStamp = new JSONObject();
        timeStamp.put(".sv", "timestamp");
        jsonBody.put("time", timeStamp);
        String requestBody = jsonBody.toString();

        return sendToServer(bandwidth_url, requestBody, Request.Method.POST);
    }

    // Ping RTDB
    public StringRequest sendPing(boolean power, long standby) throws JSONException {
        // Taken from the system display metrics and combined below as width x height, for example
        // 1920 and 1080 become "1920x1080".
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;

        String ping_url = context.getString(R.string.firebase_database_url) + "/users/" + ownerID + "/live/" + screenID + ".json";

        JSONObject jsonBody = new JSONObject();
        jsonBody.put("memory", utilities.getUsedMemorySize());
        jsonBody.put("device_time", System.currentTimeMillis());
        jsonBody.put("standby", standby);
        jsonBody.put("manufacturer", Build.MANUFACTURER);
        jsonBody.put("model", Build.MODEL);
        jsonBody.put("screen", width + "x" + height);

        // With power true, the server writes its current timestamp into time; otherwise time is
        // set to 0.
        if (power) {
            JSONObject timeStamp = new JSONObject();
            timeStamp.put(".sv", "timestamp");
            jsonBody.put("time", timeStamp);
        }
        else
            jsonBody.put("time", 0);

        final String requestBody = jsonBody.toString();

        // PATCH updates only the fields sent and leaves other children of live/<screenID> in
        // place, unlike the POSTs above, which append new entries.
        return sendToServer(ping_url, requestBody, Request.Method.PATCH);
    }

    // Δημιουργεί τα https requests εμπλουτισμένα από τις συναρτήσεις παραπάνω
    public StringRequest sendToServer(String server_url, String requestBody, int method) {
        // Both listeners are empty, so the outcome of the request is not reported to whoever
        // created it.
        return new StringRequest(method, server_url, response -> {
        }, errors -> {
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The body is encoded as UTF-8 to match the declared content type; a null body
                    // means no body is sent.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String responseString = "";
                if (response != null) {
                    // Only the HTTP status code is kept as the response string, for example "200";
                    // the response body is not read.
                    responseString = String.valueOf(response.statusCode);
                }
                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
    }
}

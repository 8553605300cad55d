/*
 * A Volley request whose body format follows the payload type and whose result is parsed by the
 * response's first character. A JSONObject payload is sent as JSON text with a JSON content type.
 * A HashMap payload goes through getParams and Volley's default form encoding. A null payload
 * sends no body. Responses reach the listener as a JSONArray, a JSONObject or the raw String.
 */
package com.lorribex.service;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

// payload = HashMap or JSONObject

public class CustomRequest extends Request {
    private static final String TAG = "CustomRequest";

    private Response.Listener   listener;
    private Object              payload;

    private static final String PROTOCOL_CHARSET            = "utf-8";
    private static final String PROTOCOL_CONTENT_TYPE_JSON  = String.format("application/json; charset=%s", PROTOCOL_CHARSET);

    // constructor
    public CustomRequest(int method, String url, Object payload, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        this.payload  = payload;
        this.listener = listener;
    }

    @Override
    protected Map<String, Object> getParams() {
        // Anything other than a HashMap yields null params, so the default getBody path encodes
        // nothing from them.
        Map<String, Object> params = null;

        if (payload instanceof HashMap) {
            params = (HashMap<String, Object>) payload;
        }

        return params;
    }

    @Override
    protected void deliverResponse(Object response) {
        listener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        String contentType;

        // A null payload still reports the JSON content type even though getBody returns no body.
        if (payload == null) {
            contentType = PROTOCOL_CONTENT_TYPE_JSON;
        } else if (payload instanceof JSONObject) {
            contentType = PROTOCOL_CONTENT_TYPE_JSON;
        } else {
            contentType = super.getBodyContentType();
        }

        return contentType;
    }

    @Override
    public byte[] getBody() {
        try {
            if (payload == null) {
                return null;
            }

            byte[] bytes = null;

            if (payload instanceof JSONObject) {
                // Converted with the platform default charset rather than PROTOCOL_CHARSET.
                bytes = payload.toString().getBytes();
            } else {
                bytes = super.getBody();
            }

            return bytes;
        } catch (Exception e) {
            // Any failure while building the body is logged and the request is sent without a
            // body.
            e.printStackTrace();

            Log.e(TAG, "[CustomRequest.getBody] error="+e.getMessage());

            return null;
        }
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, and Volley falls back to ISO-8859-1
            // when none is given.
            String responseText = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            Object jsonObject   = null;

            // The raw text is the default result and stands for empty or non-JSON bodies.
            Response r = Response.success(responseText, HttpHeaderParser.parseCacheHeaders(response));

            if (responseText != null && !responseText.isEmpty()) {
                // Example: "[1,2]" yields a JSONArray, "{\"a\":1}" a JSONObject, and "ok" or a
                // body with leading whitespace stays a String.
                if (responseText.charAt(0) == '[') {
                    jsonObject = new JSONArray(responseText);
                    r = Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
                } else if (responseText.charAt(0) == '{') {
                    jsonObject = new JSONObject(responseText);
                    r = Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
                }
            }

            return r;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

            Log.e(TAG, "[CustomRequest.parseNetworkResponse] error="+e);

            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            je.printStackTrace();

            Log.e(TAG, "[CustomRequest.parseNetworkResponse] error="+je);

            return Response.error(new ParseError(je));
        }
    }
}

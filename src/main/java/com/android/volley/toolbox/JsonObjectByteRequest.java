/*
 * Volley request that sends a raw byte body and parses the response into a JSONObject. The
 * response bytes are decoded with the charset named in the response headers, and the cache headers
 * are kept with the result.
 */
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request for JsonObject
 */
public class JsonObjectByteRequest extends ByteRequest<JSONObject> {

    public JsonObjectByteRequest(int method, String url, byte[] body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Decoding and JSON failures both become a ParseError, so they reach the error
            // listener as a failed response instead of propagating as exceptions.
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}

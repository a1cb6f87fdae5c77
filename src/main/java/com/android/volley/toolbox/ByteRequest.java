/*
 * Base for Volley requests that send a fixed byte body and pass the parsed result to an optional
 * listener. Subclasses must implement parseNetworkResponse.
 */
package com.android.volley.toolbox;

import com.android.volley.Request;
import com.android.volley.Response;

/**
 * A request whose body is sent as the given bytes. Subclasses parse the reply.
 */
public abstract class ByteRequest<T> extends Request<T> {
    private final byte[] mBody;
    private final Response.Listener<T> mListener;

    public ByteRequest(int method, String url, byte[] body, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mBody = body;
        mListener = listener;
    }

    @Override
    public byte[] getBody() {
        // The array is stored as given, so later changes to it by the caller are sent.
        return mBody;
    }

    @Override
    protected void deliverResponse(T response) {
        // With a null listener the result is dropped; errors still reach the error listener.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}

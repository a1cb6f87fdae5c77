package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Replaces the library's Volley class (same name) to add setUserAgent: the agent set there is
 * sent as the User-Agent header of every request of every queue built here, unless the request
 * sets its own.
 */
public class Volley {

    /** Default on-disk cache directory. */
    private static final String DEFAULT_CACHE_DIR = "volley";
    private static final String HEADER_USER_AGENT = "User-Agent";

    private static volatile String sUserAgent;

    public static void setUserAgent(String userAgent) {
        sUserAgent = userAgent;
    }

    /**
     * Creates and starts a worker pool; a null stack means a plain HurlStack.
     */
    public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
        File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);
        if (stack == null) {
            stack = new HurlStack();
        }
        Network network = new BasicNetwork(new UserAgentStack(stack));
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
        queue.start();
        return queue;
    }

    public static RequestQueue newRequestQueue(Context context) {
        return newRequestQueue(context, null);
    }

    /**
     * Adds the current agent to the extra headers, read per request so a later setUserAgent
     * applies to queues built before it.
     */
    private static class UserAgentStack implements HttpStack {
        private final HttpStack mStack;

        UserAgentStack(HttpStack stack) {
            mStack = stack;
        }

        @Override
        public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            String userAgent = sUserAgent;
            if (userAgent == null || request.getHeaders().containsKey(HEADER_USER_AGENT)) {
                return mStack.performRequest(request, additionalHeaders);
            }
            Map<String, String> headers = new HashMap<String, String>();
            if (additionalHeaders != null) {
                headers.putAll(additionalHeaders);
            }
            headers.put(HEADER_USER_AGENT, userAgent);
            return mStack.performRequest(request, headers);
        }
    }
}

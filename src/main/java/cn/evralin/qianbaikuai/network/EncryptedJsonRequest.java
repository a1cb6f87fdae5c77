/*
 * Builds a Volley request from a form body the caller has already prepared, sends it as UTF-8 with
 * a form content type, decodes the reply and parses it as one JSON object for the listener. Parse
 * failures go to the error listener as a ParseError. encryptString is a static helper that callers
 * use to produce the ciphertext text before they url-encode it and wrap it as reqData. The request
 * itself never encrypts anything.
 */
package cn.evralin.qianbaikuai.network;

import android.util.Base64;

import cn.evralin.qianbaikuai.utils.LogUtil;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an already built form body ("reqData=<urlencoded ciphertext>") and parses the plain JSON
 * reply.
 *
 * Payload encryption: AES/CBC/PKCS5Padding with a fixed 16-byte key and a random 16-byte IV per
 * message; the text sent is standard Base64 (no line breaks) of IV followed by ciphertext.
 */
public class EncryptedJsonRequest extends Request<JSONObject> {
    private static final String TAG = "EncryptedJsonRequest";
    private static final String PROTOCOL_CHARSET = "utf-8";
    private static final String PROTOCOL_CONTENT_TYPE =
            "application/x-www-form-urlencoded; charset=" + PROTOCOL_CHARSET;
    private static final String REQ_DATA_KEY = "Qbk2016ReqDataK1";
    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Equals the AES block size, which is the IV length CBC requires.
     */
    private static final int IV_LENGTH = 16;
    /**
     * One generator shared by every encryptString call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Only records that the payload was encrypted by the caller.
     */
    private final boolean needEncrypt;
    /**
     * Sent unchanged; when null, getBody returns null.
     */
    private final String requestBody;
    private final Response.Listener<JSONObject> listener;

    public EncryptedJsonRequest(boolean needEncrypt, int method, String url, String requestBody,
                                Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.needEncrypt = needEncrypt;
        this.requestBody = requestBody;
        this.listener = listener;
    }

    /**
     * The result length follows from the padding: a 20-byte UTF-8 plaintext pads to 32 ciphertext
     * bytes, and adding the 16-byte IV gives 48 bytes, which is 64 Base64 characters.
     */
    public static String encryptString(String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV on each call, so the same plaintext gives a different output each time.
            RANDOM.nextBytes(iv);
            // The 16 ASCII characters give 16 key bytes, which selects AES-128.
            SecretKeySpec key = new SecretKeySpec(REQ_DATA_KEY.getBytes(Charset.forName("US-ASCII")), "AES");
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(Charset.forName(PROTOCOL_CHARSET)));
            // The IV goes first so the receiver can take the first 16 bytes as the IV and decrypt
            // the rest.
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // AES/CBC/PKCS5Padding is available on every platform, so this is a broken runtime.
            throw new IllegalStateException("AES encryption unavailable", e);
        }
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        if (requestBody == null) {
            return null;
        }
        try {
            return requestBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(TAG, "unsupported encoding", e);
            return null;
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // When Content-Type names no charset, parseCharset returns the UTF-8 default passed
            // here.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // The cache entry is built from the reply's cache headers.
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // With no listener the parsed reply is dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}

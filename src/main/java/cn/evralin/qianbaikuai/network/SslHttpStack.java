package cn.evralin.qianbaikuai.network;

import cn.evralin.qianbaikuai.utils.LogUtil;

import com.android.volley.toolbox.HurlStack;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * HurlStack for HTTPS. With trustDefaultStore true the connections use a TLS context built from
 * the platform's default trust store, whatever socket factory the process installed as default;
 * with false they use HttpsURLConnection's default socket factory, as a plain HurlStack does.
 */
public class SslHttpStack extends HurlStack {
    private static final String TAG = "SslHttpStack";

    public SslHttpStack(boolean trustDefaultStore) {
        super(null, trustDefaultStore ? createDefaultTrustSocketFactory() : null);
    }

    /**
     * Returns null when the platform trust store cannot be loaded, which makes HurlStack fall
     * back to the default socket factory.
     */
    private static SSLSocketFactory createDefaultTrustSocketFactory() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            LogUtil.e(TAG, "default trust store unavailable", e);
            return null;
        }
    }
}

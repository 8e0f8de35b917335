/*
 * Keeps a process-wide handle to the application and the single Volley request queue the app sends
 * its requests through. onCreate stores the instance and initializes Fresco and Universal Image
 * Loader before any activity can use them. The queue is created lazily by getRequestQueue, and
 * addToRequestQueue tags each request before adding it. configSSLServerCert replaces that queue
 * with one whose HTTPS connections trust the certificate from a raw resource, so requests added
 * after it go through the new queue.
 */
package com.lannorix.alib.activity;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Base application: holds the one Volley request queue of the app, sets up Fresco and Universal
 * Image Loader, and lets the app trust its server certificate for HTTPS requests.
 */
public class JBaseApplication extends Application {

    private static final String TAG = JBaseApplication.class.getSimpleName();

    /**
     * Set in onCreate; getInstance returns null until the framework has run it.
     */
    private static JBaseApplication instance;

    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        Fresco.initialize(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static JBaseApplication getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        // Created on first use. After configSSLServerCert has run, this returns the queue built
        // there instead of making a default one.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // A null or empty tag falls back to the class name, so untagged requests can still be
        // cancelled together by that tag.
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(request);
    }

    /**
     * Reads the X.509 certificate (PEM or DER) held in the raw resource and makes the request queue
     * trust it for HTTPS.
     */
    public void configSSLServerCert(int rawRes) {
        InputStream in = null;
        try {
            in = getResources().openRawResource(rawRes);
            Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(in);

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty store; without this step
            // setCertificateEntry throws.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("server", cert);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The trust managers built from this store accept only chains that end in the one
            // certificate added above.
            tmf.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);

            // Any earlier queue is stopped before it is replaced. If any step above throws, the
            // catch logs it and the existing queue is kept unchanged.
            if (requestQueue != null) {
                requestQueue.stop();
            }
            requestQueue = Volley.newRequestQueue(getApplicationContext(),
                    new HurlStack(null, sslContext.getSocketFactory()));
        } catch (Exception e) {
            Log.e(TAG, "configSSLServerCert: " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }
}

/*
 * Fetches a JSON object from the URL given at construction and delivers it parsed. Before the
 * HTTPS request, a plain TCP connection to the host's port is tried with a 5-second limit, and if
 * it fails the callback gets false instead of an error. Certificate handling matches Download: the
 * custom trust manager is used only when the activity reports an untrusted setup certificate.
 * Other failures become text through errorMessage at the alert level and are delivered as an
 * exception.
 */
package com.zentevel.webpos.launcher;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class DownloadJSON extends AsyncTask<String, Void, String> {

    public interface AsyncResponse {
        void processFinish(JSONObject output);
        /**
         * This class passes only false here, for a host that could not be reached.
         */
        void processFinish(Boolean connected);
        void processFinish(Exception e);
    }
    public AsyncResponse asyncResponse;
    MainActivity activity;
    private String url;
    /**
     * Raw response body, set only after it has been read in full.
     */
    private String response = null;

    public DownloadJSON(MainActivity activity, String url, AsyncResponse asyncResponse) {
        this.activity = activity;
        this.url = url;
        this.asyncResponse = asyncResponse;
    }

    @Override
    protected String doInBackground(String... params) {
        try {

            // Create a trust manager that accepts only the certificate seen at set-up
            final TrustManager[] trustSetupCert = new TrustManager[] {
                    new X509TrustManager() {
                        public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                        }
                        public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                            activity.checkServerTrusted(chain);
                        }
                        public X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }
                    }
            };

            // Create an ssl socket factory with that manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustSetupCert, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            final URL url = new URL(this.url);
            // Quick reachability check before the actual request
            try {
                int port = url.getPort();
                Socket socket = new Socket();
                // getPort() is -1 when the URL names no port, in which case the scheme's default
                // is used, for example 443 for https.
                socket.connect(new InetSocketAddress(url.getHost(), port > 0 ? port : url.getDefaultPort()), 5000);
                socket.close();
            } catch (Exception e) {
                // This sentinel string is recognised in onPostExecute and turned into
                // processFinish(false).
                return "not-connected";
            }
            final HttpsURLConnection urlConnection = (HttpsURLConnection)url.openConnection();

            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);

            // Only for setups completed over an unvalidated connection; otherwise the platform's
            // own certificate checks apply.
            if (activity.untrustedCert()) {
                urlConnection.setSSLSocketFactory(sslSocketFactory);
            }

            final BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream(), 1024);
            final InputStreamReader inputStreamReader = new InputStreamReader(in);

            int data = inputStreamReader.read();
            String download = "";

            while(data != -1) {
                download += (char) data;
                data = inputStreamReader.read();
            }
            inputStreamReader.close();
            urlConnection.disconnect();

            this.response = download;
            return null;
        } catch (Exception e) {
            // At the alert level, the dialog shown through error does not close the app.
            return activity.errorMessage(Common.LEVEL_ALERT, e);
        }
    }

    @Override
    protected void onPostExecute(String error) {
        if (error != null) {
            if (error.equals("not-connected")) {
                asyncResponse.processFinish(false);
            } else {
                asyncResponse.processFinish(new Exception(error));
            }
        } else {
            try {
                // The body must be a JSON object; an array or invalid text throws and is delivered
                // through processFinish(e).
                final JSONObject json = new JSONObject(response);
                asyncResponse.processFinish(json);
            } catch (Exception e) {
                asyncResponse.processFinish(e);
            }
        }
    }
}

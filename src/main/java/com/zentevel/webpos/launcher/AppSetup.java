/*
 * Fetches a setup document named web-pos.json from a host over HTTPS in the background, then
 * checks it on the UI thread and writes it into the default shared preferences. doInBackground
 * first tries a connection with normal certificate checks; on an SSLException it reconnects with a
 * factory that accepts any chain, marks validSSL false and keeps the server's certificates. It
 * returns null on success or a stack trace on failure, and onPostExecute turns that into one of
 * the AsyncResponse callbacks. The url, response, validSSL and certificates fields carry state
 * from the background phase to the UI phase.
 */
package com.zentevel.webpos.launcher;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * The String parameter is the host, optionally followed by a path, without a scheme; the String
 * result is error text, or null when the request succeeded.
 */
public class AppSetup extends AsyncTask<String, Void, String> {

    /**
     * Receives the outcome: an exception on any failure, a message after a setup over a validated
     * connection, or the server's certificates after a setup over an unvalidated one.
     */
    public interface AsyncResponse {
        void processFinish(Exception e);
        void processFinish(String string);
        void processFinish(Certificate[] certificates);
    }

    public AsyncResponse asyncResponse;
    MainActivity activity;
    private String url = null;
    private String response = null;
    /**
     * Stays true unless the validated request raised SSLException and the retry without validation
     * then opened its stream.
     */
    private Boolean validSSL = true;
    /**
     * Filled only on the fallback path; onPostExecute reads element 0 only when validSSL is false.
     */
    private Certificate[] certificates;

    public AppSetup(MainActivity activity, AsyncResponse asyncResponse) {
        this.activity = activity;
        this.asyncResponse = asyncResponse;
    }

    @Override
    protected String doInBackground(String... params) {
        try {

            // Create a trust manager that does not validate certificate chains
            final TrustManager[] trustAllCerts = new TrustManager[] {
                new X509TrustManager() {
                    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                    }
                    public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                    }
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }
                }
            };

            // Create an ssl socket factory with our all-trusting manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            final String url = params[0].charAt(params[0].length() - 1) == '/' ? params[0].substring(0, params[0].length() - 1) : params[0];
            final URL _url = new URL("https://" + url + "/web-pos.json");
            HttpsURLConnection urlConnection = (HttpsURLConnection) _url.openConnection();

            // Connecting and reading may each take up to 30 seconds before failing.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);

            BufferedInputStream in;
            try {
                in = new BufferedInputStream(urlConnection.getInputStream(), 1024);
            } catch (SSLException e) {
                // The certificate could not be validated: retry without validation and remember it
                urlConnection.disconnect();
                // A fresh connection is opened because the failed one is disconnected, and the
                // socket factory must be set before the new connection connects.
                urlConnection = (HttpsURLConnection) _url.openConnection();
                urlConnection.setSSLSocketFactory(sslSocketFactory);
                in = new BufferedInputStream(urlConnection.getInputStream(), 1024);
                // Reached only after the retry has opened its stream; if the retry fails, control
                // jumps to the outer catch with validSSL still true.
                validSSL = false;
                // Read while the connection is open: once its stream is read and closed it may be gone
                certificates = urlConnection.getServerCertificates();
            }

            // The reader decodes with the platform default charset; each read returns one char
            // code, or -1 at end of stream.
            InputStreamReader inputStreamReader = new InputStreamReader(in);

            int data = inputStreamReader.read();
            String response = "";

            while(data != -1) {
                response += (char) data;
                data = inputStreamReader.read();
            }

            inputStreamReader.close();
            urlConnection.disconnect();

            // These fields are written only after the body has been read in full, so onPostExecute
            // never sees a partial response.
            this.url = "https://"+url;
            this.response = response;
            return null;
        } catch (Exception e) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            return sw.toString();
        }
    }

    @Override
    protected void onPostExecute(String error) {
        if (error != null) {
            asyncResponse.processFinish(new Exception(error));
        } else {
            try {
                // The keys template, path and key are required; if any is missing, getString
                // throws and the catch below reports it through processFinish(e).
                final JSONObject json = new JSONObject(this.response);
                final String template = json.getString("template");
                final String path = json.getString("path");
                final String key = json.getString("key");

                // The key must equal the activity's setup key for this URL; on a mismatch nothing
                // is written to preferences.
                if (!activity.getSetupKey(url).equals(key)) {
                    asyncResponse.processFinish(new Exception(activity.getString(R.string.invalid_key)));
                    return;
                }

                // The cert-key entry is optional, but after an unvalidated connection it is
                // required: when it is absent, certKey is null, equals(null) is false and the
                // check below throws.
                final String certKey = json.has("cert-key") ? json.getString("cert-key") : null;
                // The exception is thrown, not reported directly, so the catch below delivers it
                // with the "[cert]" prefix.
                if (!validSSL && !activity.getSetupKey("UNTRUSTED_CERT|"+url).equals(certKey)) {
                    throw new Exception("[cert] "+activity.getString(R.string.invalid_key));
                }

                // Ensures a leading slash: "pos" becomes "/pos", "" becomes "/" and "/pos" stays
                // as it is, so home_url is always url followed by a slash.
                final String indexPath = path.length() == 0 || !path.substring(0, 1).equals("/") ? "/"+path : path;

                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                final SharedPreferences.Editor editor = preferences.edit();

                editor.putString("system.url", url);
                editor.putString("system.home_url", url+indexPath);
                editor.putString("system.template", template);
                editor.putString("system.key", key);
                // When cert-key is absent a null value is passed, and the Editor treats a null
                // string as removing the entry.
                editor.putString("system.cert_key", certKey);
                // The untrusted server's certificate: from now on it is trusted with this one only
                editor.putString("system.cert", validSSL ? null : Base64.encodeToString(certificates[0].getEncoded(), Base64.NO_WRAP));

                // The prefs object is optional; if it is missing or is not an object, an empty one
                // is used and nothing extra is stored.
                JSONObject prefs;
                try {
                    prefs = json.getJSONObject("prefs");
                } catch (Exception e) {
                    prefs = new JSONObject();
                }

                final Iterator<String> keys = prefs.keys();
                while( keys.hasNext() ) {
                    final String k = keys.next();
                    // Keys under "system." are rejected so the server cannot overwrite the entries
                    // set above; because this throws before commit, none of the edits are saved.
                    if (k.startsWith("system.")) {
                        throw new Exception(activity.getString(R.string.set_system_preference_not_allowed));
                    }
                    editor.putString(k, prefs.getString(k));
                }
                // commit writes synchronously on the UI thread, so the values are stored before
                // the callback below runs.
                editor.commit();

                // After an unvalidated setup the caller gets the certificates; otherwise it gets a
                // message read from resources.
                if (!validSSL) {
                    asyncResponse.processFinish(certificates);
                } else {
                    asyncResponse.processFinish(activity.getString(R.string.reboot_no_icon));
                }
            } catch (Exception e) {
                asyncResponse.processFinish(e);
            }
        }
    }
}

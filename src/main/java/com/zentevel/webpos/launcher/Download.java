/*
 * Downloads a file from an HTTPS URL into the "download" directory in the app's cache, sending
 * percent progress to a progress bar and to the dialog's message. When the activity reports that
 * the setup certificate is untrusted, the connection uses a trust manager that hands the chain to
 * activity.checkServerTrusted; otherwise it uses the default validation. A failure becomes text
 * through errorMessage at the fatal level and is delivered to AsyncResponse as an exception. On
 * success the dialog is dismissed and the saved file's absolute path is delivered.
 */
package com.zentevel.webpos.launcher;

import android.os.AsyncTask;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The URL comes from the constructor; the Integer progress values are percentages from 0 to 100.
 */
public class Download extends AsyncTask<String, Integer, String> {

    public interface AsyncResponse {
        void processFinish(String output);
        void processFinish(Exception e);
    }

    /**
     * Name of the subdirectory created under getCacheDir().
     */
    protected static final String DOWNLOAD_PATH = "download";
    private String download;
    private AlertDialog alertDialog;
    public AsyncResponse asyncResponse;
    /**
     * Set in doInBackground to the absolute path of the saved file, and read in onPostExecute.
     */
    private String filename;
    private String apkFilename;
    private ProgressBar progressBar;
    private MainActivity activity;

    public Download(MainActivity activity, String download, AlertDialog alertDialog, ProgressBar progressBar, AsyncResponse asyncResponse) {
        this.activity = activity;
        this.alertDialog = alertDialog;
        this.progressBar = progressBar;
        this.download = download;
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

            final String[] s = download.split("[/]");
            // The last path segment becomes the file name, so "a/b/c.apk" is saved as "c.apk".
            apkFilename = s[s.length-1];
            final URL url  = new URL(download);
            final HttpsURLConnection urlConnection = (HttpsURLConnection)url.openConnection();

            // The custom factory replaces the default one only when the setup was completed over
            // an unvalidated connection.
            if (activity.untrustedCert()) {
                urlConnection.setSSLSocketFactory(sslSocketFactory);
            }

            final File downloadDirectory = new File(activity.getCacheDir(), DOWNLOAD_PATH);
            if (downloadDirectory.exists()) {
                if (!downloadDirectory.isDirectory()) {
                    downloadDirectory.delete();
                }
            } else {
                downloadDirectory.mkdir();
                // A newly created directory is made readable and searchable by all users, not only
                // by its owner.
                downloadDirectory.setReadable(true, false);
                downloadDirectory.setExecutable(true, false);
            }

            // Assigns filename inline so that onPostExecute can hand the same path to the
            // callback.
            final File apkFile = new File(filename = downloadDirectory.getAbsolutePath() + "/" + apkFilename);
            if (!apkFile.exists()) {
                apkFile.createNewFile();
            } else {
                apkFile.delete();
            }

            urlConnection.connect();
            // The content length is -1 when the server does not send one; progress is then not
            // published, but the download still completes.
            final int lengthOfFile = urlConnection.getContentLength();

            final InputStream input = new BufferedInputStream(urlConnection.getInputStream(), 1024);
            final OutputStream output = new FileOutputStream(apkFile);

            final byte[] data = new byte[1024];

            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                // For example, 512 of 2048 bytes gives 25; total is a long because total*100 would
                // overflow an int for files larger than about 21 MB.
                if (lengthOfFile > 0) publishProgress((int)((total*100)/lengthOfFile));
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();

            // The finished file is made readable by all users, like its directory.
            apkFile.setReadable(true, false);

            return null;
        } catch (Exception e) {
            return activity.errorMessage(Common.LEVEL_FATAL, e);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Runs on the UI thread with the percentage passed to publishProgress.
        progressBar.setProgress(progress[0]);
        alertDialog.setMessage(apkFilename + " [ "+progress[0]+"% ]");
    }

    @Override
    protected void onPostExecute(String error) {
        // On failure the dialog stays open and only the exception is delivered.
        try {
            if (error != null) throw new Exception(error);
            alertDialog.dismiss();
            asyncResponse.processFinish(filename);
        } catch (Exception e) {
            asyncResponse.processFinish(e);
        }
    }
}

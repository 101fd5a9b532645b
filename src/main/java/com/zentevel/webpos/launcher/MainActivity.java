/*
 * Starts the launcher. It installs a crash handler, checks permissions, and then either runs the
 * first set-up or checks the configured server for a newer app before opening the POS page. Set-up
 * asks for a server address and hands it to AppSetup. AppSetup answers with an error, which leads
 * to a retry, a message, or a certificate chain shown to the user. update fetches web-pos.json
 * through DownloadJSON, then either downloads a newer APK with Download and opens the package
 * installer on it, or opens system.home_url and finishes. checkServerTrusted pins the server's
 * certificate to the one stored in system.cert.
 */
package com.zentevel.webpos.launcher;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.json.JSONObject;

public class MainActivity extends Common {

    @Override
    protected void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);

        // Each handler passes the crash on to the one before it, so it is installed once only
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
        }

        try {
            checkPermissions();
        } catch (Exception e) {
            // Any failure while checking permissions is shown at fatal level.
            error(LEVEL_FATAL, e);
        }
    }

    @Override
    public void onPermissionsGranted() {
        final String systemUrl = prefs.getString("system.url", null);
        // No system.url means set-up has never succeeded, so the set-up dialog is shown instead of
        // the update check.
        if (systemUrl == null) {
            setup();
        } else {
            update(systemUrl);
        }
    }

    public String getSetupKey(String text) {
        try {
            // The key is the SHA-256 of the package name, a '|' and the text. The same text
            // therefore gives a different key under another package name.
            final byte[] hash = MessageDigest.getInstance("SHA-256").digest((getPackageName() + "|" + text).getBytes("UTF-8"));
            final StringBuilder key = new StringBuilder();
            for (byte b : hash) {
                // Each of the 32 hash bytes becomes two lowercase hex digits, giving a
                // 64-character key; any failure returns null instead.
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public Boolean untrustedCert() {
        // Only the presence of system.cert_key matters, not its value; the tests store "accepted".
        return prefs.getString("system.cert_key", null) != null;
    }

    public void checkServerTrusted(X509Certificate[] chain) throws CertificateException {
        // Only the first certificate of the chain is compared. With no system.cert stored the
        // comparison is with null, which never matches, so the chain is refused.
        if (!Base64.encodeToString(chain[0].getEncoded(), Base64.NO_WRAP).equals(prefs.getString("system.cert", null))) {
            throw new CertificateException(getString(R.string.untrusted_cert));
        }
    }

    private void alert(String message, final Runnable next) {
        // A null message skips the dialog and runs next at once.
        if (message == null) {
            next.run();
            return;
        }
        alert(message, null, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                next.run();
            }
        });
    }

    private void setup() {
        // A retry builds and shows a fresh set-up dialog.
        final Runnable retry = new Runnable() {
            @Override
            public void run() {
                setup();
            }
        };
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.setup)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String address = input.getText().toString().trim();
                        // An address that is blank after trimming is refused with the invalid-host
                        // alert, and set-up then starts again.
                        if (address.length() == 0) {
                            alert(getString(R.string.invalid_host), retry);
                            return;
                        }
                        new AppSetup(MainActivity.this, new AppSetup.AsyncResponse() {
                            @Override
                            public void processFinish(Exception e) {
                                alert(errorMessage(LEVEL_ALERT, e), retry);
                            }

                            @Override
                            public void processFinish(String string) {
                                alert(string);
                            }

                            @Override
                            public void processFinish(Certificate[] certificates) {
                                // Lists each certificate's subject and validity range, with a
                                // blank line between certificates; the trailing blank line is
                                // trimmed.
                                final StringBuilder text = new StringBuilder();
                                for (Certificate certificate : certificates) {
                                    final X509Certificate x509 = (X509Certificate) certificate;
                                    text.append(x509.getSubjectX500Principal().getName()).append('\n')
                                            .append(x509.getNotBefore()).append(" - ").append(x509.getNotAfter()).append("\n\n");
                                }
                                // Once the chain alert is dismissed, the reboot notice follows.
                                alert(text.toString().trim(), new Runnable() {
                                    @Override
                                    public void run() {
                                        alert(getString(R.string.reboot_no_icon));
                                    }
                                });
                            }
                        }).execute(address);
                    }
                })
                .show();
    }

    private final Runnable openPos = new Runnable() {
        @Override
        public void run() {
            // Opens system.home_url in a viewer and closes the launcher; without that preference
            // the URI is empty.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prefs.getString("system.home_url", ""))));
            finish();
        }
    };

    private void update(final String systemUrl) {
        new DownloadJSON(this, systemUrl + "/web-pos.json", new DownloadJSON.AsyncResponse() {
            @Override
            public void processFinish(JSONObject output) {
                try {
                    final int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    // Downloads only when the server's version is higher and a download URL is
                    // given. For example, server version 2 against installed 1 downloads, while 1
                    // against 1 opens the POS page. A missing version counts as 0.
                    if (output.optInt("version", 0) > versionCode && output.has("download")) {
                        download(output.getString("download"));
                    } else {
                        openPos.run();
                    }
                } catch (Exception e) {
                    // Any failure here takes the error path: the reason is shown, then the POS
                    // page opens.
                    processFinish(e);
                }
            }

            @Override
            public void processFinish(Boolean connected) {
                // This result opens the POS page straight away, whatever its value.
                openPos.run();
            }

            @Override
            public void processFinish(Exception e) {
                // An error never blocks the POS: once its alert is dismissed, the page still
                // opens.
                alert(errorMessage(LEVEL_ALERT, e), openPos);
            }
        }).execute();
    }

    private void download(String download) {
        // A horizontal bar with a range of 0 to 100, which Download updates.
        final ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.download)
                .setMessage(download)
                .setView(progressBar)
                .setCancelable(false)
                .show();
        new Download(this, download, dialog, progressBar, new Download.AsyncResponse() {
            @Override
            public void processFinish(String filename) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // The content URI's authority is the package name plus ".fileProvider", and the
                // APK MIME type makes the installer handle it. The read flag lets the installer
                // open that URI.
                intent.setDataAndType(FileProvider.getUriForFile(activity, getPackageName() + ".fileProvider", new File(filename)), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }

            @Override
            public void processFinish(Exception e) {
                // The progress dialog is closed first, so the error alert is not left behind it.
                dialog.dismiss();
                alert(errorMessage(LEVEL_ALERT, e), openPos);
            }
        }).execute();
    }
}

/*
 * Base activity for the launcher's screens. onCreate applies the app.orientation preference, and
 * checkPermissions together with onRequestPermissionsResult runs the runtime permission requests
 * until the abstract onPermissionsGranted is called. error passes an exception through
 * errorMessage, which picks an action from the app.log.<level> preference, falling back to app.log
 * and then to "alert"; alert then shows the resulting dialog, and dismissing a fatal one closes
 * the task's activities. Static helpers turn objects into Base64 and back and read system
 * properties through getprop. The context, activity and prefs fields are set in onCreate, and the
 * instance methods rely on them.
 */
package com.zentevel.webpos.launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * Subclasses start the permission flow with checkPermissions and continue their work in
 * onPermissionsGranted.
 */
public abstract class Common extends AppCompatActivity {

    /**
     * Each level selects which app.log.* preference decides how an error is shown; at LEVEL_FATAL,
     * dismissing the dialog also finishes the activities.
     */
    protected static final int LEVEL_FATAL = 0;
    protected static final int LEVEL_ALERT = 1;
    protected static final int LEVEL_NOTICE = 2;
    protected static final int LEVEL_DEBUG = 3;

    /**
     * Under "alert", only the exception's message is shown.
     */
    protected static final String DEFAULT_LOG_ACTION = "alert";
    /**
     * "auto" matches no case in onCreate, so the screen orientation is left unspecified.
     */
    protected static final String DEFAULT_ORIENTATION = "auto";

    protected Context context;
    protected Activity activity;
    protected SharedPreferences prefs;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle saved_instance_state) {

        super.onCreate(saved_instance_state);

        activity = this;

        context = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The recognised values are portrait, reverse-portrait, landscape and reverse-landscape;
        // any other value, including the default, leaves the rotation to the system.
        final String orientation = prefs.getString("app.orientation", DEFAULT_ORIENTATION);
        switch (orientation) {
            case "portrait":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case "reverse-portrait":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case "landscape":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case "reverse-landscape":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        Boolean rotating = true;

        // When the new configuration has an undefined orientation, the rotation comparison is
        // skipped entirely.
        if (config.orientation != Configuration.ORIENTATION_UNDEFINED) {
            final Display display = ((WindowManager) context.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

            // Stays null when prefs is unset or the preference is "auto" or an unknown value, and
            // then no comparison with the display rotation takes place.
            Integer orientation = null;
            if (prefs != null) {
                switch (prefs.getString("app.orientation", DEFAULT_ORIENTATION)) {
                    case "portrait":
                        orientation = Surface.ROTATION_0;
                        break;
                    case "landscape":
                        orientation = Surface.ROTATION_90;
                        break;
                    case "reverse-portrait":
                        orientation = Surface.ROTATION_180;
                        break;
                    case "reverse-landscape":
                        orientation = Surface.ROTATION_270;
                        break;
                }
            }

            // A change that moves away from the locked orientation
            if (orientation != null && orientation != display.getRotation()) {
                rotating = false;
            }
        }

        // The platform demands the super call for every change, rotating or not
        super.onConfigurationChanged(config);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissionsOrig[], int[] grantResults) {
        String permission = null;
        for (int i = 0; i < permissionsOrig.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // Keeps the part after the last dot, so "android.permission.CAMERA" is reported as
                // "CAMERA".
                final String[] s = permissionsOrig[i].split("[.]");
                permission = s[s.length-1];
                break;
            }
        }

        if (permission != null) {
            permissionDenied(permission);
        } else {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // This second round now includes background location, because fine location
                    // was granted in the round before.
                    checkPermissions();
                } else {
                    onPermissionsGranted();
                }
            } catch (Exception e) {
                error(LEVEL_FATAL, e);
            }
        }
    }

    /**
     * Requests every permission declared in the manifest that is known to the platform and not yet
     * granted, except the exclusions below; when none is left, it calls onPermissionsGranted
     * directly.
     */
    protected void checkPermissions() throws Exception {
        final String[] requiredPermissions = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        final ArrayList<String> permissions = new ArrayList<>();

        // Builds the set of permission names defined by the platform, so custom permissions
        // declared in the manifest are never requested.
        final Field[] list = android.Manifest.permission.class.getDeclaredFields();
        final ArrayList<String> allPermissions = new ArrayList<>();
        for (Field perm : list) {
            // Only the constants: an instrumented class, as under Robolectric, has an instance field too
            if (Modifier.isStatic(perm.getModifiers())) allPermissions.add(perm.get(null).toString());
        }

        for (String requiredPermission : requiredPermissions) {
            // These special permissions are not granted through the runtime request dialog, and
            // names with the vendor prefix tested here are also skipped.
            if (!requiredPermission.equals(android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) &&
                !requiredPermission.equals(android.Manifest.permission.REQUEST_INSTALL_PACKAGES) &&
                !requiredPermission.equals(android.Manifest.permission.SYSTEM_ALERT_WINDOW) &&
                !requiredPermission.startsWith("com.mediatek.permission.") &&
                allPermissions.contains(requiredPermission) &&
                (!requiredPermission.equals(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) || ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

                if (ContextCompat.checkSelfPermission(context, requiredPermission) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(requiredPermission);
                }
            }
        }

        if (permissions.size() > 0) {
            // With request code 1, the user's answers come back through
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), 1);
        } else {
            onPermissionsGranted();
        }
    }

    public abstract void onPermissionsGranted();

    /**
     * A denied permission is reported as fatal, so dismissing the dialog closes the app's
     * activities.
     */
    protected void permissionDenied(String permission) {
        error(LEVEL_FATAL, "["+permission+"] "+getString(R.string.required_permission_not_granted));
    }

    protected String errorMessage(int level, String message) {
        return errorMessage(level, new Exception(message));
    }

    /**
     * Example: at LEVEL_ALERT with neither app.log.alert nor app.log set, the action is "alert"
     * and the result is e.getMessage(). Any other action value is treated as a string resource
     * name. A level outside 0 to 3 uses the general app.log value.
     */
    protected String errorMessage(int level, Exception e) {

        String log = prefs.getString("app.log", DEFAULT_LOG_ACTION);

        switch (level) {
            case LEVEL_FATAL:
                log = prefs.getString("app.log.fatal", log);
                break;
            case LEVEL_ALERT:
                log = prefs.getString("app.log.alert", log);
                break;
            case LEVEL_NOTICE:
                log = prefs.getString("app.log.notice", log);
                break;
            case LEVEL_DEBUG:
                log = prefs.getString("app.log.debug", log);
                break;
        }

        String		 msg = null;
        StringWriter sw = new StringWriter();
        PrintWriter  pw = new PrintWriter(sw);

        switch (log) {
            case "disabled":
                return null;
            case "trace":
                e.printStackTrace(pw);
                msg = sw.toString();
                break;
            case "alert":
                msg = e.getMessage();
                break;
            default:
                // getString(String) resolves the name to a string resource, and returns the name
                // itself when no such resource exists.
                msg = getString(log);
        }

        try {
            pw.close();
            sw.close();
        } catch (Exception ignored) {
        }

        // The result is null when the action is "disabled", and also under "alert" when the
        // exception has no message.
        return msg;
    }

    protected void error(int level, String message) {
        error(level, new Exception(message));
    }

    /**
     * When errorMessage returns null, no dialog is shown at all.
     */
    protected void error(int level, Exception e) {
        final String message = errorMessage(level, e);
        if (message == null) {
            return;
        }

        alert(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, level == LEVEL_FATAL ? new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // For a fatal error, dismissing the dialog finishes this activity and those below
                // it in the task that share its affinity.
                finishAffinity();
            }
        } : new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * An overload of the resource-id version: for example, "alert" returns that resource's text if
     * it exists, while an unknown name such as "custom text" comes back unchanged.
     */
    protected String getString(String resourceName) {
        Resources res = context.getResources();
        int id = res.getIdentifier(resourceName, "string", context.getPackageName());
        return id != 0 ? res.getString(id) : resourceName;
    }

    protected void alert(String message) {
        alert(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * The dialog is built on the activity rather than on the application context, because a dialog
     * needs an activity window; it has a single neutral button.
     */
    protected void alert(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnDismissListener dismissListener) {
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(context.getString(R.string.alert));
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.ok), listener);
        alertDialog.setOnDismissListener(dismissListener);
        alertDialog.show();
    }

    /**
     * The object must be Serializable; otherwise, as on any failure, the result is null.
     * Base64.DEFAULT output may include line breaks, and deserialize decodes it with the same
     * flag.
     */
    static public String serialize(Object object) {

        try {
            final ByteArrayOutputStream bo = new ByteArrayOutputStream();
            final ObjectOutputStream so = new ObjectOutputStream(bo);
            so.writeObject(object);
            so.close();
            return Base64.encodeToString(bo.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null on any failure, such as invalid Base64, a corrupt stream or a class that cannot
     * be found.
     */
    static public Object deserialize(String data) {
        try {
            final byte[] b = Base64.decode(data, Base64.DEFAULT);
            final ByteArrayInputStream bi = new ByteArrayInputStream(b);
            final ObjectInputStream si = new ObjectInputStream(bi);
            final Object object = si.readObject();
            si.close();
            return object;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns true only when getprop prints a non-empty value; a null result from
     * getSystemProperty also counts as empty.
     */
    static public Boolean isMIUI() {
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    /**
     * Runs the getprop command and returns the first line of its output, which is null when there
     * is no output and empty when the property is unset; any exception returns null.
     */
    static public String getSystemProperty(String propName) {
        try {
            Process process = Runtime.getRuntime().exec("getprop " + propName);
            final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            final String data = in.readLine();
            in.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}

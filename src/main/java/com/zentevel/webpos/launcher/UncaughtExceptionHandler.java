/*
 * Crash handler that writes a report to log/stack.trace under the activity's cache directory. The
 * report holds device details, the app version, the stack trace and the direct cause. When
 * WhatsApp is installed, the file is offered to it through a share intent. Any failure while
 * building, saving or sharing the report is swallowed, so the saved handler still runs.
 */
package com.zentevel.webpos.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Activity activity = null;
    private Thread.UncaughtExceptionHandler handler = null;

    public UncaughtExceptionHandler(Activity activity) {
        this.activity = activity;
        // Captured at construction; uncaughtException forwards every crash to it at the end,
        // whether or not the report succeeded.
        this.handler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            final Writer writer = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(writer);

            printWriter.println("-- Device ----------------------------------");
            printWriter.println("sdk: " + Build.VERSION.SDK_INT);
            printWriter.println("manufacturer: " + Build.MANUFACTURER);
            printWriter.println("brand: " + Build.BRAND);
            printWriter.println("model: " + Build.MODEL);
            printWriter.println("board: " + Build.BOARD);
            printWriter.println("name: " + Build.DEVICE);
            printWriter.println("type: " + Build.TYPE);
            printWriter.println("id: " + Build.ID);
            printWriter.println("product: " + Build.PRODUCT);
            printWriter.println("version: " + Build.DISPLAY);
            printWriter.println("fingerprint: " + Build.FINGERPRINT);
            printWriter.println("-- App -------------------------------------");
            printWriter.println("packageName: " + activity.getPackageName());
            // A NameNotFoundException here falls to the outer catch, so no file is written or
            // shared.
            printWriter.println("version: " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
            printWriter.println("versionCode: " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
            printWriter.println("-- Stack trace -----------------------------");
            throwable.printStackTrace(printWriter);
            Throwable cause = throwable.getCause();
            printWriter.println("-- Cause -----------------------------------");
            // printStackTrace above already prints the Caused by chain, so this section repeats
            // the first cause; its header is printed even when there is none.
            if (cause != null) cause.printStackTrace(printWriter);
            final String result = writer.toString();

            // inicializa o diretorio de log
            File logDir = new File(activity.getCacheDir(),"log");
            // A plain file named log would make mkdir fail, so it is deleted first.
            if(logDir.exists() && !logDir.isDirectory()) logDir.delete();
            if(!logDir.exists()) logDir.mkdir();

            // remove a versao anterior do arquivo
            File file = new File(logDir, "stack.trace");
            // Each crash replaces the previous report instead of appending to it.
            if(file.exists()) file.delete();
            file.createNewFile();

            // escreve o resultado do stack trace no arquivo
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(result.getBytes());
            fos.close();

            try {
                // verifica se possui o app do whatsapp instalado
                activity.getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);

                // define a acao de envio do trace
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // Naming the package sends the intent straight to WhatsApp with no chooser; the
                // lookup above confirmed it is installed.
                shareIntent.setPackage("com.whatsapp");
                shareIntent.setType("*/*");
                // The authority is the package name plus .fileProvider and must match a declared
                // FileProvider covering this path; otherwise getUriForFile throws and the outer
                // catch skips sharing.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", file));
                activity.startActivity(shareIntent);
            } catch (PackageManager.NameNotFoundException ignored) { }

            // finaliza
            printWriter.close();
            writer.close();
        } catch (Exception ignored) {
        }

        // repassa ao handler padrao
        this.handler.uncaughtException(thread, throwable);
    }

}

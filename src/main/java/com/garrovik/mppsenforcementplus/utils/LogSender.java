/*
 * Collects the device log and hands it to an email-style send intent as a zip attachment.
 * sendLogToSupport empties and recreates a cache subfolder, fills a temp text file through
 * writeLogToFile, zips it with Compress, and attaches the zip through a FileProvider URI. The
 * message body comes from createEmailBody, with the app version and Android release. A failure at
 * any stage ends with a toast or an OK-only dialog, and nothing is sent.
 */
package com.garrovik.mppsenforcementplus.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.garrovik.mppsenforcementplus.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class LogSender
{
    private Context context;
    
    public LogSender(Context context)
    {
        this.context = context;
    }

    /**
     * Depth-first: children are deleted before their directory, and the first failure returns
     * false without trying the rest; a null listing counts as empty.
     */
    private Boolean deleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory.isDirectory())
        {
            File[] files = fileOrDirectory.listFiles();
            if(files != null)
            {
                for (File child : files)
                {
                    if (!deleteRecursive(child))
                    {
                        return false;
                    }
                }
            }
        }

        return fileOrDirectory.delete();
    }

    public void sendLogToSupport()
    {
        File cacheDir = context.getCacheDir();
        String logTempDir = cacheDir.getAbsolutePath() + File.separator + "troubleshooting_logs" + File.separator;
        File dirLogTempDir = new File(logTempDir);

        // An existing folder is wiped and recreated, a missing one is created; either failure
        // aborts. Each send therefore starts from an empty folder, dropping earlier logs and zips.
        if ((dirLogTempDir.exists() && (!deleteRecursive(dirLogTempDir) || !dirLogTempDir.mkdirs()))
                || (!dirLogTempDir.exists() && !dirLogTempDir.mkdirs()))
        {
            Toast.makeText(context, "Failed to prepare logs temp folder.", Toast.LENGTH_LONG).show();
            return;
        }

        File logFile;
        try
        {
            // createTempFile inserts a generated part between "log" and ".txt" and creates the
            // file empty.
            logFile = File.createTempFile("log", ".txt", dirLogTempDir);
            // writeLogToFile reports failure by returning null rather than throwing, which the
            // check below catches.
            logFile = writeLogToFile(logFile);
        } catch (IOException e)
        {
            e.printStackTrace();
            Toast.makeText(context, "Failed to create temp log file: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        if(logFile != null && logFile.exists())
        {
            File logZipFile = new File(dirLogTempDir, "log.zip");

            // Clearing any old zip means the existence check after zipping reflects only this run.
            if (logZipFile.exists())
            {
                logZipFile.delete();
            }

            // Success of the zip is judged only by whether the zip file exists afterwards.
            new Compress(new String[] {logFile.getAbsolutePath()}, logZipFile.getAbsolutePath()).zip();

            if (logZipFile.exists()) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

                emailIntent.setType("*/*");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Troubleshooting Logs from Enforcement app");
                emailIntent.putExtra(Intent.EXTRA_TEXT, createEmailBody());
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});

                ArrayList<Uri> uris = new ArrayList<Uri>();
                //convert from paths to Android friendly Parcelable Uri's

                uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".troubleshootLogFileProvider", logZipFile));
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                context.startActivity(emailIntent);
                // Only the plain text file is removed; the zip must stay, because the receiving
                // app reads it after startActivity has returned.
                if (logFile != null && logFile.exists()) {
                    logFile.delete();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Cannot create zip of log-file.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        }else
        {
            // Reached when writeLogToFile returned null, i.e. the log could not be written.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Cannot create log-file in: " + dirLogTempDir.getAbsolutePath())
            .setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(final DialogInterface dialog, final int id)
                {
                    dialog.cancel();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private File writeLogToFile(File logFile)
    {
        try
        {
            Log.d("EnforcementApp", "Writing to file: " + logFile.getAbsolutePath());
            // "logcat -d" prints the current log buffer and exits, so the read loop below ends on
            // its own.
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader from = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            // The temp file already exists here, so this normally appends to the empty file;
            // creation is only a fallback.
            if(logFile.exists() || logFile.createNewFile())
            {
                BufferedWriter to = new BufferedWriter(new FileWriter(logFile, true));

                String line = null;
                while ((line = from.readLine()) != null)
                {
                    to.append(line);
                    to.newLine();
                }

                to.close();
            }else
            {
                // Null tells sendLogToSupport that no log was written.
                logFile = null;
            }
            from.close();
            process.destroy();
        } catch (IOException e)
        {
            e.printStackTrace();
            // Any read or write error also yields null, so the caller shows its dialog instead of
            // zipping a partial file.
            logFile = null;
        }

        return logFile;
    }

    private String createEmailBody()
    {
        // Built as two intro lines, the app version from a string resource, the Android release
        // and a closing separator.
        String bodyMsg = "";
        bodyMsg += "Please, find the Troubleshooting logs and dump of settings attached." + " \n ";
        bodyMsg += "Below you can find the information about the platform." + " \n\n ";

        bodyMsg += "App version: ";
        bodyMsg += context.getString(R.string.app_version_radical) + "\n";

        bodyMsg += " Android version: ";
        bodyMsg += android.os.Build.VERSION.RELEASE + "\n";


        bodyMsg += "------------------------------------------";
        return bodyMsg;
    }
}

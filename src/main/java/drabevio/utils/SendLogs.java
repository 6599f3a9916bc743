/*
 * Writes the device log to a file on external storage and offers it by email. send starts an
 * AsyncTask: the UI thread shows a progress dialog, and a background thread dumps logcat into a
 * public folder named after the package. The UI thread then either warns that no file was written
 * or opens an email chooser with the file attached, and finally dismisses the dialog.
 */
package drabevio.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.dratevan.liximail.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

public class SendLogs {

    public static void send(Activity act) {
        // An AsyncTask instance can run only once, so each call builds a new one.
        new SaveLogAsyncTask(act).execute();
    }


    /**
     * Returns a file Uri for the written log, or null when storage is not mounted writable, the
     * folder cannot be created, or any step throws. Each call overwrites the file.
     */
    public static Uri saveLogCatLinesMetaToSd(String nameFile, String appName, CharSequence tagFilter) {

        Uri result = null;
        BufferedWriter bufW = null;
        BufferedReader bufR = null;
        Process process = null;
        String linea;
        String state = Environment.getExternalStorageState();
        // Read-only or absent storage leaves result null without touching the file system.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Log.i(appName, "saving log... at (LogST.java:534)");
            try {
                File publicDir = FilesUtils.createPublicFolder(appName);
                if (publicDir != null) {
                    File archivologs = new File(publicDir, nameFile);
                    // -d dumps the current log buffer and exits, so readLine reaches the end of
                    // the stream; -v long selects the long output format.
                    process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "long"});
                    bufW = new BufferedWriter(new FileWriter(archivologs, false));
                    bufR = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    while ((linea = bufR.readLine()) != null) {
                        // Only lines that contain tagFilter are kept. In the long format a header
                        // line and its message text sit on separate lines, so each is tested on
                        // its own.
                        if (linea.contains(tagFilter)) {
                            bufW.append(linea);
                            bufW.newLine();
                        }
                    }
                    // The writer is flushed and closed before the Uri is built, so the file is
                    // complete when it is attached.
                    bufW.flush();
                    bufW.close();
                    bufR.close();
                    process.destroy();
                    result = Uri.fromFile(archivologs);
                } else {
                    result = null;
                }

            } catch (Exception e) {
                // Both streams and the process are closed on failure and the result stays null.
                e.printStackTrace();
                if (process != null) {
                    process.destroy();
                }
                try {
                    if (bufR != null) {
                        bufR.close();
                    }
                    if (bufW != null) {
                        bufW.close();
                    }
                    result = null;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    result = null;
                }
            }
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            result = null;
        } else {
            result = null;
        }
        return result;


    }


    /**
     * Keeps the activity for the task's whole run. The dialog is created in onPreExecute and
     * cleared in onPostExecute.
     */
    private static class SaveLogAsyncTask extends AsyncTask<Void, Void, Uri> {
        ProgressDialog progressDialog;
        Activity act;

        SaveLogAsyncTask(Activity a) {
            act = a;
        }

        @Override
        protected Uri doInBackground(Void... params) {
            // The package name doubles as the public folder name.
            return saveLogCatLinesMetaToSd("logCat.txt", act.getPackageName(), "");
        }


        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(act);
            }
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Uri result) {
            super.onPostExecute(result);
            // A null result only adds a toast. sendFeedBack is still called, but it does nothing
            // without a Uri.
            if (result == null) {
                Toast.makeText(act, "Error with file logs, may be caused for storage mounted system", Toast.LENGTH_SHORT).show();
            }
            sendFeedBack(result);
            // Cancels the dialog only if it is showing, then drops the reference.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                progressDialog = null;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }


        /**
         * Builds an ACTION_SEND email to the R.string.dev_mail address, with subject "feedback
         * <package>" and an empty body. It is started only when a Uri exists and some app can
         * handle it; otherwise nothing happens.
         */
        public void sendFeedBack(Uri uri) {
            String bodyString = "";
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{act.getString(R.string.dev_mail)});
            String subjectString = "feedback " + act.getPackageName();
            i.putExtra(Intent.EXTRA_SUBJECT, subjectString);
            i.putExtra(Intent.EXTRA_TEXT, bodyString);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (uri != null) {
                i.putExtra(Intent.EXTRA_STREAM, uri);
                // The message/rfc822 type limits the chooser to apps that handle email messages.
                i.setType("message/rfc822");
                // resolveActivity returns null when no app accepts the intent, and in that case
                // startActivity is never called.
                if (i.resolveActivity(act.getPackageManager()) != null) {
                    act.startActivity(Intent.createChooser(i, "Error Logs Report"));
                }
            }
        }

    }


}

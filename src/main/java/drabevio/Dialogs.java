/*
 * Static helpers that build and show dialogs from an activity or context: a web page viewer,
 * license text from a raw resource, a plain message, a custom layout with up to three buttons, and
 * item lists. Each call creates and shows its dialog at once and keeps no state between calls. The
 * three-button form is the general one. The short show overload with one button label fills only
 * the message and left button through it.
 */
package drabevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.dratevan.liximail.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class Dialogs {

    /**
     * Loads urlsite in a zoomable WebView shown as the dialog body. JavaScript is turned on only
     * when enableJS is true, and a null url shows no dialog at all.
     */
    public static void displayguideDialog(Activity act, String urlsite, boolean enableJS) {

        AlertDialog.Builder builder = new AlertDialog.Builder(act);

        WebView webView = new WebView(act);
        final WebSettings websettings = webView.getSettings();
        websettings.setSupportZoom(true);
        websettings.setLightTouchEnabled(true);
        websettings.setBuiltInZoomControls(true);
        websettings.setLoadWithOverviewMode(true);
        if (enableJS) {
            websettings.setJavaScriptEnabled(true);
        }

        if (urlsite != null) {
            webView.loadUrl(urlsite);
            builder.setView(webView).create().show();
        }
    }

    /**
     * Inflates the license layout, fills its text view from the raw eula resource before the
     * dialog is built, and adds a Close button that only dismisses the dialog.
     */
    public static void displayLicense(LayoutInflater infl, Context cxt) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
        final ViewGroup vroot = (ViewGroup) infl.inflate(R.layout.activity_license, null);
        final TextView tv = vroot.findViewById(R.id.textviewLic);

        loadLic(cxt, tv);

        builder.setView(vroot);
        Dialog dialog = builder.
                setNegativeButton(R.string.close, null).
                create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

            }
        });
        builder.show();
    }

    /**
     * Reads the resource line by line, adding a newline after each, and sets the text only after
     * the whole file is read. On any failure it logs, closes whichever streams were opened, and
     * appends the loading-error string to the view's current text.
     */
    private static void loadLic(Context cxt, TextView msgview) {
        InputStream imsg = null;
        InputStreamReader inpread = null;
        BufferedReader buffread = null;

        try {
            imsg = cxt.getResources().openRawResource(R.raw.eula);
            inpread = new InputStreamReader(imsg);
            buffread = new BufferedReader(inpread);
            final StringBuilder msgbuild = new StringBuilder();
            String line;
            while ((line = buffread.readLine()) != null) {
                msgbuild.append(line + "\n");
            }
            msgview.setText(msgbuild);
        } catch (Exception e) {
            try {
                if (imsg != null) {
                    imsg.close();
                }
                if (inpread != null) {
                    inpread.close();
                }
                if (buffread != null) {
                    buffread.close();
                }
            } catch (Exception e1) {
                Log.e("DrabeVio", "okAG " + e1.getMessage() + " " + e1.getStackTrace()[0].toString());
            }
            Log.e("DrabeVio", "okAG " + e.getMessage() + " " + e.getStackTrace()[0].toString());
            msgview.append(cxt.getString(R.string.status_loading_error));
        }
    }

    /**
     * A null listener on the OK button still dismisses the dialog when tapped.
     */
    public static void show(Activity act, String msg) {
        new AlertDialog.Builder(act)
                .setMessage(msg)
                .setPositiveButton(R.string.okay_action, null)
                .show();
    }

    /**
     * The title, message and each of the three buttons appear only when their text has more than
     * one character; null, empty or single-character text hides that view. A button click runs its
     * listener when one is given and then always dismisses the dialog.
     */
    public static void show(final Activity act, String title, String msg, String text1, final View.OnClickListener listenerLeft, String text2, final View.OnClickListener listenerCenter, String text3, final View.OnClickListener listenerRight) {
        final View v = act.getLayoutInflater().inflate(R.layout.dialog_3_buttons, null);
        final Dialog dialog = new AlertDialog.Builder(act)
                .setView(v).create();
        final TextView vTitle = v.findViewById(R.id.textViewDialogTitle);
        final TextView vMsg = v.findViewById(R.id.textViewDialogMessage);

        final TextView vBtnLeft = v.findViewById(R.id.buttonDialogLeft);
        final TextView vBtnCent = v.findViewById(R.id.buttonDialogCenter);
        final TextView vBtnRight = v.findViewById(R.id.buttonDialogRight);

        if (title != null && title.length() > 1) {
            vTitle.setText(title);
        } else {
            vTitle.setVisibility(View.GONE);
        }

        if (msg != null && msg.length() > 1) {
            vMsg.setText(msg);
        } else {
            vMsg.setVisibility(View.GONE);
        }

        if (text1 != null && text1.length() > 1) {
            vBtnLeft.setText(text1);
            vBtnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listenerLeft != null) {
                        listenerLeft.onClick(v);
                    }
                    dialog.dismiss();
                }
            });
        } else {
            vBtnLeft.setVisibility(View.GONE);
        }

        if (text2 != null && text2.length() > 1) {
            vBtnCent.setText(text2);
            vBtnCent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listenerCenter != null) {
                        listenerCenter.onClick(v);
                    }
                    dialog.dismiss();
                }
            });
        } else {
            vBtnCent.setVisibility(View.GONE);
        }

        if (text3 != null && text3.length() > 1) {
            vBtnRight.setText(text3);
            vBtnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listenerRight != null) {
                        listenerRight.onClick(v);
                    }
                    dialog.dismiss();
                }
            });
        } else {
            vBtnRight.setVisibility(View.GONE);
        }
        dialog.show();
    }

    public static void show(Activity act, String msg, String text1, View.OnClickListener listenerLeft) {
        // Passing null for the title and the other two buttons leaves only the message and the
        // left button visible.
        Dialogs.show(act, null, msg, text1, listenerLeft, null, null, null, null);
    }

    /**
     * The callback receives the index of the tapped item, and tapping an item also dismisses the
     * list.
     */
    public static void show(Activity act, String title, String[] items, DialogInterface.OnClickListener callback) {
        new AlertDialog.Builder(act)
                .setTitle(title)
                .setItems(items, callback)
                .show();
    }

    public static void show(Activity act, String title, String msg, String[] items, DialogInterface.OnClickListener callback) {
        new AlertDialog.Builder(act)
                .setMessage(msg)
                .setTitle(title)
                .setItems(items, callback)
                .show();
    }
}

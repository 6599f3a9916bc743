/*
 * Shows each dialog helper of Dialogs, plus the web dialog of MailRuUtils and the provider listing
 * of GuessProvider, on a plain Robolectric activity, then reads back what is on screen.
 * ShadowDialog and ShadowAlertDialog return the most recently shown dialog, so every check reads
 * it right after the call that showed it.
 */
package drabevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dratevan.liximail.R;
import com.dratevan.liximail.activity.setup.AccountSetupBasics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import drabevio.utils.GuessProvider;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own activity.
     */
    private final Activity act = Robolectric.setupActivity(Activity.class);

    @Test
    public void licenceDialogShowsTheEula() throws Exception {
        Dialogs.displayLicense(act.getLayoutInflater(), act);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The raw eula resource is read as UTF-8 and both sides are trimmed, so surrounding
        // whitespace in either does not matter.
        InputStream in = act.getResources().openRawResource(R.raw.eula);
        ByteArrayOutputStream eula = new ByteArrayOutputStream();
        in.transferTo(eula);
        TextView text = dialog.findViewById(R.id.textviewLic);
        assertEquals(eula.toString("UTF-8").trim(), text.getText().toString().trim());
    }

    @Test
    public void threeButtonDialogHidesButtonsWithoutTextAndClickDismisses() {
        final List<View> clicked = new ArrayList<>();
        // Arguments are the title and message, then three label/listener pairs; an empty label and
        // a null label both hide their button, as the centre and right assertions show.
        Dialogs.show(act, "Title", "Message", "Left", clicked::add, "", clicked::add, null, clicked::add);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.textViewDialogTitle)).getText().toString());
        assertEquals("Message", ((TextView) dialog.findViewById(R.id.textViewDialogMessage)).getText().toString());
        View left = dialog.findViewById(R.id.buttonDialogLeft);
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonDialogCenter).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonDialogRight).getVisibility());

        // Clicking a shown button calls its listener exactly once and also dismisses the dialog.
        left.performClick();
        assertEquals(1, clicked.size());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void messageDialogShows() {
        Dialogs.show(act, "Hello");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Hello", shadowOf(dialog).getMessage().toString());
        // The simple message dialog's positive button carries the okay label.
        assertEquals(act.getString(R.string.okay_action), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void listDialogsShowTheirItemsAndReportTheChoice() {
        // A one-element array lets the lambda store the chosen index.
        final int[] chosen = {-1};
        Dialogs.show(act, "Pick", new String[]{"a", "b"}, (d, which) -> chosen[0] = which);
        ShadowAlertDialog plain = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Pick", plain.getTitle().toString());
        assertEquals(2, plain.getItems().length);
        // Clicking the second item, "b", reports index 1 to the listener.
        plain.clickOnItem(1);
        assertEquals(1, chosen[0]);

        // A null listener is accepted, and the message and the items still show.
        Dialogs.show(act, "Pick", "Which one?", new String[]{"c"}, null);
        AlertDialog withMsg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(withMsg.isShowing());
        assertEquals("Which one?", shadowOf(withMsg).getMessage().toString());
        assertEquals("c", shadowOf(withMsg).getItems()[0].toString());
    }

    @Test
    public void previewDialogsShowTheirPages() {
        Dialogs.displayguideDialog(act, "https://example.com/guide", true);
        // The guide dialog's view is the WebView itself; with the third argument true, JavaScript
        // comes out enabled.
        WebView guide = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("https://example.com/guide", shadowOf(guide).getLastLoadedUrl());
        assertTrue(guide.getSettings().getJavaScriptEnabled());

        // The HTML goes to the page through loadDataWithBaseURL, which is what the shadow records.
        MailRuUtils.displayDialogWebView(act, null, "<p>error</p>");
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The WebView is the first child of the first child of the dialog's content frame.
        WebView page = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals("<p>error</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);

        // The listing needs an AccountSetupBasics activity and builds host names from the given
        // domain.
        GuessProvider.testShowAllProviders(Robolectric.setupActivity(AccountSetupBasics.class), "example.org");
        String tables = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message starts with the incoming total, contains the outgoing total, and lists host
        // names formed from the domain.
        assertTrue(tables.startsWith("Total incoming: ") && tables.contains("Total outgoing: "));
        assertTrue(tables.contains("imap.example.org") && tables.contains("smtp.example.org"));
    }
}

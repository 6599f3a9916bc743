/*
 * Runs SendLogs.send on a bare activity with external storage mounted and one mail app registered.
 * It then checks that a chooser is started around an ACTION_SEND intent whose attached file holds
 * the output of the logcat command.
 */
package drabevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import drabevio.utils.SendLogs;

/**
 * SendLogs.send with the logcat stand-in (stubs/logcat, first on the tests' PATH).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SendLogsTest extends StandInBase {

    @Test
    public void logFileIsWrittenAndOfferedByMail() throws Exception {
        // Storage is marked as mounted before send, which writes the log file to it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity act = Robolectric.setupActivity(Activity.class);
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "message/rfc822");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering an activity for ACTION_SEND with message/rfc822 gives the mail intent a
        // handler to resolve to.
        shadowOf(act.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(act.getPackageManager()).addIntentFilterForActivity(mailApp, filter);

        SendLogs.send(act);

        Intent chooser = started(act);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the mail intent under EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attached file is read straight from its path and must contain the line that the
        // logcat command printed.
        assertTrue(Files.readString(Paths.get(log.getPath())).contains("logcat stand-in: no device"));
    }
}

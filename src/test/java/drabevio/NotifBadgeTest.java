/*
 * Checks on the Robolectric runtime that Notif.show posts a separate auto-cancelling notification
 * on each call, with the text used as ticker, title and body. It also checks that CounterBadge
 * paints its badge in the given colour over a fixed area of the bitmap and widens it for counts
 * past 99, and that the counter text stops at "99+".
 */
package drabevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotifBadgeTest {

    @Test
    public void notifPostsASeparateAutoCancelNotificationEachTime() {
        Context ctx = RuntimeEnvironment.getApplication();
        Notif.show(ctx, "New mail");
        // The same text twice must give two entries rather than one replaced notification, so each
        // call has to post under its own id or tag.
        Notif.show(ctx, "New mail");

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(2, posted.size());
        Notification n = posted.get(0);
        assertEquals("New mail", n.tickerText.toString());
        assertEquals("New mail", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New mail", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void badgeIsDrawnInTheBgColourAndWidensPast99() {
        // the badge spans 60%..90% of the height, from 50% across once the count is past 99
        Bitmap small = CounterBadge.addBadgeCounterRect(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), 5, Color.RED);
        assertEquals(Color.RED, small.getPixel(62, 75));
        // x=55 lies left of the narrow badge but inside the span a wide badge would take, so this
        // pixel tells the two widths apart.
        assertEquals(Color.TRANSPARENT, small.getPixel(55, 75));
        // (30,30) is above the 60% line, so the bitmap outside the badge stays untouched.
        assertEquals(Color.TRANSPARENT, small.getPixel(30, 30));

        Bitmap wide = CounterBadge.addBadgeCounterOval(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), 100, Color.BLUE);
        // With a count of 100, x=52 is painted, left of where the count-5 badge begins, which
        // shows the badge widened.
        assertEquals(Color.BLUE, wide.getPixel(52, 75));

        // A null bitmap gives null back rather than an exception.
        assertNull(CounterBadge.addBadgeCounterRect(null, 1, Color.RED));
    }

    @Test
    public void counterTextIsLimitedPast99() {
        assertEquals("99", AccountUtils.getCounterStringLimited(99));
        // 100 is the first count shown as "99+"; 99 is still printed in full.
        assertEquals("99+", AccountUtils.getCounterStringLimited(100));
    }
}

/*
 * Posts a simple notification with a stock system icon, whose ticker, title and text all show the
 * given string, and which is removed when tapped.
 */
package drabevio;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.app.NotificationCompat;

import java.util.Random;

public class Notif {
    public static void show(Context ctx, String title) {


        Notification notification =
                new NotificationCompat.Builder(ctx)
                        .setTicker(title)
                        .setSmallIcon(android.R.drawable.ic_menu_report_image)
                        .setContentTitle(title)
                        .setContentText(title)
                        .setAutoCancel(true)
                        .build();


        NotificationManager notificationManager =
                (NotificationManager) ctx.getSystemService(
                        Context.NOTIFICATION_SERVICE);
        // A random id makes each call add a new notification rather than replace the previous one,
        // unless two calls happen to draw the same number.
        notificationManager.notify(new Random().nextInt(), notification);
    }

}

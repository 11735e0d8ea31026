// Stand-in for the minified support NotificationCompat (ag) and its Builder (ag.d), handing on to android.app.Notification.Builder.
package android.support.v4.b;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

public class ag {
    public static class d {
        private final Notification.Builder builder;

        public d(Context context) {
            builder = new Notification.Builder(context);
        }

        /** setContentIntent */
        public d a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** setContent */
        public d a(RemoteViews views) {
            builder.setContent(views);
            return this;
        }

        /** setSmallIcon */
        public d a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** setOngoing */
        public d a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** setOnlyAlertOnce */
        public d b(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        /** build */
        public Notification a() {
            return builder.build();
        }
    }
}

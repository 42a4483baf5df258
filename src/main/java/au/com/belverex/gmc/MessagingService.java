/*
 * Turns each incoming Firebase message into a system notification. LinkActionUtil extracts a
 * LinkInfo holding id, title, body and action data; any exception while extracting or building is
 * passed to invalidNotification instead. Tapping the notification starts NotificationIntentService
 * with the action data and notification id as extras.
 */
package au.com.belverex.gmc;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import au.com.belverex.R;
import au.com.belverex.item.LinkInfo;
import au.com.belverex.utils.CompatUtil;
import au.com.belverex.utils.LinkActionUtil;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class MessagingService extends FirebaseMessagingService {
    public MessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        parseRemoteMessage(remoteMessage);
    }

    private void parseRemoteMessage(RemoteMessage remoteMessage) {
        try {
            LinkInfo linkInfo = LinkActionUtil.getInstance().getLinkInfo(remoteMessage);
            sendNotification(linkInfo);
        } catch (Exception e) {
            e.printStackTrace();
            LinkActionUtil.getInstance().invalidNotification(this, remoteMessage, e);
        }
    }

    private void sendNotification(LinkInfo linkInfo) {
        String id = linkInfo.getId();
        String title = linkInfo.getTitle();
        String body = linkInfo.getBody();
        String actionData = linkInfo.getActionData();
        Resources resources = getResources();
        int iconColor = CompatUtil.getInstance().getColor(resources, R.color.main_green);
        Random random = new Random();
        // One random value serves as both the PendingIntent request code and the notification id,
        // so each message gets its own notification rather than replacing an earlier one.
        int seed = random.nextInt(Integer.MAX_VALUE);

        Intent intent = new Intent(this, NotificationIntentService.class);
        intent.putExtra("param_action_data", actionData);
        intent.putExtra("param_notification_id", id);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code; the random seed keeps each message's extras apart.
        PendingIntent pendingIntent = PendingIntent.getService(this, seed, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // On Android 8 and later the notification is posted to the channel with this id, which
        // must already exist for it to appear.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_id_alerts");
        builder.setSmallIcon(R.drawable.ic_push_notification);
        builder.setColor(iconColor);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        // BigTextStyle shows the full body when expanded, while setContentText supplies the
        // collapsed one-line text.
        style.bigText(body);
        builder.setStyle(style);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setSound(defaultSoundUri);
        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(title);
        builder.setContentText(body);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(seed, builder.build());
    }
}

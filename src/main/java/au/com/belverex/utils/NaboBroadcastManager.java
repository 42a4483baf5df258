/*
 * Relays two local broadcasts, service-not-available and logged-out, to whichever activity is
 * currently resumed. onActivityResume sets the listener and, on its first call, registers the
 * receiver. onActivityPause drops the listener. An action that arrives while no listener is set is
 * held and delivered at the next resume.
 */
package au.com.belverex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import au.com.belverex.callback.IBroadcastNotification;

public class NaboBroadcastManager {

    //Instance fields.
    private static NaboBroadcastManager instance = null;
    private LocalBroadcastManager localBroadcastManager = null;
    private IBroadcastNotification broadcastNotification = null;
    /**
     * Holds only the latest undelivered action; a second action before the next resume replaces
     * the first.
     */
    private String pendingAction = null;
    private boolean isReceiverRegistered = false;

    //Singleton.
    private NaboBroadcastManager(Context context) {
        // The instance is created from the first context passed to getInstance; contexts passed in
        // later calls are not used.
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        isReceiverRegistered = false;
    }

    public static NaboBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new NaboBroadcastManager(context);
        }

        return instance;
    }

    private void registerReceiver() {
        if (!isReceiverRegistered) {
            // The flag prevents a second registration, since onActivityResume calls this on every
            // resume.
            isReceiverRegistered = true;
            BroadcastReceiver broadcastReceiver = getBroadcastReceiver();
            // One receiver serves both actions, and the action string is passed on unchanged.
            localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("local_broadcast_service_not_available"));
            localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("local_broadcast_logged_out"));
        }
    }

    //Deliver the action now, or keep it until an activity resumes.
    private void sendNotification(String intent) {
        if (broadcastNotification != null) {
            broadcastNotification.onReceive(intent);

        } else {
            pendingAction = intent;
        }
    }

    private BroadcastReceiver getBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if (!ObjectUtil.isNullOrEmpty(action)) {
                        sendNotification(action);
                    }
                }
            }
        };
    }

    public void onActivityResume(IBroadcastNotification broadcastNotification) {
        this.broadcastNotification = broadcastNotification;
        registerReceiver();

        if (!ObjectUtil.isNullOrEmpty(pendingAction)) {
            // The listener was assigned just above, so sendNotification delivers the action
            // instead of storing it again, and the pending action is then cleared.
            sendNotification(pendingAction);
            pendingAction = null;
        }
    }

    public void onActivityPause() {
        this.broadcastNotification = null;
    }
}

/*
 * Shows in-app messages as dialogs, one at a time, and reports views, clicks and the end of the
 * run to the API and listener. showNotifications wraps the current messages in a
 * NotificationQueue. processNotificationQueue takes each message and checks its stored shown and
 * skipped counts, then either opens a dialog or skips ahead. The dialog factory calls
 * onMessageClosed when a button is pressed or the dialog is cancelled, and that resumes the queue.
 * Control alternates between manager and factory until the queue is empty and
 * notificationWillClose fires.
 */
package com.peltabex.mediation.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.data.Message;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.PersistentStorage;

public class NotificationManager {

    private static final String TAG = "NotificationManager";

    @NonNull private final NotificationDialogFactory dialogFactory;
    @NonNull private final PersistentStorage persistentStorage;
    @NonNull private final ActivityProvider mActivityProvider;
    @NonNull private final FuseSDKListener mListener;
    /**
     * Starting empty lets isNotificationAvailable and showNotifications run before setMessages;
     * setMessages stores the caller's array reference directly.
     */
    @NonNull private Message[] messages = new Message[0];
    @NonNull private final API api;

    private final int gamePlayCount;

    public NotificationManager(int gamePlayCount, @NonNull PersistentStorage persistentStorage, @NonNull API api, @NonNull ActivityProvider activityProvider, @NonNull FuseSDKListener listener) {
        this(gamePlayCount, new NotificationDialogFactory(), persistentStorage, api, activityProvider, listener);
    }

    NotificationManager(int gamePlayCount, @NonNull NotificationDialogFactory dialogFactory, @NonNull PersistentStorage persistentStorage, @NonNull API api, @NonNull ActivityProvider activityProvider, @NonNull FuseSDKListener listener) {
        this.gamePlayCount = gamePlayCount;
        this.dialogFactory = dialogFactory;
        // The factory's dialog callbacks call onMessageClosed on this reference, so it must be set
        // before any dialog is shown.
        this.dialogFactory.setManager(this);
        this.persistentStorage = persistentStorage;
        this.api = api;
        mActivityProvider = activityProvider;
        mListener = listener;
    }

    public void setMessages(@NonNull Message[] messages) {
        this.messages = messages;
    }

    @NonNull public Message[] getMessages() {
        return messages;
    }

    /**
     * Returns whether there are any notifications currently available.
     *
     * @return true if there are notifications available
     */
    public boolean isNotificationAvailable() {
        return messages.length > 0;
    }

    public void showNotifications() {
        Activity activity = mActivityProvider.get();
        if (activity == null) {
            FuseLog.public_w(TAG, "Show notifications request could not be completed as no activity is available to it");
            // The close callback still fires, so the listener sees the run end even when nothing
            // was shown.
            mListener.notificationWillClose();
            return;
        }
        if (messages.length == 0) {
            FuseLog.d(TAG, "Show notifications request but no notifications exist");
            mListener.notificationWillClose();
            return;
        }
        // A new queue on each call restarts from the first message. A queue already running keeps
        // its own array, even if setMessages is called later.
        processNotificationQueue(new NotificationQueue(messages), activity);
    }

    /**
     * Each message keeps its own stored shown and skipped counters. Example: shown 2, skipped 0.
     * If shouldBeShown accepts, the view is reported, the shown count is stored as 3 and a dialog
     * opens. Otherwise the skipped count is stored as 1 and the next message is tried.
     */
    void processNotificationQueue(@NonNull NotificationQueue queue, @NonNull Context context) {
        Message message = queue.nextMessage();
        if (message == null) {
            mListener.notificationWillClose();
            FuseLog.d(TAG, "Finished displaying messages");
            return;
        }
        String displayCountKey = message.getShownCountKey();
        String skippedCountKey = message.getSkippedCountKey();
        int displayCount = persistentStorage.getInt(displayCountKey, 0);
        int skippedCount = persistentStorage.getInt(skippedCountKey, 0);
        if (message.shouldBeShown(displayCount, skippedCount)) {
            FuseLog.v(TAG, "Showing in app notification: " + message.toString());
            api.reportFuseNotificationViewed(message.getID(), gamePlayCount, null);
            // The count goes up before the dialog opens, so it counts displays, not closes.
            persistentStorage.setValue(displayCountKey, displayCount + 1);
            dialogFactory.displayDialogForMessage(message, context, queue);
        }
        else {
            FuseLog.v(TAG, "Skipping in app notification: " + message.toString());
            persistentStorage.setValue(skippedCountKey, skippedCount + 1);
            // Skips recurse at once, one stack frame per consecutive skipped message; shown
            // messages resume through onMessageClosed.
            processNotificationQueue(queue, context);
        }
    }

    void onMessageClosed(@NonNull Message message, boolean accepted, @NonNull NotificationQueue queue, @NonNull Context context) {
        if (accepted) {
            // The click is reported and the action passed on only when accepted; the queue
            // advances either way.
            api.reportFuseNotificationClicked(message.id, null);
            mListener.notificationAction(message.action);
        }
        processNotificationQueue(queue, context);
    }

    public static class NotificationDialogFactory {

        private NotificationManager manager;

        public NotificationDialogFactory() {
        }

        public AlertDialog displayDialogForMessage(@NonNull final Message message,
                                                   @NonNull final Context context,
                                                   @NonNull final NotificationQueue queue) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(message.title);
            builder.setMessage(message.body);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       // Any button other than the negative one counts as accepted, so the single
                       // neutral button always takes the action.
                       boolean actionTaken = (which != DialogInterface.BUTTON_NEGATIVE);
                       manager.onMessageClosed(message, actionTaken, queue, context);
                   }
            };
            // Mandatory and non-URL messages get only the action button; a non-mandatory URL
            // message also gets a cancel button.
            if (message.mandatory || !message.isUrl) {
                builder.setNeutralButton(message.actionTitle, listener);
            }
            else {
                builder.setPositiveButton(message.actionTitle, listener);
                builder.setNegativeButton(message.cancelTitle, listener);
            }
            // Dismissing with back or a touch outside counts as declined, so the queue moves on.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    manager.onMessageClosed(message, false, queue, context);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            return dialog;
        }

        public void setManager(@NonNull NotificationManager manager) {
            this.manager = manager;
        }
    }

    public static class NotificationQueue {

        private final Message[] messages;
        /**
         * The index only grows, so once past the end nextMessage keeps returning null.
         */
        private int index = 0;

        NotificationQueue(@NonNull Message[] messages) {
            this.messages = messages;
        }

        @Nullable public Message nextMessage() {
            if (messages.length > index) {
                // The post-increment returns the current message and moves past it.
                return messages[index++];
            }
            return null;
        }
    }
}

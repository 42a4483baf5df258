/*
 * Callback through which tasks such as NotificationTokenTask report a TaskNotification.
 */
package au.com.belverex.callback;

import au.com.belverex.type.TaskNotification;

public interface ISimpleTask {
    void onTaskRequestResult(TaskNotification notification);
}

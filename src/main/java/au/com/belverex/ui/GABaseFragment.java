/*
 * Mirrors the activity base for fragments. onCreate reads the host activity's deep-link extra and
 * sends the screen-name event with it. The active flag, true from onCreate until onDestroy, gates
 * whether permission results reach PermissionManager. A notification id stored by
 * setNotificationId is marked read once, by markNotificationAsRead, and is then cleared until it
 * is set again.
 */
package au.com.belverex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import au.com.belverex.AppConstants;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.LinkActionUtil;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.PermissionManager;

/**
 * Fragment counterpart of GABaseActivity. It sends the screen-name event on create, routes
 * permission request AppConstants.REQUEST_CODE_PERMISSIONS, and can mark one notification as read.
 */
public class GABaseFragment extends Fragment {

    private String deepLinkUrl = null;
    private String notificationId = null;
    private boolean active;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        active = true;

        // Passing null instead of savedInstanceState means the support Fragment does not restore
        // saved child fragment state.
        super.onCreate(null);

        // If the fragment has no host activity yet, the deep link stays null and the event is sent
        // without it.
        initialiseIntent();

        ActivityUtil.getInstance().sendScreenNameEvent(getClass(), deepLinkUrl);
    }

    private void initialiseIntent() {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                deepLinkUrl = intent.getStringExtra("param_deep_link_url");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Nothing reads the link after onCreate, so it is dropped on the first resume.
        deepLinkUrl = null;
    }

    @Override
    public void onDestroy() {
        active = false;
        // Any permission callback still pending for this fragment is released, because its result
        // can no longer be delivered here.
        PermissionManager.getInstance().removeCallback(this);

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // Forwarded only while active. After onDestroy the fragment's pending callback is
            // removed instead.
            case AppConstants.REQUEST_CODE_PERMISSIONS:
                PermissionManager instance = PermissionManager.getInstance();
                if (active) {
                    instance.onRequestPermissionsResult(this,
                            requestCode, permissions, grantResults);
                } else {
                    instance.removeCallback(this);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    public boolean isActive() {
        return active;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * Acts only when ObjectUtil reports the id as neither null nor empty. Clearing it afterwards
     * makes a second call do nothing until setNotificationId runs again.
     */
    void markNotificationAsRead() {
        if (!ObjectUtil.isNullOrEmpty(notificationId)) {
            LinkActionUtil.getInstance().markNotificationAsRead(getContext(), notificationId);
            notificationId = null;
        }
    }
}

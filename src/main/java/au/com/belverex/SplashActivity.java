/*
 * Splash screen that decides where the app goes at launch. onCreate shows the logo, then
 * validateAppVersion asks CheckUpdateHandler whether the installed versionName needs an update. If
 * it does, UpdateAppActivity opens and this screen finishes. Otherwise nextValidateState runs: for
 * a logged-in user it sends any pending notification token and checks address verification before
 * calling nextValidateAppState; for anyone else it calls it directly. nextValidateAppState hands
 * off to LinkActionUtil with HomeActivity as the target.
 */
package au.com.belverex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.handlers.ApiCheckUpdateCallback;
import au.com.belverex.api.handlers.CheckUpdateHandler;
import au.com.belverex.callback.ISimpleTask;
import au.com.belverex.controller.NotificationTokenTask;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.TaskAction;
import au.com.belverex.type.TaskNotification;
import au.com.belverex.ui.GABaseActivity;
import au.com.belverex.ui.HomeActivity;
import au.com.belverex.utils.AccountUtil;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.ImageUtils;
import au.com.belverex.utils.LinkActionUtil;

public class SplashActivity extends GABaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must be called before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_splash);
        hideActionBar();

        initialise();

        selectServer();
    }

    private void initialise() {
        // Setup the screen

        ImageView imageView_logo = findViewById(R.id.imageView_logo);
        ImageUtils.loadImage(this, imageView_logo, R.drawable.nabointrologo);
    }

    private void selectServer() {
        validateAppVersion();
    }

    private void validateAppVersion() {
        Context mContext = this;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            CheckUpdateHandler.verify(mContext, packageInfo.versionName, new ApiCheckUpdateCallback() {
                @Override
                public void onNotify(boolean isUpdateRequired) {
                    // The check result can arrive after the screen has left; returning early here
                    // avoids starting activities from an inactive screen.
                    if (!isActive()) {
                        return;
                    }

                    if (isUpdateRequired) {
                        startActivity(new Intent(SplashActivity.this, UpdateAppActivity.class));
                        finish();
                    } else {
                        ActivityUtil.getInstance().setCheckAppVersion();
                        nextValidateState();
                    }
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            // If the package info cannot be read, the version check is skipped and the flow
            // continues as when no update is needed, but without calling setCheckAppVersion.
            nextValidateState();
        }
    }

    private void nextValidateState() {
        Context context = SplashActivity.this;
        if (AccountUtil.getInstance().isUserLoggedIn(context)) {
            // Always need to check for Verify Address,
            // To allow for latest Address Verification state

            // Success login, read back user account details

            AccountBasicsData accountBasicsData = Preferences.getUserAccount(this);
            boolean isAddressVerifyProcessRequired = AccountUtil.getInstance().isVerifyRequired(context, accountBasicsData);
            // The verification result travels through the token task's callback to decide whether
            // the launch intent is forwarded.
            nextNotificationTokenTask(isAddressVerifyProcessRequired);
        } else {
            // Ready to proceed to Login activity, or deep linking run
            nextValidateAppState(false);
        }
    }

    private void nextNotificationTokenTask(final boolean verifyAddress) {
        // Sending if any pending registration token
        // We do not care about results from this call

        Context context = SplashActivity.this;
        NotificationTokenTask notificationTokenTask = new NotificationTokenTask(context, TaskAction.Default, new ISimpleTask() {
            @Override
            public void onTaskRequestResult(TaskNotification notification) {
                // Continues whatever the notification reports, so a failed token send never blocks
                // launch.
                nextValidateAppState(verifyAddress);
            }
        });
        notificationTokenTask.execute();
    }

    private void nextValidateAppState(boolean verifyAddress) {
        Intent intent = null;
        // Example: a logged-in user who still needs address verification gets a null intent, so
        // any deep link in the launch intent is not passed on.
        if (!verifyAddress) {
            intent = getIntent();
        }
        LinkActionUtil.getInstance().nextIntent(this, this, SplashActivity.class, HomeActivity.class, intent);
    }

    @Override
    protected void resumeLastOperation() {
        // Reruns the flow from the login check and skips the version check.
        nextValidateState();
    }
}

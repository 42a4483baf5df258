package au.com.belverex;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;


import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.HomeActivity;
import au.com.belverex.ui.SideMenuItemsEnum;
import au.com.belverex.ui.adapters.MenuListAdapter;
import au.com.belverex.ui.login.ForgotPasswordActivity;
import au.com.belverex.ui.login.LoginActivity;
import au.com.belverex.ui.login.RegisterActivity;
import au.com.belverex.utils.AccountUtil;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.text.TouchableSpan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account access: log in, reset a password, register, log out, and the session-expired
 * and service-down handling, each driven through the screens against the API stand-in.
 */
public class AccountAccessTest extends AppTestBase {

    /**
     * The host's part, as on a phone:
     * - Retrofit hands answers to the main thread, and the screens rely on it. Retrofit picks that
     *   from the VM name when it first loads, so it is loaded here as on Android (and the name put
     *   back for everything else).
     * - The app's base URLs carry no trailing slash (see url_api_release); it adds "/path" itself.
     * - Background tasks get a fresh serial executor, as in a new process: a task of an earlier
     *   test that still waits for a main-thread answer must not hold up this test's tasks.
     */
    @After
    public void clearFacebookUser() {
        System.clearProperty("stubs.facebook.user");
        // The Facebook session is static: a later test must not find this test's token and profile.
        com.facebook.AccessToken.setCurrentAccessToken(null);
        com.facebook.Profile.setCurrentProfile(null);
    }

    /** The login form signs the member in and moves on to Home. */
    @Test
    public void logInWithEmailAndPassword() {
        passGates();
        LoginActivity login = launch(LoginActivity.class, new Intent(context, LoginActivity.class));
        ((EditText) login.findViewById(R.id.editTextEmail)).setText("alice@example.com");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("secret1");
        login.findViewById(R.id.buttonSubmit).performClick();

        Intent next = waitForStarted();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        final JsonObject alice = server.state.find("accounts", "101");
        assertEquals("101", Preferences.getUserAccount(context).getId());
        assertEquals(alice.get("loginToken").getAsString(), Preferences.getLoginToken(context));
        assertTrue(server.state.accountForToken(Preferences.getAccessToken(context)) == alice);
        // After login the device token is registered (NotificationTokenTask Force).
        waitUntil(() -> !Preferences.getFirebaseDeviceToken(context).isEmpty());
        assertEquals(Preferences.getFirebaseDeviceToken(context), alice.getAsJsonArray("deviceTokens").get(0).getAsString());
    }

    /** The form checks for an empty email itself; a wrong password shows the server's message. */
    @Test
    public void loginRejectsEmptyEmailAndWrongPassword() {
        passGates();
        LoginActivity login = launch(LoginActivity.class, new Intent(context, LoginActivity.class));
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("secret1");
        login.findViewById(R.id.buttonSubmit).performClick();
        assertEquals(context.getString(R.string.no_email_entered), latestDialogMessage());
        assertFalse(server.requests.contains("POST /api-login"));

        ((EditText) login.findViewById(R.id.editTextEmail)).setText("alice@example.com");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("wrong");
        login.findViewById(R.id.buttonSubmit).performClick();
        waitUntil(() -> "The email address or password you entered is incorrect.".equals(latestDialogMessage()));
        assertEquals(View.VISIBLE, login.findViewById(R.id.scrollView).getVisibility());
        assertNull(nextStarted());
        assertFalse(AccountUtil.getInstance().isUserLoggedIn(context));
    }

    /** "Get help" on the login screen opens the reset form, which asks the server for a reset. */
    @Test
    public void resetForgottenPassword() {
        passGates();
        LoginActivity login = launch(LoginActivity.class, new Intent(context, LoginActivity.class));
        ((EditText) login.findViewById(R.id.editTextEmail)).setText("alice@example.com");
        TextView help = (TextView) login.findViewById(R.id.forgotPasswordText);
        Spanned text = (Spanned) help.getText();
        text.getSpans(0, text.length(), TouchableSpan.class)[0].onClick(help);

        org.robolectric.shadows.ShadowActivity.IntentForResult forResult =
                shadowOf(login).getNextStartedActivityForResult();
        assertEquals(AppConstants.REQUEST_CODE_RESET_PASSWORD, forResult.requestCode);
        ForgotPasswordActivity forgot = launch(ForgotPasswordActivity.class, forResult.intent);
        assertEquals("alice@example.com", text(forgot.getWindow().getDecorView(), R.id.editTextEmail));

        // An address the server doesn't know: its message is shown.
        ((EditText) forgot.findViewById(R.id.editTextEmail)).setText("nobody@example.com");
        forgot.findViewById(R.id.buttonSubmit).performClick();
        waitUntil(() -> "We couldn't find a member with that email address.".equals(latestDialogMessage()));
        assertEquals(0, server.state.list("passwordResets").size());

        ((EditText) forgot.findViewById(R.id.editTextEmail)).setText("alice@example.com");
        forgot.findViewById(R.id.buttonSubmit).performClick();
        String sent = String.format(context.getString(R.string.forgot_password_email_check_inbox_details), "alice@example.com");
        waitUntil(() -> sent.equals(latestDialogMessage()));
        JsonObject reset = server.state.list("passwordResets").get(0).getAsJsonObject();
        assertEquals("101", reset.get("accountId").getAsString());

        // Back (the reset form alone in its task) opens Login with the email.
        forgot.findViewById(R.id.back_button).performClick();
        Intent back = nextStarted();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("alice@example.com", back.getStringExtra("email"));
        assertTrue(forgot.isFinishing());
    }

    /**
     * Sign up, pick the address from the look-up, skip verification, introduce with the
     * Facebook photo, then Home; the new member can log in afterwards.
     */
    @Test
    public void registerInFourSteps() {
        passGates();
        RegisterActivity register = launch(RegisterActivity.class, new Intent(context, RegisterActivity.class));
        View root = register.getWindow().getDecorView();
        assertEquals(View.VISIBLE, register.findViewById(R.id.signupLayout).getVisibility());

        // 1. Sign up.
        ((EditText) register.findViewById(R.id.editTextFirstName)).setText("Dana");
        ((EditText) register.findViewById(R.id.editTextLastName)).setText("Lee");
        ((EditText) register.findViewById(R.id.editTextEmail)).setText("dana@example.com");
        ((EditText) register.findViewById(R.id.editTextEmailRepeat)).setText("dana@example.com");
        ((EditText) register.findViewById(R.id.editTextPassword)).setText("secret4");
        register.findViewById(R.id.radioFemale).performClick();
        register.findViewById(R.id.editText_age_bracket).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("25 to 34", text(root, R.id.editText_age_bracket));
        register.findViewById(R.id.buttonSignupNext).performClick();
        waitUntil(() -> register.findViewById(R.id.addressLayout).getVisibility() == View.VISIBLE);
        JsonObject dana = server.state.findBy("accounts", "email", "dana@example.com");
        assertEquals("addressConfirmation", dana.get("onboardingStep").getAsString());
        assertEquals(0, dana.get("gender").getAsInt());
        assertEquals("25-34", dana.get("age").getAsString());
        assertEquals(dana.get("id").getAsString(), Preferences.getUserAccount(context).getId());

        // 2. Address, picked from the look-up's suggestions.
        AutoCompleteTextView address = (AutoCompleteTextView) register.findViewById(R.id.autocomplete);
        address.requestFocus();
        address.setText("Banksia");
        waitUntil(() -> address.getAdapter().getCount() == 1);
        // The window has no focus under Robolectric, so the drop-down is opened as focus would.
        address.showDropDown();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        assertEquals("3 Banksia Avenue, Belverex Heights NSW 2000", address.getText().toString());
        ((EditText) register.findViewById(R.id.editTextPhone)).setText("0412345678");
        register.findViewById(R.id.buttonAddressNext).performClick();
        waitUntil(() -> register.findViewById(R.id.verifyNowLayout).getVisibility() == View.VISIBLE);
        assertTrue(server.requests.contains("GET /rightAddress.php"));
        assertEquals("a2", dana.get("addressId").getAsString());
        assertEquals("s1", dana.get("suburbId").getAsString());
        assertEquals("verifyNow", dana.get("onboardingStep").getAsString());
        assertTrue(text(root, R.id.textView_ensure).endsWith("3 Banksia Avenue, Belverex Heights NSW 2000"));

        // 3. Verify later.
        register.findViewById(R.id.button_skip).performClick();
        waitUntil(() -> register.findViewById(R.id.welcomeLayout).getVisibility() == View.VISIBLE);
        assertEquals("introduceYourself", dana.get("onboardingStep").getAsString());
        assertTrue(text(root, R.id.textView_make_selection).contains("Belverex Heights"));

        // 4. Introduce: the Facebook photo (sign-in stand-in), resident since, favourite things.
        System.setProperty("stubs.facebook.user", "2001|Dana Lee|fb-token-dana|" + server.url() + "images/fb-2001.png");
        register.findViewById(R.id.relativeLayout_image).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.textView_use_facebook_photo).performClick();
        waitWhileTimePasses(() -> dana.has("facebookAccessToken") && server.state.list("uploads").size() == 1
                && register.findViewById(R.id.buttonSubmit).isEnabled());
        assertEquals("fb-token-dana", dana.get("facebookAccessToken").getAsString());

        register.findViewById(R.id.editText_resident_since).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2015, 2, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("14/03/2015", text(root, R.id.editText_resident_since));
        ((TextView) register.findViewById(R.id.favorite_things_to_do)).setText("Markets and bush walks");
        register.findViewById(R.id.buttonSubmit).performClick();

        Intent next = waitForStarted();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(dana.has("onboardingStep"));
        assertEquals("Markets and bush walks", dana.get("favouriteThingsToDo").getAsString());
        String uploaded = server.state.list("uploads").get(0).getAsJsonObject().get("url").getAsString();
        assertEquals(uploaded, dana.getAsJsonObject("avatar").get("original").getAsString());
        assertNull(Preferences.getUserAccount(context).getOnboardingStep());

        // The new member can log in with the new password.
        Preferences.clearAppData(context, true);
        signIn("dana@example.com", "secret4");
        assertEquals(dana.get("id").getAsString(), Preferences.getUserAccount(context).getId());
    }

    /** Sign-up checks empty fields itself; an email already in use shows the server's message. */
    @Test
    public void registerRejectsMissingFieldsAndTakenEmail() {
        passGates();
        int accounts = server.state.list("accounts").size();
        RegisterActivity register = launch(RegisterActivity.class, new Intent(context, RegisterActivity.class));
        register.findViewById(R.id.buttonSignupNext).performClick();
        assertEquals(context.getString(R.string.no_data_entered), ShadowToast.getTextOfLatestToast());

        ((EditText) register.findViewById(R.id.editTextFirstName)).setText("Al");
        ((EditText) register.findViewById(R.id.editTextLastName)).setText("Ice");
        ((EditText) register.findViewById(R.id.editTextEmail)).setText("alice@example.com");
        ((EditText) register.findViewById(R.id.editTextEmailRepeat)).setText("alice@example.com");
        ((EditText) register.findViewById(R.id.editTextPassword)).setText("another");
        register.findViewById(R.id.editText_age_bracket).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        register.findViewById(R.id.buttonSignupNext).performClick();
        waitUntil(() -> "An account with this email address already exists.".equals(latestDialogMessage()));
        assertEquals(View.VISIBLE, register.findViewById(R.id.signupLayout).getVisibility());
        assertEquals(accounts, server.state.list("accounts").size());
        assertEquals("secret1", server.state.find("accounts", "101").get("password").getAsString());
    }

    /** Side menu "Log out" on Home, confirmed, clears the session and opens Login. */
    @Test
    public void logOutFromSideMenu() {
        signIn("alice@example.com", "secret1");
        HomeActivity home = launchHome();
        // The member opens the menu once Home has loaded its feed and the feed's carousels: an
        // answer still on its way would store the account again after the log-out.
        waitUntil(() -> server.requests.contains("GET /feed/events") && server.requests.contains("GET /neighbours/new")
                && server.requests.contains("GET /neighbours/nearby") && ((okhttp3.OkHttpClient) au.com.belverex.api.ApiAdapter
                .getInstance(context).getRestAdapter().callFactory()).dispatcher().runningCallsCount() == 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView menu = (ListView) home.findViewById(R.id.left_drawer);
        MenuListAdapter adapter = (MenuListAdapter) menu.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == SideMenuItemsEnum.LOGOUT) {
                position = i;
            }
        }
        menu.performItemClick(null, position, position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to log out?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent next = waitForStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertNull(Preferences.getUserAccount(context));
        assertTrue(Preferences.getAccessToken(context) == null || Preferences.getAccessToken(context).isEmpty());
    }

    /**
     * A refused token that the refresh can't mend (the member's login token was changed)
     * ends the session: the dialog, then Login.
     */
    @Test
    public void sessionExpiredLogsOut() {
        JsonObject bob = memberAtVerifyStep();
        RegisterActivity register = launch(RegisterActivity.class, new Intent(context, RegisterActivity.class));
        assertEquals(View.VISIBLE, register.findViewById(R.id.verifyNowLayout).getVisibility());

        server.state.revokeAccessTokens("102");
        bob.addProperty("loginToken", "changed-elsewhere");
        register.findViewById(R.id.button_skip).performClick();
        String expired = context.getString(R.string.label_session_expired);
        waitUntil(() -> dialogWithMessage(expired) != null);
        assertTrue(server.requests.contains("POST /api-refresh-token"));
        assertFalse(Preferences.isAuthTokenValid(context));
        assertEquals("verifyNow", bob.get("onboardingStep").getAsString());

        dialogWithMessage(expired).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = waitForStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(Preferences.getUserAccount(context));
    }

    /** An access token the server no longer knows is mended by the refresh and the call goes through. */
    @Test
    public void refusedTokenIsRefreshed() {
        JsonObject bob = memberAtVerifyStep();
        String oldToken = Preferences.getAccessToken(context);
        RegisterActivity register = launch(RegisterActivity.class, new Intent(context, RegisterActivity.class));

        server.state.revokeAccessTokens("102");
        register.findViewById(R.id.button_skip).performClick();
        waitUntil(() -> register.findViewById(R.id.welcomeLayout).getVisibility() == View.VISIBLE);
        assertTrue(server.requests.contains("POST /api-refresh-token"));
        assertEquals("introduceYourself", bob.get("onboardingStep").getAsString());
        assertNotEquals(oldToken, Preferences.getAccessToken(context));
        assertTrue(server.state.accountForToken(Preferences.getAccessToken(context)) == bob);
        assertTrue(Preferences.isAuthTokenValid(context));
    }

    /** A 503 shows the maintenance view on Home; "try again" resumes the last operation. */
    @Test
    public void serviceDownShowsMaintenanceAndTryAgainResumes() {
        signIn("alice@example.com", "secret1");
        server.state.maintenance = true;
        HomeActivity home = launchHome();
        waitUntil(() -> home.findViewById(R.id.button_try_again_now) != null);
        int feedCalls = feedRequests();
        assertTrue(feedCalls > 0);

        server.state.maintenance = false;
        home.findViewById(R.id.button_try_again_now).performClick();
        assertNull(home.findViewById(R.id.button_try_again_now));
        waitUntil(() -> feedRequests() > feedCalls);
    }

    // ---------------------------------------------------------------------------------------

    private void passGates() {
        ActivityUtil.getInstance().setCheckAppVersion();
        Preferences.setIntroScreenShown(context);
        Preferences.setWhatsNewVersion(context);
    }

    /** Home as the gates start it (LinkActionUtil: NEW_TASK | CLEAR_TASK, not a notification). */
    private HomeActivity launchHome() {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("param_is_notification", false);
        return launch(HomeActivity.class, intent);
    }

    /** Bob, signed in while his registration waits at the verify step. */
    private JsonObject memberAtVerifyStep() {
        JsonObject bob = server.state.find("accounts", "102");
        bob.addProperty("onboardingStep", "verifyNow");
        signIn("bob@example.com", "secret2");
        return bob;
    }

    /**
     * Like waitUntil, but the clock moves on too: the image loader hands its results over after a
     * short delay, which never comes while Robolectric's clock stands still.
     */
    private void waitWhileTimePasses(java.util.function.BooleanSupplier condition) {
        waitUntil(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private int feedRequests() {
        int n = 0;
        for (String request : server.requests) {
            if (request.startsWith("POST /feed/")) {
                n++;
            }
        }
        return n;
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** The showing dialog with this message and an OK as its positive button. */
    private static AlertDialog dialogWithMessage(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE) {
                CharSequence shown = shadowOf((AlertDialog) dialog).getMessage();
                if (shown != null && message.equals(shown.toString())) {
                    return (AlertDialog) dialog;
                }
            }
        }
        return null;
    }
}

/*
 * Robolectric tests that walk a signed-in member through verifying their home address, checking
 * both the stub server's records and the account stored on the device. Most tests open Home the
 * way the VerifyNow deep link does, so the verify bottom sheet shows. They then tap through its
 * cards to the location, letter or call screen, feed each screen's result back by hand, and read
 * `server.state`, `server.requests` and `Preferences`. The system property `stubs.location`
 * supplies the device's location fix and is cleared after every test. `tap` empties the queue of
 * started activities before clicking, so the intent it returns is the one that click caused.
 */
package au.com.belverex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import au.com.belverex.storage.Preferences;
import au.com.belverex.type.LinkAction;
import au.com.belverex.ui.HomeActivity;
import au.com.belverex.ui.VerifyBottomSheet;
import au.com.belverex.ui.inbox.WriteMessageActivity;
import au.com.belverex.ui.profile.AccountActivity;
import au.com.belverex.ui.verification.SendLetterActivity;
import au.com.belverex.ui.verification.VerifyCallActivity;
import au.com.belverex.ui.verification.VerifyLocationActivity;
import au.com.belverex.ui.verification.VerifySuccessInfoActivity;
import au.com.belverex.ui.verification.WhyVerifyInfoActivity;
import au.com.belverex.ui.whyVerifyAddress;
import au.com.belverex.utils.IntentUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Why the address is needed; verifying it by location, letter, phone call
 * and code, after which the member is verified everywhere.
 */
public class VerificationTest extends AppTestBase {
    /**
     * Controller of the Home most recently opened by `openHomeToVerify`; each call replaces it.
     * `verifyByLocationAtHome` keeps it so it can pause and resume that same Home.
     */
    private ActivityController<HomeActivity> homeController;

    @After
    public void clearLocation() {
        // Tests can run in any order, so a fix left over from one test would otherwise let the
        // next test's "not located" case find a location.
        System.clearProperty("stubs.location");
    }

    /** The register step's page and the sheet's "Why verify?" page explain, then close. */
    @Test
    public void learnWhyTheAddressIsNeeded() {
        whyVerifyAddress why = launch(whyVerifyAddress.class, new Intent(context, whyVerifyAddress.class));
        assertTrue(text(why.getWindow().getDecorView(), R.id.textView3).contains("provide and verify their address"));
        assertTrue(text(why.getWindow().getDecorView(), R.id.textView3).contains("only visible to people in your suburb"));
        why.findViewById(R.id.got_it).performClick();
        assertTrue(why.isFinishing());

        // Bob is account 102, the record `bob()` reads, and starts unverified.
        signIn("bob@example.com", "secret2");
        HomeActivity home = openHomeToVerify();
        // `tap` returns the intent of the activity that the click started, or null if the click
        // started none.
        Intent toInfo = tap(sheet(home).findViewById(R.id.textView_why_verify));
        assertEquals(WhyVerifyInfoActivity.class.getName(), toInfo.getComponent().getClassName());
        WhyVerifyInfoActivity info = launch(WhyVerifyInfoActivity.class, toInfo);
        assertTrue(text(info.getWindow().getDecorView(), R.id.textView3).contains("really live in your suburb"));
        info.findViewById(R.id.got_it).performClick();
        assertTrue(info.isFinishing());
        // The sheet is still there to choose a way.
        assertEquals(View.VISIBLE, sheet(home).findViewById(R.id.frameLayout_verify_section).getVisibility());
    }

    /** Location: at home, the server verifies; Home, messaging and the profile see it. */
    @Test
    public void verifyByLocationAtHome() {
        signIn("bob@example.com", "secret2");
        // Permission is granted up front so the locate tap goes straight to the fix rather than to
        // a permission prompt.
        grantLocation();
        HomeActivity home = openHomeToVerify();
        View card = sheet(home).findViewById(R.id.view_verify_location);
        // Three ways because Bob has a home phone; Frank, who has none, sees "2 ways".
        assertEquals("Choose one of these 3 ways to verify your address.", text(card, R.id.textDesc));
        Intent toLocate = tap(card.findViewById(R.id.layoutDesc));
        assertEquals(VerifyLocationActivity.class.getName(), toLocate.getComponent().getClassName());

        // 15 m from 3 Banksia Avenue.
        VerifyLocationActivity locate = launch(VerifyLocationActivity.class, toLocate);
        // The fix is given after the screen opens; the tap is what asks for it.
        System.setProperty("stubs.location", "-33.8692,151.2102");
        locate.findViewById(R.id.buttonLocateMe).performClick();
        // The success screen starts only once the server has answered, so the test waits for it
        // rather than reading it straight away.
        Intent toSuccess = waitForStarted();
        assertEquals(VerifySuccessInfoActivity.class.getName(), toSuccess.getComponent().getClassName());
        assertEquals("verified", bob().get("verificationStatus").getAsString());
        assertTrue(Preferences.getUserAccount(context).isVerified());

        VerifySuccessInfoActivity success = launch(VerifySuccessInfoActivity.class, toSuccess);
        success.findViewById(R.id.button_cancel).performClick();
        // Robolectric does not route results between activities by itself. The success screen's
        // result is handed to the location screen, which then finishes with `param_item_flag` set.
        shadowOf(locate).receiveResult(toSuccess, shadowOf(success).getResultCode(), shadowOf(success).getResultIntent());
        assertTrue(locate.isFinishing());
        assertTrue(shadowOf(locate).getResultIntent().getBooleanExtra("param_item_flag", false));

        // Home reloads its feed on resume; messaging opens the composer; the profile opens verified.
        long feedLoads = count("POST /feed/nearby");
        shadowOf(home).receiveResult(toLocate, Activity.RESULT_OK, shadowOf(locate).getResultIntent());
        homeController.pause().resume();
        waitUntil(() -> count("POST /feed/nearby") > feedLoads);
        // Returns true once the member is verified; `unverifiedMessagingLeadsToVerifying` shows it
        // returns false and asks the member to verify otherwise.
        assertTrue(IntentUtil.getInstance().writeMessage(home, "101", "Alice", Preferences.getUserAccount(context), -1, -1));
        assertEquals(WriteMessageActivity.class.getName(), nextStarted().getComponent().getClassName());
        IntentUtil.getInstance().accountActivity(context, false);
        assertTrue(nextStarted().getBooleanExtra("isVerified", false));
        // A later session carries it too.
        signIn("bob@example.com", "secret2");
        assertTrue(Preferences.getUserAccount(context).isVerified());
    }

    /** No fix: not located, the server is not asked. 1.2 km away: the server says not at home. */
    @Test
    public void locationNotFoundOrAwayFromHomeIsRefused() {
        signIn("bob@example.com", "secret2");
        grantLocation();
        // Launched on its own with no `stubs.location` set, so the locate tap finds no fix.
        VerifyLocationActivity locate = launch(VerifyLocationActivity.class, new Intent(context, VerifyLocationActivity.class));
        View root = locate.getWindow().getDecorView();
        locate.findViewById(R.id.buttonLocateMe).performClick();
        waitUntil(() -> context.getString(R.string.location_error_not_located).equals(text(root, R.id.textDesc1)));
        // Without a fix the app never contacts the server, and the button stays usable for another
        // try.
        assertFalse(server.requests.contains("POST /account/geolocation-verification"));
        assertTrue(locate.findViewById(R.id.buttonLocateMe).isEnabled());

        // 0.0108 degrees further south than the home fix; at about 111 km per degree of latitude
        // that is roughly 1.2 km.
        System.setProperty("stubs.location", "-33.8800,151.2101");
        locate.findViewById(R.id.buttonLocateMe).performClick();
        waitUntil(() -> context.getString(R.string.location_error_not_at_home).equals(text(root, R.id.textDesc1)));
        // Unlike the no-fix case, the button is hidden once the server has said the member is not
        // at home.
        assertEquals(View.GONE, locate.findViewById(R.id.buttonLocateMe).getVisibility());
        assertEquals("unverified", bob().get("verificationStatus").getAsString());
        assertFalse(Preferences.getUserAccount(context).isVerified());
    }

    /** A location prompt dismissed without an answer grants nothing: the member is not located. */
    @Test
    public void dismissedLocationPromptDoesNotLocate() {
        signIn("bob@example.com", "secret2");
        // No permission is granted in this test, so the tap must ask for it before any fix is
        // read.
        System.setProperty("stubs.location", "-33.8692,151.2102");
        VerifyLocationActivity locate = launch(VerifyLocationActivity.class, new Intent(context, VerifyLocationActivity.class));
        locate.findViewById(R.id.buttonLocateMe).performClick();
        // The empty permission result can only be delivered after the app has made its request.
        waitUntil(() -> shadowOf(locate).getLastRequestedPermission() != null);
        // Empty permission and result arrays are what a dismissed prompt delivers: nothing
        // granted, nothing refused.
        locate.onRequestPermissionsResult(AppConstants.REQUEST_CODE_PERMISSIONS, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(" was denied."));
        assertFalse(server.requests.contains("POST /account/geolocation-verification"));
        assertTrue(locate.findViewById(R.id.buttonLocateMe).isEnabled());
    }

    /** Letter: the letter with the code goes out; the sheet then shows it is on its way. */
    @Test
    public void verifyByLetter() {
        signIn("bob@example.com", "secret2");
        HomeActivity home = openHomeToVerify();
        View sheet = sheet(home);
        // The location card's right arrow pages the sheet on to the letter card.
        sheet.findViewById(R.id.view_verify_location).findViewById(R.id.buttonRightArrow).performClick();
        View card = sheet.findViewById(R.id.view_verify_letter);
        assertEquals(View.VISIBLE, card.getVisibility());
        Intent toLetter = tap(card.findViewById(R.id.layoutDesc));
        assertEquals(SendLetterActivity.class.getName(), toLetter.getComponent().getClassName());

        SendLetterActivity letter = launch(SendLetterActivity.class, toLetter);
        // The address shown is Bob's stored home address.
        assertEquals("3 Banksia Avenue, Belverex Heights NSW 2000", text(letter.getWindow().getDecorView(), R.id.address_text));
        letter.findViewById(R.id.button_send_letter_now).performClick();
        // The confirmation dialog appears only after the server has accepted the letter.
        waitUntil(() -> context.getString(R.string.send_letter_alert_message).equals(latestDialogMessage()));
        tapDialogButton(context.getString(R.string.label_ok));
        assertTrue(letter.isFinishing());
        assertTrue(shadowOf(letter).getResultIntent().getBooleanExtra("param_item_flag", false));
        // The stub records each letter it sends; this test expects it to carry code 4321, the same
        // code the call test uses.
        JsonObject sent = server.state.list("letters").get(0).getAsJsonObject();
        assertEquals("102", sent.get("accountId").getAsString());
        assertEquals("4321", sent.get("code").getAsString());
        // The sheet reads this step the next time it opens and shows the "letter sent" state
        // instead of the three ways.
        assertEquals("letterVerificationSentStep", bob().get("verificationStep").getAsString());
        shadowOf(home).receiveResult(toLetter, shadowOf(letter).getResultCode(), shadowOf(letter).getResultIntent());

        // Opened again, the sheet says the letter is on its way and offers the code form.
        View again = sheet(openHomeToVerify());
        assertEquals(View.VISIBLE, again.findViewById(R.id.linearLayout_verify_letter_sent).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.frameLayout_verify_section).getVisibility());
        // "Enter code" swaps the sent notice for the code form, and cancel swaps it back.
        again.findViewById(R.id.textView_letter_sent_enter_code).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.linearLayout_enter_code_form).getVisibility());
        again.findViewById(R.id.textView_cancel).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.linearLayout_verify_letter_sent).getVisibility());
    }

    /** Call: the home phone is rung, Home reopens the code form; only the right code verifies. */
    @Test
    public void verifyByPhoneCallAndCode() {
        signIn("bob@example.com", "secret2");
        HomeActivity home = openHomeToVerify();
        View sheet = sheet(home);
        // Two right-arrow taps page past the location and letter cards to the call card.
        sheet.findViewById(R.id.view_verify_location).findViewById(R.id.buttonRightArrow).performClick();
        sheet.findViewById(R.id.view_verify_letter).findViewById(R.id.buttonRightArrow).performClick();
        Intent toCall = tap(sheet.findViewById(R.id.view_verify_call).findViewById(R.id.layoutDesc));
        assertEquals(VerifyCallActivity.class.getName(), toCall.getComponent().getClassName());

        VerifyCallActivity call = launch(VerifyCallActivity.class, toCall);
        // The home number is filled in only after the screen has loaded it, hence the wait.
        waitUntil(() -> "02 9555 0102".equals(text(call.getWindow().getDecorView(), R.id.textDesc2)));
        call.findViewById(R.id.buttonCall).performClick();
        // The call screen finishes itself once the server has placed the call.
        waitUntil(call::isFinishing);
        JsonObject rang = server.state.list("calls").get(0).getAsJsonObject();
        assertEquals("02 9555 0102", rang.get("number").getAsString());
        assertEquals("4321", rang.get("code").getAsString());
        shadowOf(home).receiveResult(toCall, shadowOf(call).getResultCode(), shadowOf(call).getResultIntent());
        // Delivering the result queues work on the main looper; idling runs it so Home can show
        // the code form on its sheet.
        shadowOf(Looper.getMainLooper()).idle();
        View form = sheet(home);
        assertEquals(View.VISIBLE, form.findViewById(R.id.linearLayout_enter_code_form).getVisibility());

        // An empty code is caught here; a wrong one is refused by the server.
        submitCode(form, "");
        // An empty code is refused on the device with a toast, and no verification request is
        // sent.
        assertEquals(context.getString(R.string.no_data_entered), ShadowToast.getTextOfLatestToast());
        assertFalse(server.requests.contains("POST /account/verification"));
        // A wrong code reaches the server and is refused there; the form stays open for another
        // try.
        submitCode(form, "1111");
        waitUntil(() -> context.getString(R.string.verify_code_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("unverified", bob().get("verificationStatus").getAsString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.linearLayout_enter_code_form).getVisibility());

        // The code the call carried, 4321, is the one the server accepts.
        submitCode(form, "4321");
        Intent toSuccess = waitForStarted();
        assertEquals(VerifySuccessInfoActivity.class.getName(), toSuccess.getComponent().getClassName());
        assertEquals("verified", bob().get("verificationStatus").getAsString());
        assertTrue(Preferences.getUserAccount(context).isVerified());
    }

    /** Without a home phone there are two ways, and the call screen says it can't call. */
    @Test
    public void withoutHomePhoneTheCallIsNotOffered() {
        // Frank has no home phone, so the call is not offered.
        signIn("frank@example.com", "secret6");
        View sheet = sheet(openHomeToVerify());
        assertEquals("Choose one of these 2 ways to verify your address.", text(sheet.findViewById(R.id.view_verify_location), R.id.textDesc));
        // The letter card's right arrow is hidden because there is no third card after it.
        assertEquals(View.GONE, sheet.findViewById(R.id.view_verify_letter).findViewById(R.id.buttonRightArrow).getVisibility());

        // Opened directly, the call screen finds no number to call and hides its call button.
        VerifyCallActivity call = launch(VerifyCallActivity.class, new Intent(context, VerifyCallActivity.class));
        waitUntil(() -> context.getString(R.string.verify_call_error_1).equals(text(call.getWindow().getDecorView(), R.id.textDesc2)));
        assertEquals(View.GONE, call.findViewById(R.id.buttonCall).getVisibility());
    }

    /** Messaging asks an unverified member to verify and leads to the profile's sheet. */
    @Test
    public void unverifiedMessagingLeadsToVerifying() {
        signIn("bob@example.com", "secret2");
        HomeActivity home = launch(HomeActivity.class, new Intent(context, HomeActivity.class));
        // An unverified member gets false and a dialog asking them to verify.
        assertFalse(IntentUtil.getInstance().writeMessage(home, "101", "Alice", Preferences.getUserAccount(context), -1, -1));
        assertEquals(context.getString(R.string.unverified_message), latestDialogMessage());
        // Home may have started activities on launch; draining them makes the next `nextStarted`
        // the one the dialog button starts.
        while (nextStarted() != null) {
            // drop what Home started
        }
        tapDialogButton(context.getString(R.string.label_verify_now));
        Intent toProfile = nextStarted();
        assertEquals(AccountActivity.class.getName(), toProfile.getComponent().getClassName());
        assertTrue(toProfile.getBooleanExtra("param_verify_now", false));
        assertTrue(toProfile.getBooleanExtra("param_item_flag", false));
    }

    /** The server's own message reaches the member: a verified member gets no letter. */
    @Test
    public void serverRefusalIsShown() {
        // Alice is already verified, so the server refuses to send her a letter.
        signIn("alice@example.com", "secret1");
        SendLetterActivity letter = launch(SendLetterActivity.class, new Intent(context, SendLetterActivity.class));
        letter.findViewById(R.id.button_send_letter_now).performClick();
        waitUntil(() -> "Your address is already verified.".equals(latestDialogMessage()));
        // The send button is enabled again after the refusal.
        assertTrue(letter.findViewById(R.id.button_send_letter_now).isEnabled());
        assertEquals(0, server.state.list("letters").size());
    }

    /** Home as the VerifyNow deep link opens it (LinkActionUtil). */
    private HomeActivity openHomeToVerify() {
        // Flags and extras match the ones the VerifyNow deep link puts on Home's intent, which
        // makes Home open the verify sheet.
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("param_item_ordinal", LinkAction.VerifyNow.ordinal());
        intent.putExtra("param_verify_now", "true");
        intent.putExtra("param_is_notification", false);
        // `setup()` takes Home through create, start and resume.
        homeController = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        // Runs queued main-looper work so the sheet's fragment is added before callers look for
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return homeController.get();
    }

    private static View sheet(HomeActivity home) {
        // Commits any pending fragment transaction first; if the sheet was never shown, the lookup
        // gives null and the next line throws.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(VerifyBottomSheet.class.getName());
        return sheet.getView();
    }

    /** Taps the view and returns the activity it started. */
    private Intent tap(View view) {
        // Starts left over from earlier steps would otherwise be returned in place of the one this
        // click makes.
        while (nextStarted() != null) {
            // drop earlier starts
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return nextStarted();
    }

    /**
     * Does not idle the looper; callers wait for the toast, the server's answer or the next
     * started activity themselves.
     */
    private void submitCode(View sheet, String code) {
        ((EditText) sheet.findViewById(R.id.editText_code)).setText(code);
        sheet.findViewById(R.id.button_submit).performClick();
    }

    private void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Bob's live record in the stub server's state, read again on every call so it reflects the
     * latest changes.
     */
    private JsonObject bob() {
        return server.state.find("accounts", "102");
    }

    /**
     * Matches whole entries exactly, in the "METHOD /path" form the server logs, for example "POST
     * /feed/nearby".
     */
    private long count(String request) {
        return server.requests.stream().filter(request::equals).count();
    }

    /**
     * Idles first so the dialog is showing, then clicks whichever of the positive or negative
     * buttons has that label and idles again so its handler runs. Any other label, including a
     * neutral button's, throws.
     */
    private void tapDialogButton(String label) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            if (dialog.getButton(which) != null && label.equals(dialog.getButton(which).getText().toString())) {
                dialog.getButton(which).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" rather than null when there is no dialog or message, so the `waitUntil`
        // checks can compare strings while the dialog is still missing.
        return dialog == null || shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage().toString();
    }
}

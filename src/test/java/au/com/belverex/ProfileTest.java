/*
 * Drives the profile screen end to end against the test server: viewing one's own and other
 * members' profiles, paging their content, and each edit the profile offers. Edit screens are
 * reached through the profile menu, its bottom sheet or a section's Edit link. Each is driven and
 * finishes, and its result is passed back with `handBack`. Afterwards the test checks the
 * profile's shown texts, the account JSON in `server.state`, and often a freshly opened profile,
 * so changes are seen to come back from the server. Facebook sign-in is set up through a system
 * property and the Facebook SDK's current token and profile, all cleared after each test. The
 * private helpers find texts and views in the window tree and press dialog buttons after idling
 * the main looper.
 */
package au.com.belverex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import au.com.belverex.api.webview.WebViewApi;
import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.AccountMenuBottomSheet;
import au.com.belverex.ui.HouseholdActivity;
import au.com.belverex.ui.HouseholdChildActivity;
import au.com.belverex.ui.HouseholdLivesWithActivity;
import au.com.belverex.ui.HouseholdPetActivity;
import au.com.belverex.ui.InfoActivity;
import au.com.belverex.ui.WebViewActivity;
import au.com.belverex.ui.inbox.WriteMessageActivity;
import au.com.belverex.ui.profile.AccountActivity;
import au.com.belverex.ui.profile.AccountContactActivity;
import au.com.belverex.ui.profile.AccountFeedActivity;
import au.com.belverex.ui.profile.AccountNameActivity;
import au.com.belverex.ui.profile.AccountResidenceSinceActivity;
import au.com.belverex.utils.IntentUtil;
import au.com.belverex.utils.text.TouchableSpan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {

    /**
     * Runs after every test, clearing the property and the SDK's current token and profile so no
     * Facebook state reaches the next test.
     */
    @After
    public void signOutOfFacebook() {
        System.clearProperty(LoginManager.USER_PROPERTY);
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /** My own profile, each section, and the "see all" list of my replies. */
    @Test
    public void viewsMyProfile() {
        signIn("alice@example.com", "secret1");
        AccountActivity profile = openProfile(null);
        // Waits until the replies section shows its text, so the snapshot below includes every
        // section.
        waitUntil(() -> shown(profile).contains("Thanks Bob, heading there now."));
        List<String> shown = shown(profile);
        for (String text : new String[]{"Alice Nguyen", "12 Wattle Street, Belverex Heights NSW 2000", "Resident since Not provided",
                "Verified address", "Suburb lead", "About me", "Share a bit about yourself", "alice@example.com", "Hidden",
                "Lives with", "Gardening", "Cooking", "Wattle Street Gardeners", "2 members", "Joined July 2023",
                "Activity", "posts", "replies", "Posts", "Replies", "Thanks Bob, heading there now."}) {
            // The message includes the whole snapshot, so a failure shows what was on screen
            // instead.
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        // The counter text matches the member's four replies, though only three are listed on the
        // profile.
        assertTrue(shown.contains(" • 4"));
        // Three of my four replies are shown; "see all" opens them all.
        TextView seeAll = findText(profile, "See all replies");
        seeAll.performClick();
        Intent all = nextStarted();
        assertEquals(AccountFeedActivity.class.getName(), all.getComponent().getClassName());
        // "See all" passes account 101 in param_item_id. The feed screen then asks the
        // recent-replies endpoint for that account.
        assertEquals("101", all.getStringExtra("param_item_id"));
        AccountFeedActivity feed = launch(AccountFeedActivity.class, all);
        ListView list = feed.findViewById(R.id.listView_feed);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(server.requests.contains("GET /account/101/recent-replies"));
    }

    /**
     * A new neighbour's profile: the sections with data only, then a welcome
     * (kept by the server, shown again on the next visit) and a message.
     */
    @Test
    public void viewsWelcomesAndMessagesANeighbour() {
        signIn("alice@example.com", "secret1");
        AccountActivity dan = openProfile("104");
        List<String> shown = shown(dan);
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Dan Brown", "Wattle Street, Belverex Heights", "Welcome", "Send message")));
        // Sections with no data for this member are left out entirely. The upload control appears
        // only on one's own profile.
        assertFalse(shown.contains("Contact"));
        assertFalse(shown.contains("Household"));
        assertFalse(shown.contains("Upload"));

        dan.findViewById(R.id.linearLayout_welcome).performClick();
        // The welcome is stored by adding 101 to the member's welcomedBy array. The control then
        // stops being clickable, so it cannot be sent twice.
        waitUntil(() -> shown(dan).contains("Welcomed"));
        assertTrue(server.state.find("accounts", "104").getAsJsonArray("welcomedBy").contains(new JsonPrimitive("101")));
        assertFalse(dan.findViewById(R.id.linearLayout_welcome).isClickable());

        dan.findViewById(R.id.linearLayout_send_message).performClick();
        Intent message = nextStarted();
        assertEquals(WriteMessageActivity.class.getName(), message.getComponent().getClassName());
        // The message screen gets the recipient's id and display name as extras.
        assertEquals("104", message.getStringExtra("paramRecipientId"));
        assertEquals("Dan Brown", message.getStringExtra("paramRecipientName"));

        // A newly opened profile still shows "Welcomed", so the state comes from the server and
        // not from the earlier screen.
        AccountActivity again = openProfile("104");
        assertTrue(shown(again).contains("Welcomed"));
    }

    /** A member's feed and groups, each a page at a time. */
    @Test
    public void pagesAMembersFeedAndGroups() {
        // Bob's seeded posts all went to his suburb, which Alice shares; his twelve notes are his
        // newest.
        int bobs = 0;
        // The newest timestamp among the seeded posts. The twelve copies are stamped newest+1
        // through newest+12, so they sort above every seeded post, with note 11 newest.
        long newest = 0;
        for (com.google.gson.JsonElement e : server.state.list("posts")) {
            JsonObject post = e.getAsJsonObject();
            // Counts account 102's seeded posts. `total` adds the twelve copies of p901, so it
            // assumes p901 is also by 102 for the feed count to match.
            bobs += post.get("accountId").getAsString().equals("102") ? 1 : 0;
            newest = Math.max(newest, post.getAsJsonObject("timestamp").get("sec").getAsLong());
        }
        for (int i = 0; i < 12; i++) {
            JsonObject post = server.state.find("posts", "p901").deepCopy();
            post.addProperty("id", "bob-" + i);
            post.addProperty("subject", "Bob's note " + i);
            post.getAsJsonObject("timestamp").addProperty("sec", newest + 1 + i);
            server.state.list("posts").add(post);
        }
        int total = bobs + 12;
        // Six groups whose only member is 102. With g901, which both members share, that makes 7
        // groups with 1 in common, the counter text asserted below.
        for (int i = 0; i < 6; i++) {
            JsonObject group = server.state.find("groups", "g901").deepCopy();
            group.addProperty("id", "bg" + i);
            group.addProperty("name", "Bob's group " + i);
            group.add("memberIds", JsonParser.parseString("[\"102\"]"));
            server.state.list("groups").add(group);
        }
        signIn("alice@example.com", "secret1");
        AccountActivity bob = openProfile("102");
        waitUntil(() -> shown(bob).contains("See all posts"));
        List<String> shown = shown(bob);
        assertTrue(shown.toString(), shown.contains(" • " + total));
        assertTrue(shown.toString(), shown.contains(" • 7 (1 in common)"));
        assertTrue(shown.contains("Bob's note 11"));

        // Groups: five come first; the carousel's loading page fetches the next two.
        ViewPager groups = bob.findViewById(R.id.viewPager_carousel);
        // Six carousel pages: five groups plus the loading page. Moving to page 5 loads the
        // remaining two groups, giving 7 pages once no more remain.
        assertEquals(6, groups.getAdapter().getCount());
        groups.setCurrentItem(5);
        waitUntil(() -> groups.getAdapter().getCount() == 7);
        assertTrue(server.requests.contains("GET /account/102/groups"));

        // Posts: "see all" shows ten, scrolling to the end fetches the rest.
        findText(bob, "See all posts").performClick();
        AccountFeedActivity feed = launch(AccountFeedActivity.class, nextStarted());
        ListView list = feed.findViewById(R.id.listView_feed);
        waitUntil(() -> list.getAdapter() != null);
        // The feed's first page holds ten posts.
        assertEquals(10, list.getAdapter().getCount());
        // Laying the list out 200000 pixels tall brings its end into view, which fetches the rest.
        // The count then reaches `total`, for example 15 if 102 had three seeded posts.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 200000);
        waitUntil(() -> list.getAdapter().getCount() == total);
        // Further pages of a member's posts are fetched with POST, not GET.
        assertTrue(server.requests.contains("POST /account/102/posts"));
    }

    /** My name, confirmed with my password, from the profile menu. */
    @Test
    public void editsMyName() {
        signIn("alice@example.com", "secret1");
        AccountActivity profile = openProfile(null);
        // The started intent is kept so `handBack` can return the edit screen's result against it.
        Intent request = fromMenu(profile, R.id.textView_edit_name);
        assertEquals(AccountNameActivity.class.getName(), request.getComponent().getClassName());
        AccountNameActivity edit = launch(AccountNameActivity.class, request);
        ((EditText) edit.findViewById(R.id.editText_first_name)).setText("Alicia");
        // Saving a name first asks for the password, which `confirmPassword` enters and confirms.
        edit.findViewById(R.id.textView_action_bar_item).performClick();
        confirmPassword("secret1");
        waitUntil(edit::isFinishing);
        handBack(profile, request, edit);

        assertTrue(shown(profile).contains("Alicia Nguyen"));
        // The server stores the full name, and the profile shows it both in this screen and after
        // reopening.
        assertEquals("Alicia Nguyen", server.state.find("accounts", "101").get("name").getAsString());
        assertTrue(shown(openProfile(null)).contains("Alicia Nguyen"));
    }

    /** The month I moved in, from the menu through the date picker. */
    @Test
    public void editsResidentSince() {
        signIn("alice@example.com", "secret1");
        AccountActivity profile = openProfile(null);
        Intent request = fromMenu(profile, R.id.textView_edit_residence_since);
        assertEquals(AccountResidenceSinceActivity.class.getName(), request.getComponent().getClassName());
        AccountResidenceSinceActivity edit = launch(AccountResidenceSinceActivity.class, request);
        edit.findViewById(R.id.textView_resident_since).performClick();
        // Months count from 0, so 2 is March. The day picked does not survive: the result and the
        // stored value are the first of the month, 2015-03-01.
        pickDate(2015, 2, 20);
        assertTrue(text(edit.getWindow().getDecorView(), R.id.textView_resident_since).contains("March 2015"));
        edit.findViewById(R.id.textView_action_bar_item).performClick();
        waitUntil(edit::isFinishing);
        assertEquals("2015-03-01", shadowOf(edit).getResultIntent().getStringExtra("residentSince"));
        handBack(profile, request, edit);

        // The profile shows the month abbreviated, while the edit screen shows it in full.
        assertTrue(shown(profile).contains("Resident since Mar 2015"));
        assertEquals("2015-03-01", server.state.find("accounts", "101").get("residenceSince").getAsString());
        assertTrue(shown(openProfile(null)).contains("Resident since Mar 2015"));
    }

    /** An "about me" answer, from the about card's add link. */
    @Test
    public void editsAboutMe() {
        signIn("alice@example.com", "secret1");
        AccountActivity profile = openProfile(null);
        // The add link is a `TouchableSpan` inside the text, so it is clicked through `clickSpan`
        // rather than `performClick`.
        clickSpan(findText(profile, "Share a bit about yourself"));
        Intent request = nextStarted();
        assertEquals(InfoActivity.class.getName(), request.getComponent().getClassName());
        // A controller is kept instead of using `launch`, so `recreate` can replace the activity
        // as a configuration change would.
        ActivityController<InfoActivity> editor = Robolectric.buildActivity(InfoActivity.class, request).setup();
        ((EditText) editor.get().findViewById(R.id.editText_info)).setText("I grow tomatoes.");
        // Turned while editing: the text stays and can be saved.
        InfoActivity edit = editor.recreate().get();
        // `recreate` returns the new instance. Idling lets it rebuild its menu before save is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(edit).clickMenuItem(R.id.action_save);
        waitUntil(edit::isFinishing);
        handBack(profile, request, edit);

        assertTrue(shown(profile).contains("I grow tomatoes."));
        // The answer is stored under about.aBitAboutMe.
        assertEquals("I grow tomatoes.", server.state.find("accounts", "101").getAsJsonObject("about").get("aBitAboutMe").getAsString());
        assertTrue(shown(openProfile(null)).contains("I grow tomatoes."));
    }

    /**
     * My mobile number, shown to others: before, neighbours don't get it at all; after,
     * they see it.
     */
    @Test
    public void editsContactDetails() {
        // The number exists before the edit but is not shared, so another member's view of the
        // profile must not contain it.
        server.state.find("accounts", "101").addProperty("mobilePhoneNumber", "0400000000");
        signIn("dan@example.com", "secret4");
        AccountActivity before = openProfile("101");
        waitUntil(() -> shown(before).contains("Thanks Bob, heading there now."));
        assertFalse(shown(before).contains("0400000000"));

        signIn("alice@example.com", "secret1");
        AccountActivity profile = openProfile(null);
        findEdit(profile, "Contact").performClick();
        Intent request = nextStarted();
        assertEquals(AccountContactActivity.class.getName(), request.getComponent().getClassName());
        AccountContactActivity contact = launch(AccountContactActivity.class, request);
        ((EditText) contact.findViewById(R.id.editText_mobile)).setText("0412345678");
        ((SwitchCompat) contact.findViewById(R.id.switch_mobile_shown)).setChecked(true);
        contact.findViewById(R.id.textView_action_bar_item).performClick();
        waitUntil(contact::isFinishing);
        handBack(profile, request, contact);
        List<String> shown = shown(profile);
        // In the snapshot, the text right after the number is its visibility label, so this check
        // depends on the order of texts in the window.
        assertEquals("Shown", shown.get(shown.indexOf("0412345678") + 1));

        JsonObject alice = server.state.find("accounts", "101");
        assertEquals("0412345678", alice.get("mobilePhoneNumber").getAsString());
        assertEquals(1, alice.getAsJsonObject("privacy").get("mobileSharing").getAsInt());
        signIn("dan@example.com", "secret4");
        assertTrue(shown(openProfile("101")).contains("0412345678"));
    }

    /** A person I live with, a child and a pet, saved together. */
    @Test
    public void editsHousehold() {
        signIn("alice@example.com", "secret1");
        AccountActivity profile = openProfile(null);
        findEdit(profile, "Household").performClick();
        Intent request = nextStarted();
        assertEquals(HouseholdActivity.class.getName(), request.getComponent().getClassName());
        HouseholdActivity household = launch(HouseholdActivity.class, request);
        List<TextView> adds = new ArrayList<>();
        // `collectById` walks the whole window, hidden views included. The three add links come in
        // tree order: lives with, child, pet.
        collectById(household.getWindow().getDecorView(), R.id.textView_add, adds);
        assertEquals(3, adds.size());

        adds.get(0).performClick();
        Intent personRequest = nextStarted();
        HouseholdLivesWithActivity person = launch(HouseholdLivesWithActivity.class, personRequest);
        ((EditText) person.findViewById(R.id.editText_first_name)).setText("Sam");
        person.findViewById(R.id.linearLayout_relationship).performClick();
        // Position 5 of the relationship list is stored as type partner.
        chooseItem(5); // Partner
        person.findViewById(R.id.textView_action_bar_item).performClick();
        handBack(household, personRequest, person);

        adds.get(1).performClick();
        Intent childRequest = nextStarted();
        HouseholdChildActivity child = launch(HouseholdChildActivity.class, childRequest);
        ((EditText) child.findViewById(R.id.editText_name)).setText("Mia");
        child.findViewById(R.id.linearLayout_birth_date).performClick();
        // Month 5 counts from 0, so the child's date is stored as 2018-06-15.
        pickDate(2018, 5, 15);
        child.findViewById(R.id.textView_action_bar_item).performClick();
        handBack(household, childRequest, child);

        adds.get(2).performClick();
        Intent petRequest = nextStarted();
        HouseholdPetActivity pet = launch(HouseholdPetActivity.class, petRequest);
        ((EditText) pet.findViewById(R.id.editText_name)).setText("Miso");
        ((EditText) pet.findViewById(R.id.editText_breed)).setText("Tabby");
        pet.findViewById(R.id.linearLayout_species).performClick();
        // Position 1 of the species list is stored as type cat and shown with the breed as "Cat •
        // Tabby".
        chooseItem(1); // Cat
        pet.findViewById(R.id.textView_action_bar_item).performClick();
        handBack(household, petRequest, pet);

        // The three entries came back through `handBack`. Save on the household screen then sends
        // them, and the screen finishes.
        shadowOf(household).clickMenuItem(R.id.action_save);
        waitUntil(household::isFinishing);
        handBack(profile, request, household);
        List<String> shown = shown(profile);
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Sam", "Partner", "Mia", "Miso", "Cat • Tabby")));

        JsonObject alice = server.state.find("accounts", "101");
        // Compared as parsed JSON. Gson object equality compares entries as maps, so key order in
        // the stored objects does not matter.
        assertEquals(JsonParser.parseString("[{\"firstName\":\"Sam\",\"type\":\"partner\"}]"), alice.get("newRelationships"));
        assertEquals(JsonParser.parseString("[{\"name\":\"Mia\",\"date\":\"2018-06-15\"}]"), alice.get("children"));
        assertEquals(JsonParser.parseString("[{\"name\":\"Miso\",\"type\":\"cat\",\"breed\":\"Tabby\"}]"), alice.get("pets"));
        assertTrue(shown(openProfile(null)).containsAll(java.util.Arrays.asList("Sam", "Mia", "Cat • Tabby")));

        // The pet deleted, then the screen turned before saving: the deletion is kept.
        findEdit(profile, "Household").performClick();
        Intent again = nextStarted();
        ActivityController<HouseholdActivity> editor = Robolectric.buildActivity(HouseholdActivity.class, again).setup();
        ((View) findText(editor.get(), "Miso").getParent()).performClick();
        Intent petAgain = nextStarted();
        HouseholdPetActivity deleted = launch(HouseholdPetActivity.class, petAgain);
        deleted.findViewById(R.id.button_delete).performClick();
        // Delete asks for confirmation with a button labelled as the delete string.
        clickDialogButton(context.getString(R.string.label_delete));
        handBack(editor.get(), petAgain, deleted);
        // The screen is recreated after the deletion was handed back. Saving from the new instance
        // still stores an empty pets array, so the deletion survived the rebuild.
        HouseholdActivity turned = editor.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(turned).clickMenuItem(R.id.action_save);
        waitUntil(turned::isFinishing);
        assertEquals(new JsonArray(), server.state.find("accounts", "101").get("pets"));
    }

    /** My address on the mobile site (external browser) and privacy in a web view. */
    @Test
    public void opensAddressAndPrivacySettings() {
        signIn("alice@example.com", "secret1");
        AccountActivity profile = openProfile(null);
        // -1 only opens the menu sheet, so the next line can tap an item that starts nothing
        // through `fromMenu`.
        fromMenu(profile, -1);
        sheet(profile).findViewById(R.id.textView_change_my_address).performClick();
        // Changing the address first shows a dialog. Only after OK does the browser intent start.
        clickDialogButton("OK");
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The URL is the server base, the address settings path and the current session id as the
        // sessionId query parameter.
        assertEquals(server.url() + "account/settings/address?sessionId=" + Preferences.getSessionId(context),
                browser.getData().toString());

        fromMenu(profile, -1);
        sheet(profile).findViewById(R.id.textView_privacy_settings).performClick();
        Intent privacy = nextStarted();
        assertEquals(WebViewActivity.class.getName(), privacy.getComponent().getClassName());
        // The privacy page opens in the app's web view, chosen by the ordinal of the privacy
        // settings type.
        assertEquals(WebViewApi.WebViewType.PRIVACY_SETTINGS.ordinal(), privacy.getIntExtra("param_item_ordinal", -1));
    }

    /** A photo from the camera, then one from the gallery: uploaded, then saved as my avatar. */
    @Test
    public void changesPhotoFromCameraAndGallery() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        // Static and set before the provider is built, so the provider instance made by
        // `buildContentProvider` reads it in `query`.
        MediaStoreStandIn.path = photo.getPath();
        // Registers the provider under `MediaStore.AUTHORITY`, so media store calls made during
        // the camera flow reach it.
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
        signIn("alice@example.com", "secret1");
        AccountActivity profile = openProfile(null);

        // The member has let the app use the camera and storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profile.findViewById(R.id.textView_upload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sheet(profile).findViewById(R.id.textView_take_photo).performClick();
        Intent camera = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries no data intent.
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        // The save-avatar call follows the upload. The first upload's url must become the avatar
        // in both the stored preferences and the server's account.
        waitUntil(() -> server.requests.contains("POST /photo/save-avatar"));
        String first = upload(0);
        waitUntil(() -> first.equals(Preferences.getUserAccount(context).getAvatar().getOriginal()));
        assertEquals(first, server.state.find("accounts", "101").getAsJsonObject("avatar").get("original").getAsString());

        profile.findViewById(R.id.textView_upload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sheet(profile).findViewById(R.id.textView_image_gallery).performClick();
        Intent gallery = nextStarted();
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The gallery photo is a second upload. Its url then replaces the first as the avatar.
        waitUntil(() -> server.state.list("uploads").size() == 2);
        String second = upload(1);
        waitUntil(() -> second.equals(Preferences.getUserAccount(context).getAvatar().getOriginal()));
        assertEquals(second, server.state.find("accounts", "101").getAsJsonObject("avatar").get("original").getAsString());
        JsonObject crop = server.state.find("accounts", "101").getAsJsonObject("avatarCrop");
        // The crop sent with the avatar has equal width and height.
        assertEquals(crop.get("w").getAsInt(), crop.get("h").getAsInt());
        waitUntil(() -> profile.findViewById(R.id.progressBar_uploading).getVisibility() == View.GONE);

        // Opened again (the picture no longer cached), the profile loads the new picture.
        com.squareup.picasso.Picasso.with(context).invalidate(second);
        server.requests.clear();
        openProfile(null);
        waitUntil(() -> server.requests.contains("GET " + Uri.parse(second).getPath()));
    }

    /**
     * The Facebook picture: signing in through Facebook connects the account and
     * its picture becomes my avatar.
     */
    @Test
    public void connectsFacebookAndUsesItsPicture() {
        // A pipe-separated value. Its third field is the token the server later stores as
        // facebookAccessToken, and its last is an image on the test server.
        System.setProperty(LoginManager.USER_PROPERTY, "9001|Alice N|EAAB-alice|" + server.url() + "images/facebook-alice.png");
        signIn("alice@example.com", "secret1");
        AccountActivity profile = openProfile(null);
        profile.findViewById(R.id.textView_upload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sheet(profile).findViewById(R.id.textView_use_facebook_photo).performClick();
        // Using the Facebook picture uploads it as one upload, whose url becomes the avatar. The
        // connection stores the token on account 101.
        waitUntil(() -> server.state.list("uploads").size() == 1
                && upload(0).equals(Preferences.getUserAccount(context).getAvatar().getOriginal()));
        assertTrue(server.requests.contains("POST /photo/save-avatar"));
        JsonObject alice = server.state.find("accounts", "101");
        assertEquals("EAAB-alice", alice.get("facebookAccessToken").getAsString());
        assertEquals(upload(0), alice.getAsJsonObject("avatar").get("original").getAsString());
    }

    /**
     * The rules the profile rests on: an unverified viewer sees the card only; a profile shared
     * only within its suburb shows its counters to a nearby suburb; with no groups of my own the
     * profile shows my suburb's popular groups.
     */
    @Test
    public void showsOnlyWhatTheViewerMaySee() {
        signIn("bob@example.com", "secret2");
        List<String> shown = shown(openProfile("101"));
        assertTrue(shown.contains("Alice Nguyen"));
        // For an unverified viewer, only the card and this prompt are shown, without the About
        // section.
        assertTrue(shown.contains("To help keep a trusted environment, full profiles are only shown to verified members. Verify your address"));
        assertFalse(shown.contains("About"));

        JsonObject privacy = new JsonObject();
        // Replaces the whole privacy object of account 101 with profileSharing 0.
        privacy.addProperty("profileSharing", 0);
        server.state.find("accounts", "101").add("privacy", privacy);
        signIn("carol@example.com", "secret3");
        AccountActivity alice = openProfile("101");
        // From another suburb the counters still show, under "Activity", but interests such as
        // "Gardening" do not.
        waitUntil(() -> shown(alice).contains("Activity"));
        shown = shown(alice);
        assertTrue(shown.contains("This member only shares their profile with neighbours in their own suburb."));
        assertFalse(shown.contains("Gardening"));

        // Bob's posts went to his own suburb only: Carol gets none of them.
        AccountActivity bob = openProfile("102");
        // Waits for the last request of the profile load and then idles, so posts would already be
        // drawn if any had been sent. Without this wait the negative assert below would prove
        // nothing.
        waitUntil(() -> server.requests.contains("GET /account/102/recent-replies"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(bob).contains("Street party on Saturday"));
        assertTrue(shown(bob).contains("Bob Smith"));

        // A copy of g901 moved to suburb s2 under a new id and name. The member, who has no groups
        // of their own, is then shown it as their suburb's most popular group.
        JsonObject group = server.state.find("groups", "g901").deepCopy();
        group.addProperty("id", "g-river");
        group.addProperty("name", "Riverside Runners");
        group.addProperty("suburbId", "s2");
        server.state.list("groups").add(group);
        AccountActivity mine = openProfile(null);
        waitUntil(() -> shown(mine).contains("The most popular group in Riverside is Riverside Runners."));
    }

    /** Mistakes the screens catch and refusals the server gives, shown to the member. */
    @Test
    public void reportsMistakesAndServerRefusals() {
        signIn("alice@example.com", "secret1");
        AccountActivity profile = openProfile(null);

        // A mobile number not starting with 04 is caught on the screen; nothing is sent.
        findEdit(profile, "Contact").performClick();
        AccountContactActivity contact = launch(AccountContactActivity.class, nextStarted());
        ((EditText) contact.findViewById(R.id.editText_mobile)).setText("12345");
        // The check happens on the screen: an error under the field, the screen still open, and no
        // update-profile request.
        contact.findViewById(R.id.textView_action_bar_item).performClick();
        assertEquals("Mobile number must start with 04", text(contact.getWindow().getDecorView(), R.id.textView_error_mobile));
        assertFalse(contact.isFinishing());
        assertFalse(server.requests.contains("POST /account/update-profile"));

        // A wrong password: the server's message, and the name stays.
        Intent request = fromMenu(profile, R.id.textView_edit_name);
        AccountNameActivity edit = launch(AccountNameActivity.class, request);
        ((EditText) edit.findViewById(R.id.editText_first_name)).setText("Alicia");
        edit.findViewById(R.id.textView_action_bar_item).performClick();
        confirmPassword("wrong");
        // The server's refusal is shown in a dialog. The edit screen stays open and the stored
        // firstName keeps its old value.
        waitUntil(() -> "The password you entered is incorrect.".equals(latestDialogMessage()));
        assertFalse(edit.isFinishing());
        assertEquals("Alice", server.state.find("accounts", "101").get("firstName").getAsString());

        // A Facebook account another member has connected is refused.
        server.state.find("accounts", "102").addProperty("facebookAccessToken", "EAAB-shared");
        System.setProperty(LoginManager.USER_PROPERTY, "9002|Someone|EAAB-shared|" + server.url() + "images/facebook-bob.png");
        profile.findViewById(R.id.textView_upload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sheet(profile).findViewById(R.id.textView_use_facebook_photo).performClick();
        waitUntil(() -> "This Facebook account is already connected to another member.".equals(latestDialogMessage()));
        assertFalse(server.state.find("accounts", "101").has("facebookAccessToken"));
        // The picture went up alongside the refused connection; it does not become my photo.
        waitUntil(() -> server.state.list("uploads").size() == 1 && ((okhttp3.OkHttpClient) au.com.belverex.api.ApiAdapter
                .getInstance(context).getRestAdapter().callFactory()).dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(server.requests.contains("POST /photo/save-avatar"));
        assertFalse(server.state.find("accounts", "101").has("avatar"));
    }

    // ---------------------------------------------------------------- helpers

    /** The phone's media store as the camera uses it: an entry is made, the photo is at path. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static because the provider instance is created by Robolectric, not by the test. The
         * test sets it before registering the provider.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Answers every insert with the given uri plus a fixed row id "7".
            return Uri.withAppendedPath(uri, "7");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Whatever is asked, returns one row whose DATA column holds `path`.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Reports one row removed for any delete. Update reports none.
            return 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Opens a profile as the app does (IntentUtil.accountActivity); null for my own. */
    private AccountActivity openProfile(String accountId) {
        // Uses the app's own intent builder: the overload without an id opens one's own profile,
        // the other opens the given account.
        if (accountId == null) {
            IntentUtil.getInstance().accountActivity(context, false);
        } else {
            IntentUtil.getInstance().accountActivity(context, accountId, false);
        }
        Intent intent = nextStarted();
        assertEquals(AccountActivity.class.getName(), intent.getComponent().getClassName());
        AccountActivity profile = launch(AccountActivity.class, intent);
        // Waits until either the profile content or the info text is visible. The assert then
        // fails with the shown texts if only the info text appeared.
        waitUntil(() -> profile.findViewById(R.id.nestedScrollView_fragment).getVisibility() == View.VISIBLE
                || profile.findViewById(R.id.textView_info).getVisibility() == View.VISIBLE);
        assertEquals(shown(profile).toString(), View.VISIBLE, profile.findViewById(R.id.nestedScrollView_fragment).getVisibility());
        return profile;
    }

    /** Opens my profile menu and taps the item (none for -1); returns the screen it started. */
    private Intent fromMenu(AccountActivity profile, int itemId) {
        // Opens the menu sheet and idles so its fragment is attached before any lookup.
        profile.findViewById(R.id.imageView_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (itemId == -1) {
            return null;
        }
        sheet(profile).findViewById(itemId).performClick();
        return nextStarted();
    }

    private View sheet(FragmentActivity activity) {
        // The sheet is found by `AccountMenuBottomSheet`'s class name as its tag. A missing sheet
        // fails the assert instead of throwing later.
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(AccountMenuBottomSheet.class.getName());
        assertNotNull(sheet);
        return sheet.getView();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private static void handBack(Activity caller, Intent request, Activity callee) {
        // The callee must already be finishing. Its result code and intent are passed to the
        // caller, and the idle lets the caller apply them.
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void confirmPassword(String password) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText_password)).setText(password);
        clickDialogButton("OK");
    }

    private void clickDialogButton(String label) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Buttons are tried positive, negative, then neutral. A dialog without one of them yields
        // null, which is skipped. If no label matches, the test fails.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            if (dialog.getButton(which) != null && label.equals(dialog.getButton(which).getText().toString())) {
                dialog.getButton(which).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + label + " button");
    }

    private static void chooseItem(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Clicks the item at the position in the latest list dialog, idling before and after so it
        // is shown and its choice is applied.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the date picker that is showing (month from 0) and taps its OK. */
    private static void pickDate(int year, int month, int day) {
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog must be the date picker, or the cast fails.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.getDatePicker().updateDate(year, month, day);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when there is no dialog or no message, so `equals` checks in
        // `waitUntil` stay false instead of throwing.
        return dialog == null || shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    private String upload(int index) {
        // The url of the upload at that index, in the order the server received them.
        return server.state.list("uploads").get(index).getAsJsonObject().get("url").getAsString();
    }

    /** Taps the link inside a text, as a finger on it would. */
    private static void clickSpan(TextView textView) {
        TouchableSpan[] spans = ((Spanned) textView.getText()).getSpans(0, textView.getText().length(), TouchableSpan.class);
        // Clicks the first `TouchableSpan` in the text. A text with no such span fails with an
        // index error.
        spans[0].onClick(textView);
    }

    private static TextView findText(Activity activity, String text) {
        List<TextView> found = new ArrayList<>();
        // Only visible views are searched, and the first match in tree order is returned.
        collectText(activity.getWindow().getDecorView(), text, found);
        assertFalse(text + " not shown", found.isEmpty());
        return found.get(0);
    }

    /** The "Edit" of the section whose title is given. */
    private static View findEdit(Activity activity, String title) {
        View section = findText(activity, title);
        // Climbs from the title through its parents until an ancestor contains an Edit view. That
        // ancestor's Edit is then the section's own.
        while (section.findViewById(R.id.textView_edit) == null) {
            section = (View) section.getParent();
        }
        return section.findViewById(R.id.textView_edit);
    }

    private static void collectText(View view, String text, List<TextView> found) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    private static void collectById(View view, int id, List<TextView> found) {
        // Unlike `collectText`, hidden views are included. Any view with the id is assumed to be a
        // `TextView`.
        if (view.getId() == id) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectById(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private static List<String> shown(Activity activity) {
        // A snapshot of the window's texts through the inherited `texts` helper. The lists used in
        // the asserts come from here.
        return texts(activity.getWindow().getDecorView());
    }

}

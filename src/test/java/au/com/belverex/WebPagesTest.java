package au.com.belverex;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import au.com.belverex.api.webview.WebViewApi;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.LinkAction;
import au.com.belverex.ui.ChooseInviteActivity;
import au.com.belverex.ui.HomeActivity;
import au.com.belverex.ui.InviteEmailActivity;
import au.com.belverex.ui.InviteSMSActivity;
import au.com.belverex.ui.WebViewActivity;
import au.com.belverex.ui.login.TermsActivity;
import au.com.belverex.utils.LinkActionUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Groups, settings and map pages in the web view, invites by email and SMS, terms of use.
 */
public class WebPagesTest extends AppTestBase {

    /**
     * The stand-in's address as url_api_release and url_web_release name it: without a trailing
     * slash, as the app appends "/path" to it. The refresh request controller is a singleton that
     * keeps its callbacks, so each test starts with a new one as a new process would.
     */
    /** Groups and My groups from the side menu, a group, its about and members pages, create. */
    @Test
    public void groupPagesOpenInTheWebView() throws Exception {
        signIn("alice@example.com", "secret1");
        String session = Preferences.getSessionId(context);
        HomeActivity home = launchHome(new Intent());

        tapMenu(home, "Groups");
        WebView webView = webView(home);
        assertEquals(web("/groups?sessionId=" + session), shadowOf(webView).getLastLoadedUrl());
        assertEquals("Groups", text(home.getWindow().getDecorView(), R.id.textActionBarTitle));
        assertTrue(page(shadowOf(webView).getLastLoadedUrl()).contains("Wattle Street Gardeners (2 members)"));

        tapMenu(home, "My groups");
        assertEquals(web("/groups?sessionId=" + session + "#filter=my"), shadowOf(webView(home)).getLastLoadedUrl());

        // A group notification opens the group's members page (NotificationsFragment's extras).
        Intent members = new Intent(context, WebViewActivity.class);
        members.putExtra("param_item_ordinal", WebViewApi.WebViewType.VIEW_GROUP_MEMBERS.ordinal());
        members.putExtra("param_item_id", "g901");
        WebViewActivity membersScreen = launch(WebViewActivity.class, members);
        String url = shadowOf(webView(membersScreen)).getLastLoadedUrl();
        assertEquals(web("/group/g901/members?sessionId=" + session), url);
        assertEquals("Groups", membersScreen.getTitle().toString());
        String page = page(url);
        assertTrue(page.contains("Alice Nguyen") && page.contains("Bob Smith"));

        // The profile's group carousel opens the about page.
        Intent about = new Intent(context, WebViewActivity.class);
        about.putExtra("param_item_ordinal", WebViewApi.WebViewType.VIEW_GROUP_ABOUT.ordinal());
        about.putExtra("param_item_id", "g901");
        url = shadowOf(webView(launch(WebViewActivity.class, about))).getLastLoadedUrl();
        assertEquals(web("/group/g901/about?sessionId=" + session), url);
        assertTrue(page(url).contains("Swap seeds and tips. A community group in Belverex Heights."));

        // Links to a group and to create one (in a post's text) open Home on those pages.
        LinkActionUtil.getInstance().nextIntent(home, web("/group/g901"));
        Intent group = waitForStartedOf(HomeActivity.class);
        assertEquals("g901", group.getStringExtra("param_item_id"));
        url = shadowOf(webView(launch(HomeActivity.class, group))).getLastLoadedUrl();
        assertEquals(web("/group/g901?sessionId=" + session), url);
        assertTrue(page(url).contains("<h1>Wattle Street Gardeners</h1><p>Swap seeds and tips.</p>"));

        LinkActionUtil.getInstance().nextIntent(home, web("/group/create"));
        Intent create = waitForStartedOf(HomeActivity.class);
        assertEquals(LinkAction.GroupCreate.ordinal(), create.getIntExtra("param_item_ordinal", -1));
        url = shadowOf(webView(launch(HomeActivity.class, create))).getLastLoadedUrl();
        assertEquals(web("/group/create?sessionId=" + session), url);
        assertTrue(page(url).contains("Groups already here: Wattle Street Gardeners."));
    }

    /** A /signin link in the page refreshes the session and reloads the page with the new session id. */
    @Test
    public void signInLinkRefreshesTheSessionAndReloads() throws Exception {
        signIn("alice@example.com", "secret1");
        String session = Preferences.getSessionId(context);
        HomeActivity home = launchHome(new Intent());
        tapMenu(home, "My groups");
        WebView webView = webView(home);

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, web("/signin")));
        waitUntil(() -> !session.equals(Preferences.getSessionId(context)));
        String newSession = Preferences.getSessionId(context);
        // The page on screen, My groups, comes again with the new session id and its filter.
        waitUntil(() -> web("/groups?sessionId=" + newSession + "#filter=my").equals(shadowOf(webView).getLastLoadedUrl()));
        assertEquals(1, count(server.requests, "POST /api-refresh-token"));
        assertNotEquals(session, newSession);

        // A group link is left to the web view; a link to another page of the site is loaded in it.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, web("/group/g901")));
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, web("/map")));
        assertEquals(web("/map"), shadowOf(webView).getLastLoadedUrl());
    }

    /** A refused refresh (the sign-in was revoked elsewhere) leaves the page as it is and signs out. */
    @Test
    public void refusedRefreshDoesNotReload() throws Exception {
        signIn("alice@example.com", "secret1");
        HomeActivity home = launchHome(new Intent());
        tapMenu(home, "Groups");
        WebView webView = webView(home);
        String loaded = shadowOf(webView).getLastLoadedUrl();

        server.state.find("accounts", "101").addProperty("loginToken", "revoked");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, web("/logout"));
        waitUntil(() -> !Preferences.isAuthTokenValid(context));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(home.getString(R.string.label_session_expired),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(server.requests.contains("POST /api-refresh-token"));
        assertEquals(loaded, shadowOf(webView).getLastLoadedUrl());

        // Signed in again, the next refresh is sent and goes through.
        signIn("alice@example.com", "secret1");
        String session = Preferences.getSessionId(context);
        HomeActivity again = launchHome(new Intent());
        tapMenu(again, "Groups");
        WebView page = webView(again);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, web("/signin"));
        waitUntil(() -> !session.equals(Preferences.getSessionId(context)));
        assertEquals(2, count(server.requests, "POST /api-refresh-token"));
    }

    /** Settings and Map from the side menu; an account settings link opens its page. */
    @Test
    public void settingsAndMapPages() throws Exception {
        signIn("alice@example.com", "secret1");
        String session = Preferences.getSessionId(context);
        HomeActivity home = launchHome(new Intent());

        tapMenu(home, "Settings");
        String url = shadowOf(webView(home)).getLastLoadedUrl();
        assertEquals(web("/account/settings?sessionId=" + session), url);
        assertEquals("Settings", text(home.getWindow().getDecorView(), R.id.textActionBarTitle));
        assertTrue(page(url).contains("<h1>Settings</h1>"));

        tapMenu(home, "Map");
        url = shadowOf(webView(home)).getLastLoadedUrl();
        assertEquals(web("/map?sessionId=" + session), url);
        assertTrue(page(url).contains("Suburbs: Belverex Heights, Riverside, Hillcrest."));

        // A link to the privacy settings (in a post's text) opens them in their own screen.
        LinkActionUtil.getInstance().nextIntent(home, web("/account/settings/privacy"));
        Intent privacy = waitForStartedOf(WebViewActivity.class);
        WebViewActivity screen = launch(WebViewActivity.class, privacy);
        url = shadowOf(webView(screen)).getLastLoadedUrl();
        assertEquals(web("/account/settings/privacy?sessionId=" + session), url);
        assertEquals(screen.getString(R.string.label_privacy_settings), screen.getTitle().toString());
        assertTrue(page(url).contains("Change your privacy settings here."));
    }

    /** Invite by email: Home > Invite > Email, a contact and a typed address, then the mail app. */
    @Test
    public void inviteByEmail() {
        signIn("alice@example.com", "secret1");
        Contacts.rows = new Object[][]{
                {1, "Dan Neighbour", 7, "dan@example.net", ContactsContract.CommonDataKinds.Email.TYPE_HOME},
                {2, "Erin Friend", 8, "erin@example.net", ContactsContract.CommonDataKinds.Email.TYPE_WORK}};
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        InviteEmailActivity invite = openInvite(R.id.invite_via_email, InviteEmailActivity.class);

        ListView contacts = (ListView) invite.findViewById(android.R.id.list);
        waitUntil(() -> contacts.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, contacts.getVisibility());
        View erin = contacts.getAdapter().getView(1, null, contacts);
        assertEquals("Erin Friend", text(erin, android.R.id.text1));
        erin.findViewById(R.id.imageSelect).performClick();

        ((EditText) invite.findViewById(R.id.editTextMail)).setText("frank@example.net");
        invite.findViewById(R.id.buttonAddEmail).performClick();
        shadowOf(invite).clickMenuItem(R.id.action_done);

        Intent mail = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"erin@example.net", "frank@example.net"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Alice Nguyen invites you to join your neighbours", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("https://app.example/join/androidemail/alice-101"));

        // Back from the mail app, the screen closes.
        shadowOf(invite).receiveResult(mail, Activity.RESULT_OK, null);
        assertTrue(invite.isFinishing());
    }

    /** Invite by SMS: a contact with two numbers asks which; the chosen one and a typed one get the text. */
    @Test
    public void inviteBySmsPicksOneOfTwoNumbers() {
        signIn("alice@example.com", "secret1");
        Contacts.rows = new Object[][]{
                {1, "Dan Neighbour", 7, "0400 111 222", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE},
                {2, "Dan Neighbour", 7, "02 9555 0001", ContactsContract.CommonDataKinds.Phone.TYPE_HOME}};
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        InviteSMSActivity invite = openInvite(R.id.invite_via_sms, InviteSMSActivity.class);

        ListView contacts = (ListView) invite.findViewById(android.R.id.list);
        waitUntil(() -> contacts.getAdapter().getCount() == 1);
        contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.imageSelect).performClick();

        // The chooser lists both numbers; take the home one.
        assertEquals(View.VISIBLE, invite.findViewById(R.id.layout_multi_contacts).getVisibility());
        ListView numbers = (ListView) invite.findViewById(R.id.listMultiselect);
        assertEquals(Arrays.asList("Mobile: 0400 111 222", "Home: 02 9555 0001"), texts(numbers));
        numbers.getAdapter().getView(1, null, numbers).findViewById(R.id.layoutContact).performClick();
        invite.findViewById(R.id.buttonDone).performClick();

        ((EditText) invite.findViewById(R.id.editTextPhone)).setText("0499 000 111");
        invite.findViewById(R.id.buttonAddPhone).performClick();
        shadowOf(invite).clickMenuItem(R.id.action_done);

        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:02 9555 0001,0499 000 111,", sms.getData().toString());
        assertEquals("Join me and our neighbours here: https://app.example/join/androidsms/alice-101", sms.getStringExtra("sms_body"));
    }

    /** Without the contacts permission the notice shows; empty and malformed addresses are refused. */
    @Test
    public void inviteWithoutContactsAndBadEntries() {
        signIn("alice@example.com", "secret1");
        InviteEmailActivity invite = launch(InviteEmailActivity.class, new Intent(context, InviteEmailActivity.class));
        assertEquals(View.VISIBLE, invite.findViewById(R.id.frameLayout_permission_disabled).getVisibility());
        assertEquals(View.INVISIBLE, invite.findViewById(android.R.id.list).getVisibility());

        EditText email = (EditText) invite.findViewById(R.id.editTextMail);
        invite.findViewById(R.id.buttonAddEmail).performClick();
        assertEquals(invite.getString(R.string.no_data_entered), ShadowToast.getTextOfLatestToast());
        email.setText("not an address");
        invite.findViewById(R.id.buttonAddEmail).performClick();
        assertEquals(invite.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());

        // Nobody to invite: no mail app is opened.
        shadowOf(invite).clickMenuItem(R.id.action_done);
        assertEquals(null, shadowOf(invite).getNextStartedActivity());
    }

    /** The terms screen loads the site's terms of use. */
    @Test
    public void termsOfUsePage() throws Exception {
        TermsActivity terms = launch(TermsActivity.class, new Intent(context, TermsActivity.class));
        WebView webView = (WebView) terms.findViewById(R.id.webView1);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals(AppConfigManager.getInstance().getApiUrl(context) + "/terms-of-use", url);
        assertTrue(page(url).contains("<h1>Terms of use</h1>"));
    }

    /** Contacts as the phone's contacts provider gives them: id, name, contact id, address or number, type. */
    public static class Contacts extends ContentProvider {
        static Object[][] rows = new Object[0][];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                cursor.addRow(new Object[]{row[0], "key" + row[0], row[1], null, row[2], row[1], row[3], row[4]});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Home > Invite, then the email or SMS choice, each screen launched with the intent the app started. */
    private <T extends Activity> T openInvite(int choice, Class<T> type) {
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        HomeActivity home = launchHome(new Intent());
        tapMenu(home, "Invite");
        ChooseInviteActivity choose = launch(ChooseInviteActivity.class, waitForStartedOf(ChooseInviteActivity.class));
        choose.findViewById(choice).performClick();
        return launch(type, waitForStartedOf(type));
    }

    private HomeActivity launchHome(Intent extras) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("param_is_notification", false);
        intent.putExtras(extras);
        return launch(HomeActivity.class, intent);
    }

    /** The next started activity of that class, skipping others started on the way. */
    private Intent waitForStartedOf(Class<?> type) {
        final Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent next;
            while ((next = nextStarted()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    /** A URL on the web address the app is configured with. */
    private String web(String path) {
        return AppConfigManager.getInstance().getWebUrl(context) + path;
    }

    /** The page the stand-in serves for the URL, as a browser fetches it; fails unless 200. */
    private static String page(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(text(list.getAdapter().getView(i, null, list), android.R.id.text1));
        }
        return texts;
    }

    private static int count(List<String> list, String value) {
        int n = 0;
        for (String s : list) {
            if (s.equals(value)) {
                n++;
            }
        }
        return n;
    }
}

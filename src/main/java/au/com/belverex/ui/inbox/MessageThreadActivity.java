/*
 * Displays one inbox conversation and lets the user reply to it, archive or unarchive it, and open
 * an options sheet for the other participant. Initialisation reads the conversation id and flags
 * from the launching intent, then fetches the thread through InboxHandler; only one of the
 * loading, error and content views is visible at a time. After a fetch, the last message sets the
 * reply and block flags, and the first message identifies the other participant, whose person or
 * business id is used by replies and the options sheet. Every network callback returns early once
 * the activity is no longer active, so views are never updated after it has gone.
 */
package au.com.belverex.ui.inbox;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.MessageThreadData;
import au.com.belverex.api.data.ReportItem;
import au.com.belverex.api.data.ReportItemData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.InboxHandler;
import au.com.belverex.api.handlers.PostMuteHandler;
import au.com.belverex.api.webview.WebViewApi;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.TagItem;
import au.com.belverex.ui.BasicErrorHandler;
import au.com.belverex.ui.GABaseFragmentActivity;
import au.com.belverex.ui.HomeActivity;
import au.com.belverex.ui.MessageMenuBottomSheet;
import au.com.belverex.ui.SideMenuItemsEnum;
import au.com.belverex.ui.adapters.MessageThreadAdapter;
import au.com.belverex.ui.adapters.OnExternalLinkListener;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.utils.AccountUtil;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.IntentUtil;
import au.com.belverex.utils.ObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MessageThreadActivity extends GABaseFragmentActivity implements OnExternalLinkListener {

    /**
     * Null until onCreateOptionsMenu runs; showActionMoveMenuItem ignores visibility changes made
     * before then.
     */
    private MenuItem actionMenuItem = null;
    /**
     * Set by setupSender for a non-business participant; reply sends it first, and the options
     * sheet only fetches flags when it is non-empty.
     */
    private String personId = null;
    /**
     * Set instead of personId when the other participant is a business; setupSender leaves at most
     * one of the two ids non-null.
     */
    private String businessId = null;
    private TextView errorTextView;
    private View loadingProgressBarView;
    private View contentLinearLayout;
    private String conversationId;
    /**
     * Chooses between unarchive and archive in moveMessage, and is passed on to the options sheet.
     */
    private boolean isArchived;
    /**
     * Stays false until the first successful fetch, so onResume does not touch the reply views
     * before any messages are loaded.
     */
    private boolean allowReply = false;
    private boolean verified = false;
    /**
     * Defaults to true so that, until a fetch sets it, the options sheet opens without a flag
     * request.
     */
    private boolean noBlock = true;
    /**
     * Defaults to true; setupSender recomputes it from the other participant's participant type
     * and account type.
     */
    private boolean noReport = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_thread);
        setupActionBar();
        // Must follow setContentView because initialise looks up the views of that layout.
        initialise();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, but the fetch is asynchronous and allowReply is
        // still false then, so this only re-reads verification on later resumes.
        if (allowReply) refreshVerified();
    }

    @Override
    public void onBackPressed() {
        ActivityUtil.getInstance().onBackPressed(this);
    }

    //Initialise UI with given data.
    private void initialise() {
        errorTextView = (TextView) findViewById(R.id.textView_error);
        loadingProgressBarView = findViewById(R.id.progressBar_loading);
        contentLinearLayout = findViewById(R.id.linearLayout_content);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                conversationId = bundle.getString("param_item_id");
                String notificationId = bundle.getString("param_notification_id");
                // A non-empty "param_item_id" means the thread is treated as not archived and
                // verification is read from the stored account; otherwise the conversation id,
                // verified flag and archived flag all come from the other extras.
                if (!ObjectUtil.isNullOrEmpty(conversationId)) {
                    isArchived = false;
                    AccountBasicsData person = Preferences.getUserAccount(this);
                    verified = person != null && person.isVerified();
                } else {
                    conversationId = bundle.getString("conversationIdParam");
                    verified = bundle.getBoolean("isVerified");
                    isArchived = bundle.getBoolean("isArchivedParam");
                }
                // The notification id may be null; it is stored before fetching so that
                // markNotificationAsRead can use it after a successful load.
                setNotificationId(notificationId);
                showMessageThread();
            } else {
                showError(null);
            }
        } else {
            showError(null);
        }

    }

    //Retrieves and displays data.
    private void showMessageThread() {
        // With an empty id, the generic error is shown and no request is made.
        if (ObjectUtil.isNullOrEmpty(conversationId)) {
            showError(null);
        } else {
            showMessages();
        }
    }

    private void refreshVerified() {
        AccountBasicsData person = Preferences.getUserAccount(this);
        // A missing stored account counts as unverified.
        verified = person != null && person.isVerified();
        showReply();
    }

    /**
     * Chooses one of three states: both views hidden when replies are not allowed, the reply box
     * when allowed and verified, or the verify prompt when allowed but unverified.
     */
    private void showReply() {

        View replyLayout = findViewById(R.id.layoutReply);
        View verifyLayout = findViewById(R.id.textView_verify_now_reply);
        int replyVisibility = View.GONE;
        int verifyVisibility = View.GONE;
        if (allowReply) {
            if (verified) {
                replyVisibility = View.VISIBLE;
            } else {
                // The listener is reattached on every call; tapping it opens the
                // unverified-messaging dialog rather than sending anything.
                verifyLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = v.getContext();
                        DialogNotification.getInstance().showUnverifiedMessaging(context, R.string.GA_CATEGORY_MESSAGES, R.string.GA_SCREEN_MESSAGES);
                    }
                });
                verifyVisibility = View.VISIBLE;
            }
        }
        replyLayout.setVisibility(replyVisibility);
        verifyLayout.setVisibility(verifyVisibility);
    }

    //Shows content.
    private void showContent() {
        loadingProgressBarView.setVisibility(View.GONE);
        errorTextView.setVisibility(View.GONE);
        contentLinearLayout.setVisibility(View.VISIBLE);
        showActionMoveMenuItem(true);
    }

    //Shows error message.
    private void showError(String errorMessage) {
        // A null or empty message falls back to the generic "something went wrong" text.
        if (ObjectUtil.isNullOrEmpty(errorMessage)) {
            errorMessage = getString(R.string.label_oops_something_went_wrong);
        }
        errorTextView.setText(errorMessage);
        loadingProgressBarView.setVisibility(View.GONE);
        contentLinearLayout.setVisibility(View.GONE);
        errorTextView.setVisibility(View.VISIBLE);
        // The action menu is hidden whenever content is not visible, so archive and options cannot
        // be used on an error or loading screen.
        showActionMoveMenuItem(false);
    }

    //Shows loading and hides others.
    private void showLoading() {
        contentLinearLayout.setVisibility(View.GONE);
        errorTextView.setVisibility(View.GONE);
        loadingProgressBarView.setVisibility(View.VISIBLE);
        showActionMoveMenuItem(false);
    }

    //Shows / hides action menu item.
    private void showActionMoveMenuItem(boolean show) {
        if (actionMenuItem != null) {
            actionMenuItem.setVisible(show);
        }
    }

    //Initiates low level API call to fetch data.
    private void showMessages() {
        // Runs both on first load and after each successful reply, so the whole thread is fetched
        // again rather than appending the new message.
        showLoading();
        InboxHandler.messageThread(this, conversationId, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                // The callback can arrive after the activity has finished; without this check,
                // views and menu items of a dead activity would be updated.
                if (!isActive()) {
                    return;
                }
                ArrayList<MessageThreadData.MessageData> messageData = ((MessageThreadData) data).getData();
                if (messageData != null && !messageData.isEmpty()) {
                    // Flags come from the last message in the list; with three messages, index 2
                    // decides noBlock and allowReply.
                    MessageThreadData.MessageData m = messageData.get(messageData.size() - 1);
                    noBlock = m.isNoBlock();
                    allowReply = !m.isNoReply();
                    // The list, title and participant ids must be set before showReply and
                    // showContent. Marking the notification read happens only after a non-empty
                    // thread is shown.
                    setupListWithData(messageData);
                    setupSender(messageData);
                    showReply();
                    showContent();
                    markNotificationAsRead();
                } else {
                    showError(null);
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                if (!isActive()) {
                    return;
                }
                // Only 400 and 403 show the server's message; any other status, such as 500, shows
                // the generic text.
                if (statusCode == 400 || statusCode == 403) {
                    showError(errorMessage);
                } else {
                    showError(null);
                }
            }
        });

    }

    @Override
    public void onClicked(int containerId, WebViewApi.WebViewType clickType, String clickValue) {
        // HOME opens the local feed. NEARBY, or any click value that resolves to the in-app verify
        // link, opens the nearby feed. Other types except SEND_PRIVATE_MESSAGE are ignored.
        if (clickType == WebViewApi.WebViewType.HOME) {
            // Launch local feed
            selectItem(SideMenuItemsEnum.LOCAL_FEED);
        } else if (clickType == WebViewApi.WebViewType.NEARBY || WebViewApi.getTypeByNativeLink(this, clickValue) == WebViewApi.WebViewType.VERIFY_IN_APP) {
            // Launch nearby feed
            selectItem(SideMenuItemsEnum.NEARBY_FEED);
        } else if (clickType == WebViewApi.WebViewType.SEND_PRIVATE_MESSAGE) {
            // Parameters are extracted relative to the send-message link URL. Fewer than two
            // parameters leave recipient and name null, and these are still passed to
            // writeMessage.
            String[] params = WebViewApi.extractNativeLinkParams(clickValue, WebViewApi.WebViewType.SEND_PRIVATE_MESSAGE.getUrl(this, null));
            String recipientId = null;
            String name = null;
            if (params.length > 1) {
                recipientId = params[0];
                name = params[1];
            }
            AccountBasicsData person = Preferences.getUserAccount(this);
            IntentUtil.getInstance().writeMessage(this, recipientId, name, person, R.string.GA_CATEGORY_MESSAGES, R.string.GA_SCREEN_MESSAGES);
        }
    }

    //Sets up list with data.
    private void setupListWithData(ArrayList<MessageThreadData.MessageData> messages) {
        ListView messageListView;
        final EditText messageEditText;
        View postMessageButton;
        // A new adapter is built on every fetch, replacing the previous list contents.
        MessageThreadAdapter adapter = new MessageThreadAdapter(this, messages);

        messageListView = (ListView) findViewById(R.id.listView_reply);
        messageListView.setAdapter(adapter);


        messageEditText = (EditText) findViewById(R.id.editTextReply);


        postMessageButton = findViewById(R.id.buttonPostReply);
        // Reassigned on every refresh; the captured EditText is the same view each time, so only
        // the latest listener is active.
        postMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String messageString = ObjectUtil.getValue(messageEditText);
                // An empty reply shows a toast and sends no request.
                if (ObjectUtil.isNullOrEmpty(messageString)) {
                    Toast.makeText(MessageThreadActivity.this, getString(R.string.label_enter_reply_message), Toast.LENGTH_LONG).show();
                } else {
                    reply(messageEditText, messageString);
                }
            }
        });
    }

    //Sets up sender's name in actionbar.
    private void setupSender(ArrayList<MessageThreadData.MessageData> messages) {
        // The other participant comes from the first message. If the stored user is its sender,
        // the recipient is used instead; for example, when the user wrote the opening message, the
        // title shows the recipient's name.
        String senderName = null;
        if (messages != null && !messages.isEmpty()) {
            MessageThreadData.MessageData message = messages.get(0);
            AccountBasicsData from = Preferences.getUserAccount(this);
            AccountBasicsData sender = message.getSender();
            if (from != null && from.getId().equals(sender.getId())) {
                sender = message.getRecipient();
            }
            senderName = sender.getName();
            String senderType = sender.getParticipantType();
            // A business participant always disables reporting and sets businessId. For anyone
            // else, reporting is disabled when AccountUtil reports a constraint on either the
            // account type or the participant type.
            if (senderType.equals("business")) {
                noReport = true;
                businessId = sender.getId();
                personId = null;
            } else {
                AccountUtil accountUtil = AccountUtil.getInstance();
                String senderAccountType = sender.getType();
                noReport = accountUtil.hasConstrainOnAccount(senderAccountType) || accountUtil.hasConstrainOnAccount(senderType);
                businessId = null;
                personId = sender.getId();
            }
        }

        //Setup action bar.
        ActionBar actionBar = getActionBar();
        // With an empty list, senderName stays null and the title is cleared.
        if (actionBar != null) {
            actionBar.setTitle(senderName);
        }
    }

    //Sets up action bar
    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Runs once in onCreate, before any data arrives, so the sender title is set later by
            // setupSender.
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_green)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.inbox_message, menu);
        actionMenuItem = menu.findItem(R.id.action_menu);
        // The menu may be created before or after the fetch completes, so visibility follows
        // whatever the content layout currently shows.
        showActionMoveMenuItem(contentLinearLayout.getVisibility() == View.VISIBLE);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow behaves exactly like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_menu) {
            showMessageMenuBottomSheet();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //Initiates low level API call to post a new reply.
    private void reply(final EditText msgEditText, String msg) {
        // The recipient goes under one key only: the person id if non-empty, otherwise the
        // business id if non-null. If neither is set, only the conversation id and message are
        // sent.
        Map<String, String> params = new HashMap<String, String>();
        params.put("conversationId", conversationId);
        params.put("message", msg);
        if (!ObjectUtil.isNullOrEmpty(personId)) {
            params.put("recipientAccountId", personId);
        } else if (businessId != null) {
            params.put("recipientBusinessId", businessId);
        }
        // The loading view also hides the action menu until the request finishes.
        showLoading();
        InboxHandler.createOrReplyMessage(this, params, new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                if (!isActive()) {
                    return;
                }
                // On success the input is cleared and the keyboard hidden, then the thread is
                // re-fetched, which shows loading again.
                msgEditText.setText("");
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(msgEditText.getWindowToken(), 0);

                showMessages();
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                if (!isActive()) {
                    return;
                }
                // On failure the content view is restored and the typed text is kept, so the user
                // can retry.
                showContent();
                BasicErrorHandler.displayMessage(MessageThreadActivity.this, statusCode, errorMessage);
            }
        });
    }

    /*
     * Logic for navigating to other screens based on selected side menu item
     */
    private void selectItem(SideMenuItemsEnum selectedItem) {
        // Each listed case opens HomeActivity with that section's text as "paramSelectedItem". Any
        // other value leaves intent null, so nothing starts. In this class it is only called with
        // LOCAL_FEED and NEARBY_FEED.
        Intent intent = null;

        switch (selectedItem) {
            case PROFILE:
                intent = new Intent(MessageThreadActivity.this, HomeActivity.class);
                intent.putExtra("paramSelectedItem", SideMenuItemsEnum.PROFILE.getText());
                MessageThreadActivity.this.overridePendingTransition(R.anim.nothing, R.anim.nothing); // turn off animation of activity transition
                break;

            case INVITE:
                intent = new Intent(MessageThreadActivity.this, HomeActivity.class);
                intent.putExtra("paramSelectedItem", SideMenuItemsEnum.INVITE.getText());
                MessageThreadActivity.this.overridePendingTransition(R.anim.nothing, R.anim.nothing); // turn off animation of activity transition
                break;
            case LOCAL_FEED:
                intent = new Intent(MessageThreadActivity.this, HomeActivity.class);
                intent.putExtra("paramSelectedItem", SideMenuItemsEnum.LOCAL_FEED.getText());
                MessageThreadActivity.this.overridePendingTransition(R.anim.nothing, R.anim.nothing); // turn off animation of activity transition

                break;
            case NEARBY_FEED:
                intent = new Intent(MessageThreadActivity.this, HomeActivity.class);
                intent.putExtra("paramSelectedItem", SideMenuItemsEnum.NEARBY_FEED.getText());
                MessageThreadActivity.this.overridePendingTransition(R.anim.nothing, R.anim.nothing); // turn off animation of activity transition
                break;
            case NEIGHBOURS:
                intent = new Intent(MessageThreadActivity.this, HomeActivity.class);
                intent.putExtra("paramSelectedItem", SideMenuItemsEnum.NEIGHBOURS.getText());
                MessageThreadActivity.this.overridePendingTransition(R.anim.nothing, R.anim.nothing); // turn off animation of activity transition
                break;
            case LEADS_FORUM:
                intent = new Intent(MessageThreadActivity.this, HomeActivity.class);
                intent.putExtra("paramSelectedItem", SideMenuItemsEnum.LEADS_FORUM.getText());
                MessageThreadActivity.this.overridePendingTransition(R.anim.nothing, R.anim.nothing); // turn off animation of activity transition
                break;
            case MAPS:
                intent = new Intent(MessageThreadActivity.this, HomeActivity.class);
                intent.putExtra("paramSelectedItem", SideMenuItemsEnum.MAPS.getText());
                MessageThreadActivity.this.overridePendingTransition(R.anim.nothing, R.anim.nothing); // turn off animation of activity transition
                break;
            case MY_POSTS:
                intent = new Intent(MessageThreadActivity.this, HomeActivity.class);
                intent.putExtra("paramSelectedItem", SideMenuItemsEnum.MY_POSTS.getText());
                MessageThreadActivity.this.overridePendingTransition(R.anim.nothing, R.anim.nothing); // turn off animation of activity transition
                break;
            case MY_FAVOURITES:
                intent = new Intent(MessageThreadActivity.this, HomeActivity.class);
                intent.putExtra("paramSelectedItem", SideMenuItemsEnum.MY_FAVOURITES.getText());
                MessageThreadActivity.this.overridePendingTransition(R.anim.nothing, R.anim.nothing); // turn off animation of activity transition
                break;
            case MY_GROUPS:
                intent = new Intent(MessageThreadActivity.this, HomeActivity.class);
                intent.putExtra("paramSelectedItem", SideMenuItemsEnum.MY_GROUPS.getText());
                MessageThreadActivity.this.overridePendingTransition(R.anim.nothing, R.anim.nothing); // turn off animation of activity transition
                break;
            case MY_EVENTS:
                intent = new Intent(MessageThreadActivity.this, HomeActivity.class);
                intent.putExtra("paramSelectedItem", SideMenuItemsEnum.MY_EVENTS.getText());
                MessageThreadActivity.this.overridePendingTransition(R.anim.nothing, R.anim.nothing); // turn off animation of activity transition
                break;
        }

        if (intent != null) MessageThreadActivity.this.startActivity(intent);
    }

    /**
     * Opens the inbox section and finishes this activity, so pressing back does not return to a
     * thread that has just been moved.
     */
    private void startHomeActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("paramSelectedItem", SideMenuItemsEnum.INBOX.getText());
        startActivity(intent);
        this.finish();
    }

    //region Message Menu Bottom Sheet
    private void showMessageMenuBottomSheet() {
        // The flag request is skipped when neither blocking nor reporting is offered, or when
        // there is no person id (a business participant or nothing loaded); the sheet then
        // receives null settings.
        if ((noBlock && noReport) || ObjectUtil.isNullOrEmpty(personId)) {
            intentMessageMenuBottomSheet(null);
        } else {
            showLoading();
            // Fetches the current flags for the other person's account. On success the sheet opens
            // with them; on failure content is restored and the error is displayed.
            PostMuteHandler.checkFlags(this, personId, "account", new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    if (!isActive()) {
                        return;
                    }
                    ReportItem settings = ((ReportItemData) data).getData();
                    intentMessageMenuBottomSheet(settings);
                    showContent();
                }

                @Override
                public void onFailure(int statusCode, String errorMessage) {
                    if (!isActive()) {
                        return;
                    }
                    showContent();
                    BasicErrorHandler.displayMessage(MessageThreadActivity.this, statusCode, errorMessage);
                }
            });
        }

    }

    /**
     * Unarchives when the thread is archived and archives otherwise. Either success shows a toast
     * and returns to the inbox, while failure restores content and reports the error.
     */
    public void moveMessage() {
        showLoading();
        if (isArchived) {
            InboxHandler.unarchiveConversation(this, conversationId, new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    // The success path leaves the screen through startHomeActivity, so the loading
                    // view is never switched back to content.
                    if (isActive()) {
                        Toast.makeText(MessageThreadActivity.this, getString(R.string.message_in_inbox), Toast.LENGTH_SHORT).show();
                        startHomeActivity();
                    }
                }

                @Override
                public void onFailure(int statusCode, String errorMessage) {
                    if (!isActive()) {
                        return;
                    }
                    showContent();
                    BasicErrorHandler.displayMessage(MessageThreadActivity.this, statusCode, errorMessage);
                }
            });
        } else {
            InboxHandler.archiveConversation(this, conversationId, new ApiCallback() {
                @Override
                public void onSuccess(Data data) {
                    if (isActive()) {
                        Toast.makeText(MessageThreadActivity.this, getString(R.string.message_archived), Toast.LENGTH_SHORT).show();
                        startHomeActivity();
                    }
                }

                @Override
                public void onFailure(int statusCode, String errorMessage) {
                    if (!isActive()) {
                        return;
                    }
                    showContent();
                    BasicErrorHandler.displayMessage(MessageThreadActivity.this, statusCode, errorMessage);
                }
            });
        }
    }

    private void intentMessageMenuBottomSheet(ReportItem reportSubType) {
        // The sheet gets the current participant and flag state at the moment of opening; later
        // fetches do not update an already open sheet.
        MessageMenuBottomSheet.newInstance(this, reportSubType, personId, isArchived, noBlock, noReport).show(getSupportFragmentManager(), TagItem.PostMenuBottomSheet.getValue());
    }
    //endregion
}

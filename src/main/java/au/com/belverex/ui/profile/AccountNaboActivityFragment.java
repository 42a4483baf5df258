/*
 * Shows a member's four activity counters (posts, replies, thanks and invites), each as a number
 * with a plural label. newInstance stores the counters, a relation string and the own-profile
 * flag. onCreateView inflates the layout, and initialise caches the eight text views and fills
 * them. It also shows a note about posts made to the viewer's suburb for qualifying members.
 * refreshContent rewrites the four counters later through the cached views, and show and hide
 * toggle the whole root view.
 */
package au.com.belverex.ui.profile;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.account.AccountCounters;
import au.com.belverex.ui.GABaseFragment;

public class AccountNaboActivityFragment extends GABaseFragment {

    public AccountNaboActivityFragment() {
        // Required empty public constructor
    }

    private View fragmentView;

    private TextView postCountTextView;
    private TextView postLabelTextView;

    private TextView replyCountTextView;
    private TextView replyLabelTextView;

    private TextView thankCountTextView;
    private TextView thankLabelTextView;

    private TextView inviteCountTextView;
    private TextView inviteLabelTextView;

    /**
     * Must be non-null before onCreateView, because initialise reads every counter from it.
     */
    private AccountCounters accountCounters = null;
    /**
     * Compared only against "account-seen-out-of-local-suburb" when deciding whether to show the
     * suburb note.
     */
    private String relation;
    private boolean myProfile;

    public static AccountNaboActivityFragment newInstance(AccountCounters accountCounters, String relation, boolean myProfile) {
        AccountNaboActivityFragment instance = new AccountNaboActivityFragment();

        instance.accountCounters = accountCounters;
        instance.relation = relation;
        instance.myProfile = myProfile;

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragmentView = inflater.inflate(R.layout.fragment_account_nabo_activity, container, false);

        initialise();

        return fragmentView;
    }

    /**
     * Views are cached in fields so refreshContent can rewrite them without searching again.
     */
    private void initialise() {

        Resources resources = getResources();

        postCountTextView = fragmentView.findViewById(R.id.textView_post_count);
        postLabelTextView = fragmentView.findViewById(R.id.textView_post_label);

        replyCountTextView = fragmentView.findViewById(R.id.textView_reply_count);
        replyLabelTextView = fragmentView.findViewById(R.id.textView_reply_label);

        thankCountTextView = fragmentView.findViewById(R.id.textView_thank_count);
        thankLabelTextView = fragmentView.findViewById(R.id.textView_thank_label);

        inviteCountTextView = fragmentView.findViewById(R.id.textView_invite_count);
        inviteLabelTextView = fragmentView.findViewById(R.id.textView_invite_label);

        int createdPosts = accountCounters.getCreatedPosts();
        int createdReplies = accountCounters.getCreatedReplies();

        setContent(resources, postCountTextView, postLabelTextView, createdPosts, R.plurals.label_post);
        setContent(resources, replyCountTextView, replyLabelTextView, createdReplies, R.plurals.label_reply);
        setContent(resources, thankCountTextView, thankLabelTextView, accountCounters.getThanked(), R.plurals.label_thank);
        setContent(resources, inviteCountTextView, inviteLabelTextView, accountCounters.getInvites(), R.plurals.label_invite);

        // For another member not seen out of the local suburb who has posted or replied, note that these were made to your suburb
        if (!myProfile && !"account-seen-out-of-local-suburb".equals(relation) && (createdPosts > 0 || createdReplies > 0))
            showPostMadeToYourSuburb(fragmentView);
    }

    /**
     * The count is written with String.valueOf, so 1234 shows as "1234" with no grouping.
     * getQuantityString picks the plural form for the same count; in English, 1 selects the "one"
     * form and 0 or 3 the "other" form.
     */
    private void setContent(Resources resources, TextView countTextView, TextView labelTextView, int count, int resourceId) {

        String countText = String.valueOf(count);
        String labelText = resources.getQuantityString(resourceId, count);

        countTextView.setText(countText);
        labelTextView.setText(labelText);
    }

    /**
     * The note is only ever made visible; nothing in this class hides it again, and refreshContent
     * does not re-evaluate it.
     */
    private void showPostMadeToYourSuburb(View fragmentView) {

        TextView infoTextView = fragmentView.findViewById(R.id.textView_activity_info);

        infoTextView.setText(R.string.label_post_made_to_your_suburb);
        infoTextView.setVisibility(View.VISIBLE);
    }

    /**
     * show and hide need onCreateView to have run, because fragmentView is null before then.
     */
    public void show() {
        fragmentView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        fragmentView.setVisibility(View.GONE);
    }

    /**
     * Needs onCreateView to have run so the cached views exist, and needs a non-null argument,
     * since all four getters are called on it.
     */
    public void refreshContent(AccountCounters accountCounters) {

        this.accountCounters = accountCounters;

        Resources resources = getResources();

        setContent(resources, postCountTextView, postLabelTextView, accountCounters.getCreatedPosts(), R.plurals.label_post);
        setContent(resources, replyCountTextView, replyLabelTextView, accountCounters.getCreatedReplies(), R.plurals.label_reply);
        setContent(resources, thankCountTextView, thankLabelTextView, accountCounters.getThanked(), R.plurals.label_thank);
        setContent(resources, inviteCountTextView, inviteLabelTextView, accountCounters.getInvites(), R.plurals.label_invite);
    }
}

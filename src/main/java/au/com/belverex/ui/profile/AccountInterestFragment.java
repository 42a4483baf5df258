/*
 * Shows a profile's interests under a header with a count: a horizontal carousel when there are
 * interest ids, or a prompt to add interests when there are none. newInstance stores the ids, the
 * viewer's own interest ids and the own-profile flag. onCreateView inflates the layout, and
 * initialise builds the header and calls initialiseContent, which picks the carousel or the
 * prompt. update replaces the ids from an Intent and reruns initialiseContent, which reuses any
 * view already inflated and only swaps visibility. On another member's profile, interests shared
 * with the viewer are marked, moved to the front and counted.
 */
package au.com.belverex.ui.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.account.PersonalInterestItem;
import au.com.belverex.type.PersonalInterest;
import au.com.belverex.ui.GABaseFragment;
import au.com.belverex.ui.PersonalInterestActivity;
import au.com.belverex.ui.adapters.CarouselAccountInterestAdapter;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.UserInterfaceUtil;

import java.util.List;
import java.util.Locale;

public class AccountInterestFragment extends GABaseFragment {

    public AccountInterestFragment() {
        // Required empty public constructor
    }

    /**
     * Root view returned to the fragment manager; initialise finds the main container inside it.
     */
    private View fragmentView;

    /**
     * Header, carousel and prompt are all inflated into this container with attachToRoot true, so
     * they stack in the order inflated, with the header first.
     */
    private ViewGroup mainLinearLayout;

    /**
     * Null until the prompt is first inflated; once set, initialiseShareInterest and
     * initialiseInterest only toggle its visibility instead of inflating again.
     */
    private View shareInterestLinearLayout;
    private TextView itemCountTextView;
    private TextView actionTextView;
    /**
     * Null until the carousel is first built; a non-null value makes initialiseInterest reuse it
     * and its adapter.
     */
    private RecyclerView contentRecyclerView;
    private CarouselAccountInterestAdapter carouselAccountInterestAdapter;

    /**
     * Ids shown in the carousel; null or empty selects the add-interests prompt. Replaced by
     * update.
     */
    private String[] accountInterestIds;
    /**
     * The viewer's own interest ids, used only on another member's profile to count and mark
     * shared interests; null counts as none in common.
     */
    private String[] myInterests;

    private boolean myProfile;

    /**
     * The values go straight into fields rather than an arguments Bundle, and onCreateView reads
     * them when it builds the views.
     */
    public static AccountInterestFragment newInstance(String[] accountInterestIds, String[] myInterests, boolean myProfile) {
        AccountInterestFragment instance = new AccountInterestFragment();

        instance.accountInterestIds = accountInterestIds;
        instance.myInterests = myInterests;

        instance.myProfile = myProfile;

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragmentView = inflater.inflate(R.layout.fragment_account_interest, container, false);

        initialise(inflater);

        return fragmentView;
    }

    private void initialise(LayoutInflater inflater) {

        mainLinearLayout = fragmentView.findViewById(R.id.linearLayout_main);

        // With a root and attachToRoot true, inflate returns the root itself, so headerView is
        // mainLinearLayout and the lookups below search the whole container.
        View headerView = inflater.inflate(R.layout.view_account_header, mainLinearLayout, true);

        itemCountTextView = headerView.findViewById(R.id.textView_item_count);

        TextView titleTextView = headerView.findViewById(R.id.textView_title);
        actionTextView = headerView.findViewById(R.id.textView_action);

        titleTextView.setText(getString(R.string.label_interests));

        initialiseContent(inflater);

        // Only the owner's profile gets the edit label and the listener that opens the interest
        // editor.
        if (myProfile) {

            actionTextView.setText(R.string.label_edit);

            actionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendEvent(R.string.GA_CATEGORY_MEMBER_PROFILE, R.string.GA_ACTION_EDIT_INTERESTS_TAPPED, R.string.GA_SCREEN_MEMBER_PROFILE);
                    intentInterestActivity();
                }
            });
        }
    }

    /**
     * Builds the header count text and shows either the carousel or the prompt. For example, 5 ids
     * on the owner's profile give " <bullet> 5". 5 ids on another member's profile with 2 shared
     * give " <bullet> 5 (2 <in common>)", with the shared ones moved to the front. With no ids,
     * the text stays null, so the count view is cleared.
     */
    private void initialiseContent(LayoutInflater inflater) {

        String itemTotalText = null;

        int itemCount = accountInterestIds == null
                ? 0
                : accountInterestIds.length;

        if (itemCount > 0) {

            List<PersonalInterestItem> itemList = PersonalInterest.getItemList(accountInterestIds);

            String bullet = getString(R.string.label_bullet);

            if (myProfile)
                itemTotalText = String.format(" %1$s %2$s", bullet, itemCount);
            else {

                // This must run before reorderInterest, because it sets the checked flags that
                // reorderInterest moves items by.
                int commonCount = getCommonCount(itemList);

                if (commonCount > 0) {
                    reorderInterest(itemList);

                    itemTotalText = String.format(Locale.ENGLISH,
                            " %1$s %2$d (%3$d %4$s)",
                            bullet,
                            itemCount,
                            commonCount,
                            getString(R.string.label_in_common));

                } else itemTotalText = String.format(" %1$s %2$s", bullet, itemCount);
            }

            initialiseInterest(inflater, itemList);

            actionTextView.setVisibility(View.VISIBLE);
        } else {

            initialiseShareInterest(inflater);

            actionTextView.setVisibility(View.GONE);
        }

        itemCountTextView.setText(itemTotalText);
    }

    /**
     * On the first call it inflates and configures the carousel; later calls hand the new list to
     * the existing adapter and show the carousel again. Either way, the prompt is hidden if it
     * exists.
     */
    private void initialiseInterest(LayoutInflater inflater, List<PersonalInterestItem> itemList) {

        Activity activity = getActivity();

        boolean addCarousel = contentRecyclerView == null;

        if (addCarousel) {

            ViewGroup viewGroup = (ViewGroup)inflater.inflate(R.layout.view_recycler,
                    mainLinearLayout,
                    true);

            contentRecyclerView = viewGroup.findViewById(R.id.recyclerView_content);

            contentRecyclerView.setHasFixedSize(true);

            LinearLayoutManager linearLayoutManager;
            linearLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
            contentRecyclerView.setLayoutManager(linearLayoutManager);

            Resources resources = activity.getResources();
            WindowManager windowManager = activity.getWindowManager();

            int padding = resources.getDimensionPixelSize(R.dimen.padding_default);
            // Each item takes a third of the width from UserInterfaceUtil.getWidth, and its height
            // is that width times 1.3666667, truncated. A width of 300 gives items 100 wide and
            // 136 tall.
            int itemWidth = UserInterfaceUtil.getWidth(windowManager, padding, true) / 3;
            int itemHeight = (int) (itemWidth * 1.3666667f);

            carouselAccountInterestAdapter = new CarouselAccountInterestAdapter(activity,
                    itemList,
                    itemWidth,
                    itemHeight,
                    padding,
                    0,
                    false);

            contentRecyclerView.setAdapter(carouselAccountInterestAdapter);

            ViewGroup.LayoutParams layoutParams = contentRecyclerView.getLayoutParams();
            // Wrap-content height lets the row take the height of its items rather than the height
            // the layout sets.
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            contentRecyclerView.setLayoutParams(layoutParams);

            contentRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                    super.onScrollStateChanged(recyclerView, newState);

                    // A fling enters SETTLING once per swipe, so each fling sends one event
                    // instead of one per scroll step.
                    if (newState == RecyclerView.SCROLL_STATE_SETTLING) {

                        int categoryId;
                        int screenId;

                        // The event's category and screen depend on whose profile is shown.
                        if (myProfile) {
                            categoryId = R.string.GA_CATEGORY_MEMBER_PROFILE;
                            screenId = R.string.GA_SCREEN_MEMBER_PROFILE;
                        } else {
                            categoryId = R.string.GA_CATEGORY_NEIGHBOURS_PROFILE;
                            screenId = R.string.GA_SCREEN_NEIGHBOURS_PROFILE;
                        }

                        sendEvent(categoryId, R.string.GA_ACTION_INTERESTS_SWIPED, screenId);
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }
        else {

            carouselAccountInterestAdapter.setData(itemList);
            contentRecyclerView.setVisibility(View.VISIBLE);
        }

        if (shareInterestLinearLayout != null)
            shareInterestLinearLayout.setVisibility(View.GONE);
    }

    /**
     * Mirrors initialiseInterest: the prompt is inflated once and shown again on later calls, and
     * the carousel, if built, is hidden.
     */
    private void initialiseShareInterest(LayoutInflater inflater) {

        boolean addView = shareInterestLinearLayout == null;

        if (addView) {
            View view = inflater.inflate(R.layout.view_share_interest, mainLinearLayout, true);

            shareInterestLinearLayout = view.findViewById(R.id.linearLayout_share_interest);

            Button addInterestButton = view.findViewById(R.id.button_add_interests);

            // The add button always reports under the member-profile category and screen,
            // whichever profile is shown.
            addInterestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendEvent(R.string.GA_CATEGORY_MEMBER_PROFILE, R.string.GA_ACTION_ADD_INTERESTS_BUTTON_TAPPED, R.string.GA_SCREEN_MEMBER_PROFILE);
                    intentInterestActivity();
                }
            });
        } else shareInterestLinearLayout.setVisibility(View.VISIBLE);

        if (contentRecyclerView != null)
            contentRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Reads new ids from the "param_item_value" extra and redraws only the content area; the
     * header title and the edit listener stay as built. Without extras nothing changes. A missing
     * key gives a null array, which shows the prompt.
     */
    public void update(Intent intent) {

        Bundle extras = intent.getExtras();

        if (extras != null) {

            accountInterestIds = extras.getStringArray("param_item_value");

            LayoutInflater inflater = LayoutInflater.from(getContext());
            initialiseContent(inflater);
        }
    }

    /**
     * For each viewer id, marks the first item with an equal id as checked and counts it. For
     * example, viewer ids {"a","c"} against items x, a, c mark a and c and return 2. A repeated
     * viewer id matches the same item again and counts twice.
     */
    private int getCommonCount(List<PersonalInterestItem> itemList) {

        int commonCount = 0;

        if (myInterests != null) {

            for (int i = 0; i < myInterests.length; i++) {

                String id = myInterests[i];

                for (int j = 0; j < itemList.size(); j++) {

                    PersonalInterestItem item = itemList.get(j);

                    if (id.equals(item.getId())) {

                        item.setChecked(true);

                        commonCount++;

                        break;
                    }
                }
            }
        }

        return commonCount;
    }

    /**
     * Moves checked items to the front while keeping their relative order. Trace: [x,a,y,c] with a
     * and c checked becomes [a,x,y,c], then [a,c,x,y]. Removing at i and inserting at index, which
     * is at most i, leaves the next unvisited item at i+1, so nothing is skipped. The list must
     * support remove and add at an index.
     */
    private void reorderInterest(List<PersonalInterestItem> itemList) {

        int index = 0;

        for (int i = 0; i < itemList.size(); i++) {
            PersonalInterestItem item = itemList.get(i);

            if (item.isChecked()) {

                if (i != index) {
                    itemList.remove(i);
                    itemList.add(index, item);
                }

                index++;
            }
        }
    }

    /**
     * Passes the current ids to the editor under "param_item_id".
     */
    private void intentInterestActivity() {

        Activity activity = getActivity();

        Intent intent = new Intent(activity, PersonalInterestActivity.class);

        intent.putExtra("param_item_id", accountInterestIds);

        // Started from the activity rather than the fragment, so request code
        // AppConstants.REQUEST_CODE_EDIT is delivered to the activity's onActivityResult.
        activity.startActivityForResult(intent, AppConstants.REQUEST_CODE_EDIT);
    }

    /**
     * Category and action go to GAManager as resource ids, while the screen is resolved to its
     * string first.
     */
    private void sendEvent(int categoryId, int actionId, int screenId) {

        Context context = getContext();

        GAManager.getInstance()
                .sendEvent(context,
                        categoryId,
                        actionId,
                        0,
                        getString(screenId));
    }
}

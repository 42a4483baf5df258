/*
 * Shows one profile section's title, info and description from a ContentEntity, and offers the way
 * into InfoActivity to add or edit that value. On the user's own profile with an empty
 * description, the description area becomes a tappable link built from the entity's link label.
 * Otherwise the description is rendered as HTML, and a separate edit control appears only when the
 * entity allows editing and has a description. Both entry points call intentAddInfoActivity, which
 * logs an add or edit event and starts the editor with the entity's values. updateInfo swaps the
 * entity and rebuilds only the description and edit control.
 */
package au.com.belverex.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.item.ContentEntity;
import au.com.belverex.utils.CompatUtil;
import au.com.belverex.utils.GAManager;
import au.com.belverex.utils.IntentUtil;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.text.LinkTouchMovementMethod;
import au.com.belverex.utils.text.TouchableSpan;

public class InfoFragment extends Fragment
{
    private TextView descriptionTextView;
    private TextView editTextView;

    private ContentEntity contentEntity;
    private boolean myProfile;

    /**
     * Sets the fields directly on the new instance. onCreateView and the helpers it calls
     * dereference contentEntity, so it must be non-null.
     */
    public static InfoFragment newInstance(final ContentEntity contentEntity, final boolean myProfile)
    {
        final InfoFragment fragment = new InfoFragment();
        fragment.contentEntity = contentEntity;
        fragment.myProfile = myProfile;

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final ViewGroup viewGroup = (ViewGroup)inflater.inflate(R.layout.fragment_info, container, false);

        initialise(viewGroup);

        return viewGroup;
    }

    private void initialise(final ViewGroup viewGroup)
    {
        final TextView titleTextView = (TextView)viewGroup.findViewById(R.id.textView_title);
        final TextView infoTextView = (TextView)viewGroup.findViewById(R.id.textView_info);

        descriptionTextView = (TextView)viewGroup.findViewById(R.id.textView_description);
        editTextView = (TextView)viewGroup.findViewById(R.id.textView_edit);

        // Both helpers write to descriptionTextView and editTextView, so the lookups above must
        // come first.
        initialiseDescription();
        initialiseEdit();

        titleTextView.setText(contentEntity.getTitle());
        infoTextView.setText(contentEntity.getInfo());
    }

    private void initialiseDescription()
    {
        final String description = contentEntity.getDescription();

        // The link appears only on the user's own profile with no description. In every other case
        // the description, even if empty, goes through getHtmlSpanned.
        if (myProfile && ObjectUtil.isNullOrEmpty(description))
        {
            final CompatUtil compatUtil = CompatUtil.getInstance();
            final Resources resources = getResources();

            final int color = compatUtil.getColor(resources, R.color.main_green);
            final int pressedColor = compatUtil.getColor(resources, R.color.main_green_pressed);

            final TouchableSpan span = new TouchableSpan(color, pressedColor, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    intentAddInfoActivity();
                }
            });
            final String label;
            final String insertValue = contentEntity.getInsertValue();

            if (ObjectUtil.isNullOrEmpty(insertValue))
            {
                label = getString(contentEntity.getLinkLabelResId());
            }
            else
            {

                // The link label is formatted the same way InfoActivity builds its hint: "Add your
                // %s" with "hobbies" reads "Add your hobbies".
                label = String.format(getString(contentEntity.getLinkLabelResId()), insertValue);
            }

            final SpannableString spannable = new SpannableString(label);
            // The span covers the whole label, so a tap anywhere on the text opens the editor.
            spannable.setSpan(span, 0, label.length(), 0);

            // Clears the highlight colour so only the span's own normal and pressed colours show.
            descriptionTextView.setHighlightColor(Color.TRANSPARENT);
            descriptionTextView.setMovementMethod(new LinkTouchMovementMethod());
            descriptionTextView.setText(spannable, TextView.BufferType.SPANNABLE);
        }
        else
        {
            descriptionTextView.setText(ObjectUtil.getHtmlSpanned(description));
        }
    }

    private void intentAddInfoActivity()
    {
        final String description = contentEntity.getDescription();
        final int analyticsLabelId = contentEntity.getAnalyticsLabelResId();

        // An empty description means the value is being added, so the add action is logged.
        // Otherwise the edit action is logged.
        final int actionResId = ObjectUtil.isNullOrEmpty(description)
                ? R.string.GA_ACTION_ADD_PROFILE_DETAILS_TAPPED
                : R.string.GA_ACTION_EDIT_PROFILE_DETAILS_TAPPED;

        sendEvent(actionResId, analyticsLabelId, R.string.GA_SCREEN_MEMBER_PROFILE);

        final FragmentActivity activity = getActivity();

        // Passes AppConstants.REQUEST_CODE_EDIT as the request code. InfoActivity answers with
        // result code AppConstants.RESULT_CODE_ABOUT and the saved value.
        IntentUtil.getInstance().addInfoActivity(activity, AppConstants.REQUEST_CODE_EDIT, contentEntity.getTitle(),
                description, contentEntity.getInsertValue(), contentEntity.getLinkLabelResId(),
                contentEntity.getParamResId(), analyticsLabelId);
    }

    /**
     * Only the description and edit control are rebuilt. The title and info views keep the text
     * set in initialise. Must not be called before onCreateView, since the view fields would still
     * be null.
     */
    public void updateInfo(final ContentEntity contentEntity)
    {
        this.contentEntity = contentEntity;

        initialiseDescription();
        initialiseEdit();
    }

    private void initialiseEdit()
    {
        final int visibility;

        // The edit control shows only for an editable entity that already has a description. The
        // empty case is covered by the description link on the user's own profile.
        if (contentEntity.isEdit() && !ObjectUtil.isNullOrEmpty(contentEntity.getDescription()))
        {
            visibility = View.VISIBLE;

            // A new listener is set on each call and replaces the previous one, so repeated
            // updateInfo calls do not stack handlers.
            editTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    intentAddInfoActivity();
                }
            });
        }
        else
        {
            visibility = View.GONE;
        }

        editTextView.setVisibility(visibility);
    }

    private void sendEvent(final int actionResId, final int labelResId, final int screenResId)
    {
        final Context context = getContext();

        // Fragment events use the member-profile category and take their action, label and screen
        // from the caller.
        GAManager.getInstance().sendEvent(context, R.string.GA_CATEGORY_MEMBER_PROFILE,
                actionResId, labelResId, getString(screenResId));
    }
}

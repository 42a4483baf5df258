/*
 * Builds ExpandableListData rows for post-target pickers: audience options chosen by the calling
 * screen, the two leads choices, and radio rows for groups. Each Option supplies its own label.
 * Its ordinal is stored on the row so getByPosition can map a selected row back to the option. The
 * singleton holds no state.
 */
package au.com.belverex.utils;

import android.content.Context;

import au.com.belverex.R;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.data.account.GroupsData;
import au.com.belverex.ui.adapters.ExpandableListData;

import java.util.ArrayList;
import java.util.List;

public class PostUtils {
    private static PostUtils instance;

    private PostUtils() {
    }

    public static PostUtils getInstance() {
        if (instance == null) {
            instance = new PostUtils();
        }
        return instance;
    }

    /**
     * fromScreen selects the options: "feed_post" gives the local and nearby suburb rows,
     * "leads_forum_post" the leads forum row, and "group_post" the groups row. Any other value
     * gives an empty list, and fromScreen must be non-null. The label also serves as the row id.
     */
    public List<ExpandableListData> createObjectsFromOptions(Context context, AccountBasicsData accountBasicsData, String fromScreen) {
        List<ExpandableListData> spinnerData = new ArrayList<>();

        for (int i = 0; i < Option.values().length; i++) {
            Option option = Option.values()[i];
            if ((fromScreen.equals("feed_post") && (option == Option.LOCAL_SUBURB || option == Option.NEARBY_SUBURBS))
                    || (fromScreen.equals("leads_forum_post") && option == Option.LEADS_FORUM)
                    || (fromScreen.equals("group_post") && option == Option.MY_GROUPS)) {

                String postLabel = option.getTitle(accountBasicsData, context);
                ExpandableListData data = new ExpandableListData();
                data.setId(postLabel);
                data.setName(postLabel);
                data.setOrdinal(option.ordinal());

                spinnerData.add(data);
            }
        }

        return spinnerData;

    }

    /**
     * A postType of "1" checks the local leads row; any other value, including null, checks the
     * all leads row. Either way exactly one radio row is checked.
     */
    public List<ExpandableListData> createObjectsForLeadsForum(Context context, String postType) {
        boolean isLocalPost = !ObjectUtil.isNullOrEmpty(postType) && postType.equals("1");

        List<ExpandableListData> postSpinnerData = new ArrayList<>();

        ExpandableListData allLeadsObject = new ExpandableListData();
        allLeadsObject.setId("0");
        allLeadsObject.setName(context.getString(R.string.label_all_leads));
        allLeadsObject.setChecked(!isLocalPost);
        allLeadsObject.setType(ExpandableListData.ExpandableListType.RADIO);
        postSpinnerData.add(allLeadsObject);

        ExpandableListData localLeadsObject = new ExpandableListData();
        localLeadsObject.setId("1");
        localLeadsObject.setName(context.getString(R.string.label_local_leads));
        localLeadsObject.setChecked(isLocalPost);
        localLeadsObject.setType(ExpandableListData.ExpandableListType.RADIO);
        postSpinnerData.add(localLeadsObject);

        return postSpinnerData;
    }

    /**
     * Builds one radio row per group in list order, carrying the group's id, name and type, with
     * the first row checked. The list must be non-null, and an empty list gives no rows.
     */
    public List<ExpandableListData> createObjectsFromGroups(ArrayList<GroupsData.GroupData> groupBasicsData) {
        List<ExpandableListData> groupData = new ArrayList<>();

        for (int i = 0; i < groupBasicsData.size(); i++) {
            ExpandableListData data = new ExpandableListData();
            data.setId(groupBasicsData.get(i).getId());
            data.setName(groupBasicsData.get(i).getName());
            data.setType(ExpandableListData.ExpandableListType.RADIO);
            data.setFieldType(groupBasicsData.get(i).getType());
            data.setChecked(i == 0);

            groupData.add(data);
        }
        return groupData;
    }

    public enum Option {
        LOCAL_SUBURB {
            @Override
            public String getTitle(AccountBasicsData accountBasicsData, Context context) {
                return accountBasicsData.getSuburbName();
            }
        },

        NEARBY_SUBURBS {
            @Override
            public String getTitle(AccountBasicsData accountBasicsData, Context context) {
                // The format takes the suburb name and the number of nearby suburbs, so
                // getNearbySuburbs must be non-null.
                return context.getResources().getString(R.string.spinner_nearby, accountBasicsData.getSuburbName(), accountBasicsData.getNearbySuburbs().length);
            }
        },

        MY_GROUPS {
            @Override
            public String getTitle(AccountBasicsData accountBasicsData, Context context) {
                return context.getResources().getString(R.string.spinner_group);
            }
        },

        LEADS_FORUM {
            @Override
            public String getTitle(AccountBasicsData accountBasicsData, Context context) {
                return context.getResources().getString(R.string.leads_forum_title);
            }
        };

        public abstract String getTitle(AccountBasicsData accountBasicsData, Context context);

        /**
         * Scans the options for the given ordinal and returns null when it is out of range.
         */
        public static Option getByPosition(int ordinal) {
            for (Option option : values()) {
                if (option.ordinal() == ordinal) {
                    return option;
                }
            }

            return null;
        }
    }
}

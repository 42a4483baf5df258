/*
 * Lists the tabs that CustomFragmentTabHost can build. Each constant holds a string id that serves
 * as both the tab tag and the fragment argument, a label string resource, an icon resource (-1 for
 * none) and the fragment class to host. getById turns a tab tag back into its constant, the
 * reverse of getId.
 */
package au.com.belverex.ui.components;

import au.com.belverex.R;
import au.com.belverex.ui.DummyFragment;
import au.com.belverex.ui.EventsFragment;
import au.com.belverex.ui.FeedFragment;
import au.com.belverex.ui.inbox.InboxFragment;

public enum TabsSpecification {
    /**
     * Several constants share a fragment class and differ only by id. Ids must be unique, because
     * getById returns the first match in declaration order.
     */
    FEED("feed", R.string.feed, -1, FeedFragment.class),
    INBOX("inbox", R.string.inbox, -1, InboxFragment.class),
    GROUPS("groups", R.string.groups, -1, DummyFragment.class),
    EVENTS("events", R.string.events, -1, EventsFragment.class),
    MY_EVENTS("my_events", R.string.my_events, -1, EventsFragment.class),
    UPCOMING_EVENTS("upcoming_events", R.string.upcoming_events, -1, EventsFragment.class),
    ARCHIVE("archive", R.string.archive, -1, InboxFragment.class),
    NEIGHBOURS_FIRST_NAME("neighbours_first_name", R.string.first_name_caps, -1, DummyFragment.class),
    NEIGHBOURS_LAST_NAME("neighbours_last_name", R.string.last_name_caps, -1, DummyFragment.class),
    NEIGHBOURS_NEWEST("neighbours_newest", R.string.newest_caps, -1, DummyFragment.class),
    BASIC_INFO("event_details_basic_info", R.string.basic_info, -1, DummyFragment.class),
    MORE_DETAIL("event_details_more_detail", R.string.more_detail, -1, DummyFragment.class);

    private final String id;
    private final int stringResourceId;
    private final int drawableResourceId;
    private final Class<?> fragmentClass;
    
    private TabsSpecification(final String id, final int stringResourceId, final int drawableResourceId, final Class<?> fragmentClass) {
        this.id = id;
        this.stringResourceId = stringResourceId;
        this.drawableResourceId = drawableResourceId;
        this.fragmentClass = fragmentClass;
    }

    public String getId() {
        return id;
    }

    public int getStringResourceId() {
        return stringResourceId;
    }

    public int getDrawableResourceId() {
        return drawableResourceId;
    }

    public Class<?> getFragmentClass() {
        return fragmentClass;
    }
    
    /**
     * Scans values() in a linear search and returns null for a null or unknown id, for example the
     * host's "hiddenTab" tag; callers skip their work on null.
     */
    public static TabsSpecification getById(final String id) {
    	if(id == null) {
    		return null;
    	}
    	
    	for(final TabsSpecification tab: values()) {
    		// equals is called on the argument, which is known to be non-null at this point.
    		if(id.equals(tab.getId()))
    			return tab;
    	}
    	return null;
    }
}

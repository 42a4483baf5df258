/*
 * Catalogue of personal interests, each tying a string key to an icon resource and a label
 * resource. getType finds one constant by key and returns null for an empty or unknown key.
 * getItemList turns an array of keys into PersonalInterestItem objects. Both scan values()
 * linearly and compare keys with case-sensitive equals.
 */
package au.com.belverex.type;

import au.com.belverex.R;
import au.com.belverex.api.data.account.PersonalInterestItem;
import au.com.belverex.utils.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

public enum PersonalInterest {
    Reading("reading", R.drawable.ic_interest_reading, R.string.label_reading),
    Cooking("cooking", R.drawable.ic_interest_cookpot, R.string.label_cooking),
    BarsPubs("bars-pubs", R.drawable.ic_interest_bars_pubs, R.string.label_bars_pubs),
    Coffee("coffee", R.drawable.ic_interest_coffee, R.string.label_coffee),
    Restaurants("restaurants", R.drawable.ic_interest_restaurants, R.string.label_restaurants),
    MeetingPeople("meeting-people", R.drawable.ic_interest_meeting_people, R.string.label_meeting_people),
    Dogs("dogs", R.drawable.ic_interest_dogs, R.string.label_dogs),
    Cats("cats", R.drawable.ic_interest_cat, R.string.label_cats),
    Fitness("fitness", R.drawable.ic_interest_fitness, R.string.label_fitness),
    SportingEvents("sporting-events", R.drawable.ic_interest_sporting, R.string.label_sporting_events),
    HealthWellbeing("health-wellbeing", R.drawable.ic_interest_heart, R.string.label_health_wellbeing),
    CommunityVolunteering("community-volunteering", R.drawable.ic_interest_community, R.string.label_community_volunteering),
    Music("music", R.drawable.ic_interest_guitar, R.string.label_music),
    MoviesTv("movies-tv", R.drawable.ic_interest_movie_tv, R.string.label_movies_tv),
    Markets("markets", R.drawable.ic_interest_market, R.string.label_markets),
    TechGadgets("tech-gadgets", R.drawable.ic_interest_tech, R.string.label_tech_gadgets),
    HomeDecor("home-decor", R.drawable.ic_interest_home, R.string.label_home_decor_design),
    Travel("travel", R.drawable.ic_interest_travel, R.string.label_travel),
    FashionShopping("fashion-shopping", R.drawable.ic_interest_fashion, R.string.label_fashion_shopping),
    OutdoorsAdventure("outdoors-adventure", R.drawable.ic_interest_outdoors, R.string.label_outdoors_adventure),
    PoliticsLocalIssues("politics-local-issues", R.drawable.ic_interest_politics, R.string.label_politics_local_issues),
    ArtsCulture("arts-culture", R.drawable.ic_interest_arts_and_culture, R.string.label_arts_culture),
    SupportingLocalBusiness("supporting-local-business", R.drawable.ic_interest_local_business, R.string.label_supporting_local_business),
    ReligionSpirituality("religion-spirituality", R.drawable.ic_interest_religion, R.string.label_religion_spirituality),
    Parenting("parenting", R.drawable.ic_interest_parenting, R.string.label_parenting),
    Gardening("gardening", R.drawable.ic_interest_gardening, R.string.label_gardening),
    CarsMotorcycles("cars-motorcycles", R.drawable.ic_interest_cars, R.string.label_cars_motorcycles),
    Photography("photography", R.drawable.ic_interest_photography, R.string.label_photography);

    /**
     * The key is the string both lookups match on; the icon and label are Android resource ids.
     */
    private String key;
    private int iconResId;
    private int labelResId;

    PersonalInterest(String key, int iconResId, int labelResId) {
        this.key = key;
        this.iconResId = iconResId;
        this.labelResId = labelResId;
    }

    public String getKey() {
        return key;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public static PersonalInterest getType(String key) {
        if (!ObjectUtil.isNullOrEmpty(key))  {
            for (PersonalInterest type : values()) {
                if (key.equals(type.key)) {
                    return type;
                }
            }
        }
        // Null rather than a default constant, so callers must handle it.
        return null;
    }

    /**
     * Builds the list in the order of the given keys, not in declaration order, with one item per
     * key that matches.
     */
    public static List<PersonalInterestItem> getItemList(String[] keys) {
        List<PersonalInterestItem> list = new ArrayList<>();
        // values() returns a new array on each call, so it is fetched once outside the loop.
        PersonalInterest[] values = PersonalInterest.values();

        // Keys that match no constant are skipped without error, and a key repeated in the array
        // yields a repeated item; keys and its entries are dereferenced directly, so none may be
        // null.
        for (String key : keys) {
            for (PersonalInterest type : values) {
                if (key.equals(type.key)) {
                    // Example: {"dogs", "golf", "coffee"} gives items for Dogs then Coffee; an
                    // empty array gives an empty list.
                    list.add(new PersonalInterestItem(type));
                    // Keys are distinct across constants, so stopping at the first match loses
                    // nothing and only shortens the scan.
                    break;
                }
            }
        }
        return list;
    }
}

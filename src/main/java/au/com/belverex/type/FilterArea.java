/*
 * Lists the eight capital cities and eight states and territories used as area filters, each with
 * an id, a type naming the id kind ("cityId" or "stateId"), a display name and a drawable. The ids
 * 1 to 8 appear in both groups, so a constant is only identified by its id and type together.
 */
package au.com.belverex.type;

import au.com.belverex.R;

public enum FilterArea {

    SYDNEY("1", "cityId", "SYDNEY", R.drawable.city_sydney),
    MELBOURNE("2", "cityId", "MELBOURNE", R.drawable.city_melbourne),
    BRISBANE("3", "cityId", "BRISBANE", R.drawable.city_brisbane),
    PERTH("4", "cityId", "PERTH", R.drawable.city_perth),
    ADELAIDE("5", "cityId", "ADELAIDE", R.drawable.city_adelaide),
    CANBERRA("6", "cityId", "CANBERRA", R.drawable.city_canberra),
    HOBART("7", "cityId", "HOBART", R.drawable.city_hobart),
    DARWIN("8", "cityId", "DARWIN", R.drawable.city_darwin),

    /**
     * State ids restart at "1", so "1" alone cannot tell NEW_SOUTH_WALES from SYDNEY.
     */
    NEW_SOUTH_WALES("1", "stateId", "NEW SOUTH WALES", R.drawable.regional_newsouthwales),
    VICTORIA("2", "stateId", "VICTORIA", R.drawable.regional_victoria),
    QUEENSLAND("3", "stateId", "QUEENSLAND", R.drawable.regional_queensland),
    SOUTH_AUSTRALIA("4", "stateId", "SOUTH AUSTRALIA", R.drawable.regional_southaustralia),
    WEST_AUSTRALIA("5", "stateId", "WEST AUSTRALIA", R.drawable.regional_westernaustralia),
    TASMANIA("6", "stateId", "TASMANIA", R.drawable.regional_tasmania),
    NORTHERN_TERRITORY("7", "stateId", "NORTHERN TERRITORY", R.drawable.regional_northenterritory),
    AUSTRALIA_CAPITAL_TERRITORY("8", "stateId", "AUSTRALIA CAPITAL TERRITORY", R.drawable.regional_canberra);

    private final String id;
    private final String type;
    private final String name;
    private final int image;

    FilterArea(String id, String type, String name, int image) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.image = image;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getImage() {
        return image;
    }

    /**
     * A new array on each call, in a fixed order that callers can change without affecting the
     * enum.
     */
    public static FilterArea[] getCities() {
        return new FilterArea[]{SYDNEY, MELBOURNE, BRISBANE, PERTH, ADELAIDE, CANBERRA, HOBART, DARWIN};
    }

    public static FilterArea[] getStates() {
        return new FilterArea[]{NEW_SOUTH_WALES, VICTORIA, QUEENSLAND, SOUTH_AUSTRALIA, WEST_AUSTRALIA, TASMANIA, NORTHERN_TERRITORY, AUSTRALIA_CAPITAL_TERRITORY};
    }

    /**
     * Both id and type must match exactly: ("6", "cityId") gives CANBERRA, ("6", "stateId") gives
     * TASMANIA, and any unmatched pair gives null.
     */
    public static FilterArea getType(final String id, final String type){
        final FilterArea[] types = FilterArea.values();
        for (int i = 0; i < types.length; i++) {
            final FilterArea area = types[i];
            if (area.getId().equals(id) && area.getType().equals(type)) return area;
        }
        return null;
    }
}

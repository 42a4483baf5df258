/*
 * Holds a person's free-text profile answers, each exposed through a read-only getter. Several
 * fields have names that differ from their JSON keys, so the @SerializedName strings, not the
 * field names, decide which key fills which field.
 */
package au.com.belverex.api.data.account;

import com.google.gson.annotations.SerializedName;

public class AccountAbout {
    /**
     * For example the key aBitAboutMe fills aboutMe and iVolunteerWith fills volunteerWith;
     * renaming a field leaves parsing unchanged, while editing an annotation string changes which
     * key is read.
     */
    @SerializedName("aBitAboutMe")
    private String aboutMe;

    @SerializedName("whatIdoForFun")
    private String whatIdoForFun;

    @SerializedName("onTheWeekendYouCanFindMe")
    private String weekendYouCanFindMe;

    @SerializedName("favouriteThingsToDo")
    private String favouriteThingsToDo;

    @SerializedName("originallyFrom")
    private String originallyFrom;

    @SerializedName("changeSuburb")
    private String changeSuburb;

    @SerializedName("residentSince")
    private String residentSince;

    @SerializedName("iVolunteerWith")
    private String volunteerWith;

    @SerializedName("whatIdoForWork")
    private String whatIdoForWork;

    public String getAboutMe() {
        return aboutMe;
    }

    public String getChangeSuburb() {
        return changeSuburb;
    }

    public String getFavouriteThingsToDo() {
        return favouriteThingsToDo;
    }

    public String getVolunteerWith() {
        return volunteerWith;
    }

    public String getWeekendYouCanFindMe() {
        return weekendYouCanFindMe;
    }

    public String getOriginallyFrom() {
        return originallyFrom;
    }

    public String getWhatIdoForFun() {
        return whatIdoForFun;
    }

    public String getWhatIdoForWork() {
        return whatIdoForWork;
    }

    public String getResidentSince() {
        return residentSince;
    }
}

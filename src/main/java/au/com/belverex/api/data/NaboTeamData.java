/*
 * Read-only pair of a team name and its AvatarData.
 */
package au.com.belverex.api.data;

public class NaboTeamData {
    public String getName() {
        return name;
    }

    private String name;

    public AvatarData getAvatar() {
        return avatar;
    }

    private AvatarData avatar;

}

/*
 * Read-only activity totals for an account: posts and replies created, times thanked and invites,
 * each an int starting at 0.
 */
package au.com.belverex.api.data.account;

public class AccountCounters {
    private int createdPosts;

    private int createdReplies;

    private int thanked;

    private int invites;

    public int getCreatedPosts() {
        return createdPosts;
    }

    public int getCreatedReplies() {
        return createdReplies;
    }

    public int getThanked() {
        return thanked;
    }

    public int getInvites() {
        return invites;
    }
}

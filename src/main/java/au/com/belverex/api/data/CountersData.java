/*
 * Tracks a reply count with local increment and decrement; decrementing at zero leaves the count
 * at zero.
 */
package au.com.belverex.api.data;

public class CountersData {
    private int replies;

    public int getReplies() {
        return replies;
    }

    public void increaseReplies() {
        this.replies++;
    }

    public void decreaseReplies() {
        if (this.replies > 0) {
            this.replies--;
        }
    }
}

/*
 * Three read-only neighbour totals; as primitive ints each reads 0 when absent, so a zero cannot
 * be told apart from a missing value.
 */
package au.com.belverex.api.data;

public class NeighbourCounters {
    public int getTotalAfterFiltering() {
        return totalAfterFiltering;
    }

    private int totalAfterFiltering;

    public int getTotalNeighbours() {
        return totalNeighbours;
    }

    private int totalNeighbours;

    public int getNewNotWelcomedNeighboursCount() {
        return newNotWelcomedNeighboursCount;
    }

    private int newNotWelcomedNeighboursCount;
}

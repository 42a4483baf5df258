/*
 * Lists three feed carousel kinds as plain constants.
 */
package au.com.belverex.type;

public enum FeedCarousel {

    NeighboursNewest, Events, NeighboursClosest
}

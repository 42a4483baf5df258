/*
 * Picks the view an item is shown with: five item types get their own view, and every other
 * ItemType, including Unknown, uses Default.
 */
package au.com.belverex.type;

public enum ItemViewType {
    CarouselEvents,
    CarouselNeighbours,
    Note,
    Reply,
    Urgent,

    Default;

    public static ItemViewType getFeedViewType(ItemType itemType) {
        ItemViewType viewType;

        switch (itemType) {
        case FeedCarouselEvents:
            viewType = CarouselEvents;
            break;
        case FeedCarouselNeighbours:
            viewType = CarouselNeighbours;
            break;
        case Reply:
            viewType = Reply;
            break;
        case StickyNote:
            viewType = Note;
            break;
        case UrgentAlert:
            viewType = Urgent;
            break;
        // For example, Regular, Sponsored and BusinessOffer all land here.
        default:
            viewType = Default;
            break;
        }
        return viewType;
    }

}

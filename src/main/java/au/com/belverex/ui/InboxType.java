package au.com.belverex.ui;

/**
 * The inbox type enum
 */

public enum InboxType {
    /**
     * Only two values; their ordinals follow declaration order, with INBOX first.
     */
    INBOX,
    ARCHIVE
}

/*
 * Task notification constants, listed as start and source kinds, then outcomes.
 */
package au.com.belverex.type;

public enum TaskNotification {
    Initialise,
    Camera,
    FacebookImage,
    ImageGallery,

    Successful,
    Failed,
    Error,
    Exception,
    Cancelled,
    Next,
    None
}

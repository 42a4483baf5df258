/*
 * Empty marker event posted on EventBus after a verification letter request succeeds.
 */
package au.com.belverex.ui.verification;

public class VerificationLetterSentEvent {
    public VerificationLetterSentEvent() {

    }
}

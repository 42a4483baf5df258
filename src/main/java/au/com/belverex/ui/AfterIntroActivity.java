/*
 * Shows the screen after the intro, with a register button and a sign-in link embedded in a
 * sentence. Both actions mark the intro as shown, copy the incoming intent's extras onto the next
 * activity's intent, start it, and finish this screen. The background image is loaded in initUI
 * and released in onDestroy, together with the image in imageView1.
 */
package au.com.belverex.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.storage.Preferences;
import au.com.belverex.ui.login.LoginActivity;
import au.com.belverex.ui.login.RegisterActivity;
import au.com.belverex.utils.ImageUtils;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.text.LinkTouchMovementMethod;
import au.com.belverex.utils.text.TouchableSpan;

/**
 * Activity displayed after intro
 */
public class AfterIntroActivity extends GABaseActivity
{
    /**
     * Held as a field so cleanUp can release the image loaded in initUI.
     */
    private ImageView backgroundImageView = null;

    /**
     * Activity entry point, typically loads layout and initialises some
     * data and UI.
     * @param savedInstanceState state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_after_intro);
        hideActionBar();
        initUI();
    }

    @Override
    protected void onDestroy(){
        // Images are released before super.onDestroy() runs.
        cleanUp();
        super.onDestroy();
    }

    @Override
    protected void resumeLastOperation(){
    }

    private void initUI() {
        backgroundImageView = (ImageView) findViewById(R.id.imageView_background);
        ImageUtils.loadImage(this, backgroundImageView, R.drawable.login_bg);

        TextView buttonSubmit = (TextView) findViewById(R.id.buttonSubmit);
        TextView alreadyHaveAccountText = (TextView) findViewById(R.id.alreadyHaveAccountText);
        // The transparent highlight stops a coloured box from being drawn on tap.
        // LinkTouchMovementMethod is what delivers touches to the TouchableSpan.
        alreadyHaveAccountText.setHighlightColor(Color.TRANSPARENT);
        alreadyHaveAccountText.setMovementMethod(new LinkTouchMovementMethod());

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences.setIntroScreenShown(getApplicationContext());

                Intent registerIntent = new Intent(AfterIntroActivity.this, RegisterActivity.class);
                // Whatever extras launched this screen are carried over to registration.
                ObjectUtil.addExtrasToIntent(registerIntent, getIntent());
                startActivity(registerIntent);
                // Finishing here takes this screen out of the back stack, so Back does not return
                // to it.
                finish();
            }
        });

        int normalColour = getResources().getColor(R.color.main_green);
        int pressedColour = getResources().getColor(R.color.main_green_pressed);

        // The span draws the link in main green, switching to the pressed shade while touched.
        TouchableSpan signinLink = new TouchableSpan(normalColour, pressedColour, new View.OnClickListener() {
            public void onClick(View v) {
                Preferences.setIntroScreenShown(getApplicationContext());

                Intent signinIntent = new Intent(AfterIntroActivity.this, LoginActivity.class);
                ObjectUtil.addExtrasToIntent(signinIntent, getIntent());
                startActivity(signinIntent);
                finish();
            }
        });

        String linkText1 = getResources().getString(R.string.after_intro_have_account);
        String linkText2 = getResources().getString(R.string.after_intro_sign_in);

        // The two strings are joined with a single space, and that space is skipped when the span
        // range is computed.
        Spannable spannableText = new SpannableString(linkText1 + " " + linkText2);
        // The span covers only the sign-in text. For example, if the first string has 10
        // characters and the second has 7, the span runs from 11 to 18 over the 18-character text.
        spannableText.setSpan(signinLink, linkText1.length() + 1, linkText1.length() + 1 + linkText2.length(), 0);

        alreadyHaveAccountText.setText(spannableText, TextView.BufferType.SPANNABLE);
    }

    private void cleanUp() {
        ImageUtils.cleanUpImageView(backgroundImageView);

        // imageView1 is looked up again here because it is not held in a field.
        ImageView faces = (ImageView) findViewById(R.id.imageView1);
        ImageUtils.cleanUpImageView(faces);
    }
}

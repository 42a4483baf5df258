/*
 * Shows a fixed explanation screen with no title bar. It fills two text views with HTML-formatted
 * text, centres them, and closes when the confirm button is tapped. Each view is looked up by id
 * on every use instead of being kept in a field.
 */
package au.com.belverex.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import au.com.belverex.R;

public class whyVerifyAddress extends GABaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must run before setContentView, because Android refuses window features once content has
    // been added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.why_verify_address);


    ((TextView) findViewById(R.id.textView1)).setText(Html.fromHtml("<br><b>Nabo is a private and secure website for you and your neighbours.</b><br>"));

    ((TextView) findViewById(R.id.textView3)).setText(Html.fromHtml("Members must <b>provide and verify their address</b> so you can trust you're sharing information with your real neighbours.<br>"));

    ((TextView) findViewById(R.id.textView3)).append(Html.fromHtml("Your address is only visible to people <b>in your suburb</b> and we'll never share your personal information with third parties. <br>"));

    ((TextView) findViewById(R.id.textView1)).setGravity(Gravity.CENTER);
    ((TextView) findViewById(R.id.textView3)).setGravity(Gravity.CENTER_HORIZONTAL);
    ((TextView) findViewById(R.id.textView3)).setGravity(Gravity.CENTER);
    findViewById(R.id.got_it).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Closes this screen and returns to whichever activity started it.
        finish();
      }
    });
  }

  @Override
  protected void resumeLastOperation() {

  }
}

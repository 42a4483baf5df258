/*
 * Final text-entry step of the report flow, where the user may add a description before the report
 * moves on. intentData reads the item id, type and reason key from extras and decides whether a
 * description is required. initialise sets the info text with a tappable code-of-conduct link, the
 * hint and the submit handler. Submit either asks for a reason in a dialog or starts
 * ItemReportedActivity with AppConstants.REQUEST_CODE_REPORT. onActivityResult passes that
 * screen's OK or close result back up the chain. The close menu item ends the flow with
 * AppConstants.RESULT_CLOSE.
 */
package au.com.belverex.ui;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.utils.CompatUtil;
import au.com.belverex.utils.LinkActionUtil;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.text.LinkTouchMovementMethod;
import au.com.belverex.utils.text.TouchableSpan;

public class ReportItemMessageActivity extends GABaseActivity {
    private String itemId ;
    private String itemType ;
    private String reasonKey ;
    private boolean descriptionRequired ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_item_message);

        setupActionBar();

        intentData();

        initialise();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code AppConstants.REQUEST_CODE_REPORT is the confirmation screen started below.
        switch(requestCode)
        {
            case AppConstants.REQUEST_CODE_REPORT:
                // AppConstants.RESULT_CLOSE is the result the close action sets. Passing it up
                // together with RESULT_OK makes one close, or one finished report, unwind every
                // report screen started with code AppConstants.REQUEST_CODE_REPORT. Any other
                // result keeps this screen open.
                if(resultCode == RESULT_OK || resultCode == AppConstants.RESULT_CLOSE) {
                    setResult(resultCode, data);
                    finish();
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.close, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id)
        {
            // Up acts as back, so the previous step gets neither OK nor RESULT_CLOSE and stays
            // open.
            case android.R.id.home:
                onBackPressed();
                return true ;

            case R.id.action_close:
                // RESULT_CLOSE with no data makes the report screen that started this one finish
                // as well, through its own onActivityResult.
                setResult(AppConstants.RESULT_CLOSE, null);
                finish();
                return true ;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Customize action bar
     */
    private void setupActionBar()
    {
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_green)));
            actionBar.setTitle(R.string.label_report);
        }
    }

    private void intentData() {
        Bundle bundle = getIntent().getExtras() ;
        itemId = bundle.getString("param_item_id" , null) ;
        itemType = bundle.getString("param_item_type" , null) ;
        reasonKey = bundle.getString("param_item_key", null) ;

        // Only "event" and "account" require a description; other types, such as "post", treat it
        // as optional. intentData must run before initialise, because setHint and intentSubmit
        // read this flag.
        descriptionRequired = itemType.equals("event") || itemType.equals("account") ;
    }

    private void initialise() {
        TextView infoTextView = (TextView) findViewById(R.id.textView_info) ;
        final EditText editText = (EditText) findViewById(R.id.editText_message) ;
        Button button = (Button) findViewById(R.id.button_submit) ;

        setInfo(infoTextView);
        setHint(editText);
        initialiseSubmit(button , editText);
    }

    private void setInfo(TextView textView) {
        // Info text
        CompatUtil compatUtil = CompatUtil.getInstance() ;
        Resources res = getResources() ;
        int colorNormal = compatUtil.getColor(res , R.color.main_green) ;
        int colorSelected = compatUtil.getColor(res , R.color.main_green_pressed) ;
        // Tapping the span opens the code of conduct URL through LinkActionUtil; the two colours
        // are used for the normal and pressed states.
        TouchableSpan codeOfConductLink = new TouchableSpan(colorNormal , colorSelected, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinkActionUtil.getInstance().nextExternalAppIntent(ReportItemMessageActivity.this , getString(R.string.url_web_code_of_conduct));
            }
        });

        String label = getString(R.string.label_code_of_conduct) ;
        String message = String.format(getString(R.string.label_message_explain_content_violates), label);
        // The link span covers the first occurrence of the label inside the formatted message. For
        // example, with the label at index 40 and 17 characters long, the span runs from 40 to 57.
        int index = message.indexOf(label) ;
        SpannableString suffixSpan =  new SpannableString(message);
        suffixSpan.setSpan(codeOfConductLink , index , index + label.length() , 0);

        textView.setMovementMethod(new LinkTouchMovementMethod());
        textView.setText(suffixSpan);
    }

    private void setHint(EditText editText) {
        String hint ;

        // A required description gets the plain hint; an optional one gets the hint, a space and
        // the optional label.
        if(descriptionRequired == true) {
            hint = getString(R.string.label_enter_message_here) ;
        } else {
            String label = getString(R.string.label_enter_message_here) ;
            String optional = getString(R.string.label_optional_hint) ;

            hint = String.format("%1$s %2$s" , label , optional);
        }

        editText.setHint(hint);
    }

    private void initialiseSubmit(Button button , final EditText editText){
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intentSubmit(editText) ;
            }
        });
    }

    private void intentSubmit(final EditText editText) {
        String description = editText.getText().toString() ;
        // Input that isNullOrEmpty reports as empty becomes null, so that case is treated as no
        // description from here on.
        if(ObjectUtil.isNullOrEmpty(description) == true){
            description = null ;
        }

        if(descriptionRequired == true && description == null) {
            String type ;
            // The dialog calls an account a "member"; any other type, for example "event", is
            // shown as is.
            if(itemType.equals("account") == true) {
                type = "member" ;
            } else {
                type = itemType ;
            }

            String label = String.format(getString(R.string.label_reason_reporting) , type );
            // The dialog's OK dismisses it and returns focus to the box; nothing is sent until the
            // user submits again with text.
            DialogNotification.getInstance().show(this , null , label , getString(R.string.label_ok) , new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    editText.requestFocus();
                }
            });
        } else {
            intentItemReportedActivity(description);
        }

    }
    private void intentItemReportedActivity(String description) {
        Intent intent = new Intent(this, ItemReportedActivity.class);
        intent.putExtra("param_item_id", itemId);
        intent.putExtra("param_item_type", itemType);
        intent.putExtra("param_item_key", reasonKey);
        // When the user left the description empty, the extra is omitted rather than sent as null.
        if (description != null) {
            intent.putExtra("param_item_description", description);
        }
        startActivityForResult(intent, AppConstants.REQUEST_CODE_REPORT);
    }

    @Override
    protected void resumeLastOperation() {

    }
}

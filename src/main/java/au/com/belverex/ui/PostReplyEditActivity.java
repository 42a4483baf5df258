/*
 * Lets the user edit the text of an existing post reply and returns the new text to the caller.
 * onCreate reads the reply id, author name, location, thumbnail URL and current message from
 * intent extras, fills the header and edit box, and wires Cancel to back and Reply to editReply.
 * editReply validates the text, hides the form behind a progress bar and sends the edit through
 * PostReplyHandler. On success it returns RESULT_OK with the reply id and new message; on failure
 * it restores the form and shows the error.
 */
package au.com.belverex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.PostReplyHandler;
import au.com.belverex.utils.ObjectUtil;

import com.squareup.picasso.Picasso;

public class PostReplyEditActivity extends GABaseFragmentActivity {
    private static final String TAG = "PostReplyEditActivity" ;

    private ImageView imageView01 ;
    private TextView textPersonName ;
    private TextView textPersonLocation ;

    // for EDIT
    private String replyId = null;
    private EditText editTextReply ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_reply_edit);

        // Missing extras fall back to an empty string. Name, location and message are HTML-decoded
        // before display, while the thumbnail URL is used as is.
        replyId = getIntent().getExtras().getString("paramPostReplyId", "");
        String replyUserName = ObjectUtil.decodeHtml(getIntent().getExtras().getString("paramReplyUser" , "")) ;
        String replyUserLocation = ObjectUtil.decodeHtml(getIntent().getExtras().getString("paramReplyUserFrom" , "")) ;
        String replyUserProfilePic = getIntent().getExtras().getString("paramReplyUserThumbnail" , "");

        String message = ObjectUtil.decodeHtml(getIntent().getExtras().getString("message" , "")) ;

        textPersonName = (TextView) findViewById(R.id.textPersonName) ;
        textPersonLocation = (TextView) findViewById(R.id.textPersonLocation) ;
        imageView01 = (ImageView) findViewById(R.id.imageView1) ;
        editTextReply = (EditText) findViewById(R.id.editTextReply);

        textPersonName.setText(replyUserName);
        textPersonLocation.setText(replyUserLocation);

        // An empty thumbnail URL skips the Picasso load, so the image view keeps whatever the
        // layout gives it.
        if(!replyUserProfilePic.equals("")){
            Picasso.with(getApplicationContext())
                    .load(replyUserProfilePic)
                    .into(imageView01);
        }

        editTextReply.setText(message);
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        findViewById(R.id.buttonReply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editReply();
            }
        });
    }

    /**
     * Returns true only when the box holds at least one non-whitespace character. For "   " it
     * focuses the box, shows a short toast and returns false.
     */
    private boolean checkDataEntry() {
        boolean passed = false ;

        // Check data entry
        if (editTextReply.getText() == null || editTextReply.getText().toString().trim().equals("")) {
            editTextReply.requestFocus() ;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_data_entered), Toast.LENGTH_SHORT).show();
        } else {
            passed = true ;
        }

        return passed ;
    }


    private void hideProgress() {
        View progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        View mainLayout = findViewById(R.id.layoutMain);
        mainLayout.setVisibility(View.VISIBLE);
    }

    /**
     * showProgress and hideProgress swap visibility between the progress bar and layoutMain, so
     * only one of them is shown at a time.
     */
    private void showProgress() {
        View progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        View mainLayout = findViewById(R.id.layoutMain);
        mainLayout.setVisibility(View.GONE);
    }

    private void editReply() {
        if(checkDataEntry() == false) {
            return ;
        }

        showProgress();
        // The untrimmed text is sent and later returned, so leading and trailing spaces the user
        // typed are kept.
        final String message = editTextReply.getText().toString() ;
        PostReplyHandler.editReply(getApplicationContext(),replyId ,message , new ApiCallback() {
            @Override
            public void onSuccess(Data data) {
                // Both callbacks act only while isActive() returns true; otherwise the result is
                // dropped without touching views.
                if(isActive()){
                    closeActivity(message);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                if(isActive()){
                    hideProgress();
                    BasicErrorHandler.displayMessage(PostReplyEditActivity.this,code,message);
                }
            }
        });
    }

    /**
     * The caller gets back the same replyId it sent plus the edited text under "message", the same
     * extra key used for input.
     */
    private void closeActivity(String editedMessage){
        Intent intent = new Intent();
        intent.putExtra("paramPostReplyId",replyId);
        intent.putExtra("message", editedMessage);
        setResult(RESULT_OK, intent);
        finish();
    }

}

/*
 * Shows one native custom-template ad, held in the static nativeCustomTemplateAd, as a full-screen
 * card with an icon, heading, body and action button. onCreate sets up the window and calls
 * initialise, which fills the views from the ad's named assets, decides from the action label
 * whether the user may dismiss the card, and records an impression. The action button either
 * closes the card or resolves the ad's destination through DeepLinkUriTask and opens the result
 * via LinkActionUtil. The active flag, cleared in onDestroy, stops that asynchronous callback from
 * acting on a destroyed activity.
 */
package au.com.belverex.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.handlers.DfpHandler;
import au.com.belverex.callback.IActivity;
import au.com.belverex.callback.IUri;
import au.com.belverex.controller.DeepLinkUriTask;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.ImageUtils;
import au.com.belverex.utils.LinkActionUtil;
import au.com.belverex.utils.ObjectUtil;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

import java.util.Objects;

public class DfpActivity extends Activity implements IActivity {

    private boolean active;
    /**
     * False while the ad's label carries the lock; prefix; the close icon is then hidden and
     * onBackPressed ignores back.
     */
    private boolean dismissAllowed;

    /**
     * Must be non-null from onCreate until onDestroy; initialise and onBackPressed dereference it
     * without a check. Cleared in onDestroy once the activity finishes, so a recreated one keeps it.
     */
    public static NativeCustomTemplateAd nativeCustomTemplateAd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        dismissAllowed = true;
        ActivityUtil.getInstance().setupStatusBar(this);
        // requestFeature has to run before setContentView, because the platform rejects it once
        // content has been set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dfp);
        initialise();
    }

    @Override
    protected void onDestroy() {
        active = false;
        DfpHandler.getInstance().setRunAd(true);
        if (isFinishing()) {
            nativeCustomTemplateAd = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (dismissAllowed) {
            nativeCustomTemplateAd.destroy();
            super.onBackPressed();
        }
    }

    @Override
    public boolean isActive() {
        return active;
    }

    private void initialise() {
        ImageView imageViewBackground = (ImageView) findViewById(R.id.imageView_background);
        ImageView imageViewClose = (ImageView) findViewById(R.id.imageView_close);
        ImageView imageViewIcon = (ImageView) findViewById(R.id.imageView_icon);
        TextView textViewTitle = (TextView) findViewById(R.id.textView_title);
        TextView textViewInfo = (TextView) findViewById(R.id.textView_info);
        Button buttonAction = (Button) findViewById(R.id.button_action);

        // String.valueOf turns a missing call-to-action text into the string "null", which lacks
        // the prefix, so the card stays dismissible. Example: "lock;Install" locks the card, and
        // after the replace below the button reads "Install".
        String buttonLabel = String.valueOf(nativeCustomTemplateAd.getText("calltoaction"));
        dismissAllowed = ObjectUtil.isNullOrEmpty(buttonLabel) ||  !buttonLabel.startsWith("lock;");
        if (dismissAllowed) {
            imageViewClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            buttonLabel = buttonLabel.replace("lock;", "");
            imageViewClose.setVisibility(View.GONE);
        }

        NativeAd.Image image = nativeCustomTemplateAd.getImage("image");
        Drawable drawable = image == null ? null : image.getDrawable();
        ImageUtils.loadImage(this, imageViewBackground, R.drawable.img_house_blur);
        imageViewIcon.setImageDrawable(drawable);
        textViewTitle.setText(nativeCustomTemplateAd.getText("heading"));
        textViewInfo.setText(nativeCustomTemplateAd.getText("body"));
        buttonAction.setText(buttonLabel);
        final String label = buttonLabel;
        buttonAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Objects.toString keeps a missing destination as null rather than "null", so it
                // falls into the close branch. A label of ok or okey, in any case, also closes the
                // card instead of following the link.
                String deepLink = Objects.toString(nativeCustomTemplateAd.getText("destination"), null);
                if (ObjectUtil.isNullOrEmpty(deepLink) || label.equalsIgnoreCase("ok") || label.equalsIgnoreCase("okey")) {
                    DfpActivity.this.onBackPressed();
                } else {
                    deepLink(deepLink);
                }
            }
        });

        // The impression is recorded once every view has been filled from the ad.
        nativeCustomTemplateAd.recordImpression();
    }

    private void deepLink(String deepLink) {
        DeepLinkUriTask task = new DeepLinkUriTask(this, Uri.parse(deepLink), new IUri() {
            @Override
            public void onTaskRequestResult(Uri uri) {
                // The task finishes asynchronously. If the activity was destroyed meanwhile,
                // active is false and the result is dropped.
                if (isActive()) {
                    LinkActionUtil.getInstance().nextIntent(DfpActivity.this, uri.toString());
                    onBackPressed();
                }
            }
        });
        task.execute();
    }
}

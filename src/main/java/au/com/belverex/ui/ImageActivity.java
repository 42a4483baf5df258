package au.com.belverex.ui;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import au.com.belverex.R;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.ViewUtil;

import com.squareup.picasso.Callback;

/**
 * Full-screen viewer for one image whose URL comes from the "param_item_value" extra.
 */
public class ImageActivity extends GABaseActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set full screen
        ActivityUtil.getInstance().showFullScreen(
                this,
                false,
                false,
                true
        );

        // Set up the user interface
        setContentView(R.layout.activity_image);

        // Initialise
        initialise();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Full-screen mode is applied again each time the window regains focus, with a different
        // second flag than in onCreate.
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Set immersive mode
            ActivityUtil.getInstance().showFullScreen(
                    this,
                    false,
                    true,
                    true
            );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Set status bar back
        ActivityUtil.getInstance().resetScreen(this, true);

        // Finish the activity
        delayFinish();
    }

    /**
     * Initialise
     */
    private void initialise() {
        // Cash the view
        final View loadingProgressBar = findViewById(R.id.progressBar_loading);
        final ImageView itemImageView = findViewById(R.id.imageView_item);
        final View xImageView = findViewById(R.id.imageView_x);

        // Get view size (screen)
        Point point = ViewUtil.getInstance().getSize(this);

        // Get intent value (Image URL)
        String imageUrl = getIntentValue();

        // Create Listener callback
        Callback callback = new Callback() {
            // Success and error end the same way. The spinner is removed and the close icon
            // appears even when loading fails, so the user can always leave.
            @Override
            public void onSuccess() {
                loadingImageDone(loadingProgressBar, itemImageView, xImageView);
            }

            @Override
            public void onError() {
                loadingImageDone(loadingProgressBar, itemImageView, xImageView);
            }
        };

        // Load the image
        ViewUtil.getInstance().loadImageCenterInside(
                this,
                itemImageView,
                imageUrl,
                -1,
                point.x,
                point.y,
                callback
        );

        // Add the listener
        xImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onBackPressed so the screen reset and delayed finish also run for
                // the close icon.
                onBackPressed();
            }
        });
    }

    /**
     * Loading image done
     *
     * @param progressBar Progress Bar object
     * @param imageView   Image view object
     * @param xImageView  X Image View object
     */
    private void loadingImageDone(View progressBar, View imageView, View xImageView) {
        // Update progress bar
        progressBar.setVisibility(View.GONE);

        // Show the image
        imageView.setVisibility(View.VISIBLE);

        // Show the x image view
        xImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Get Intent Value
     *
     * @return The image URL String
     */
    private String getIntentValue() {
        // Get intent extras
        Intent intent = getIntent();

        if (intent != null) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                return bundle.getString("param_item_value");
            }
        }

        // null when no intent extras exist; the loader then gets a null URL.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void resumeLastOperation() {
    }
}

package au.com.belverex.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import au.com.belverex.R;
import au.com.belverex.ui.adapters.ImageData;
import au.com.belverex.ui.adapters.ImageListAdapter;
import au.com.belverex.utils.ViewUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of images passed as a JSON list, with optional analytics settings taken from the same
 * extras.
 */
public class ImageGalleryActivity extends GABaseActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the user interface
        setContentView(R.layout.activity_image_gallery);

        // Setup the action bar
        setupActionBar();

        // Initialise
        initialise();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up button closes this screen directly.
        if (id == android.R.id.home) {
            // Close the activity
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Initialise
     */
    private void initialise() {
        // Cash the view
        RecyclerView recyclerView = findViewById(R.id.recyclerView_image_gallery);

        Resources resources = getResources();
        ViewUtil viewUtil = ViewUtil.getInstance();

        // Get screen width
        int screenWidth = viewUtil.getSize(this).x;

        // Get left and right padding
        int padding = recyclerView.getPaddingLeft() + recyclerView.getPaddingRight();

        // Get available width
        int availableWidth = screenWidth - padding;

        int imageSize = resources.getDimensionPixelSize(R.dimen.image_gallery_size);

        // The same small padding is used for both horizontal and vertical spacing between cells.
        int paddingSmall = resources.getDimensionPixelOffset(R.dimen.padding_default_small);

        int verticalPadding = resources.getDimensionPixelOffset(R.dimen.padding_default_small);

        // Each cell then gets availableWidth / numColumn pixels, with any remainder dropped. For
        // example, 1032 px across 3 columns gives 344 px cells.
        int numColumn = viewUtil.getColumnNumber(
                availableWidth,
                imageSize,
                paddingSmall
        );

        // Each column shares the available width equally
        int actualImageSize = availableWidth / numColumn;

        // Setup recycler view
        recyclerView.setHasFixedSize(true);

        // GridLayoutManager is used here, this will layout the elements
        GridLayoutManager layoutManager = new GridLayoutManager(this, numColumn);

        // Set layout manager to recycler view
        recyclerView.setLayoutManager(layoutManager);

        Bundle bundle = getBundle();
        List<ImageData> imageData = getIntentValue(bundle);

        // Width and height are both actualImageSize, so the cells are square.
        ImageListAdapter adapter = new ImageListAdapter(
                this,
                imageData,
                actualImageSize,
                actualImageSize,
                paddingSmall,
                verticalPadding,
                0,
                true
        );

        recyclerView.setAdapter(adapter);

        // Set Analytics info
        setAnalyticsInfo(bundle, adapter);
    }

    /**
     * Setup the action bar
     */
    private void setupActionBar() {
        // getActionBar() may return null depending on the theme, hence the check below.
        ActionBar actionBar = getActionBar();

        // Set title
        setTitle(R.string.label_all_photos);

        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Get data bundle
     *
     * @return The data bundle, null if not present
     */
    private Bundle getBundle() {
        // Get intent extras
        Intent intent = getIntent();

        return intent != null ? intent.getExtras() : null;
    }

    /**
     * Get Intent Value list
     *
     * @param bundle Data Bundle
     * @return The list
     */
    private List<ImageData> getIntentValue(Bundle bundle) {
        // Stays null when there are no extras. Gson also returns null if the JSON extra is
        // missing.
        List<ImageData> list = null;

        if (bundle != null) {
            String itemJsonData = bundle.getString("param_item_json_data");

            Gson gson = new Gson();
            // The TypeToken keeps the element type, which a plain List class would lose to
            // erasure.
            Type listType = new TypeToken<ArrayList<ImageData>>(){}.getType();

            list = gson.fromJson(itemJsonData, listType);
        }

        return list;
    }

    /**
     * Set Analytics info
     *
     * @param bundle  Data Bundle
     * @param adapter ImageListAdapter object
     */
    private void setAnalyticsInfo(Bundle bundle, ImageListAdapter adapter) {
        if (bundle != null) {
            String screen = bundle.getString("param_screen_name");
            // Missing resource IDs default to 0.
            int categoryResId = bundle.getInt("param_category_res_id", 0);
            int actionResId = bundle.getInt("param_action_res_id", 0);

            adapter.setAnalyticsInfo(
                    screen,
                    categoryResId,
                    actionResId,
                    null
            );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void resumeLastOperation() {
    }
}

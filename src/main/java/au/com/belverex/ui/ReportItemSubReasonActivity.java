/*
 * Shows the sub-reasons of one report reason as a tappable list and forwards the chosen one to
 * ReportItemMessageActivity. onCreate reads the item id, the item type and a JSON-encoded
 * ReportReason from the launching intent. It then builds the list from the reason's SimpleItem
 * map, with a header row in front. A tap maps the row back to its map key and starts the message
 * screen for a result. An OK or RESULT_CLOSE result is passed back to this screen's caller before
 * it finishes, so the whole report chain closes together.
 */
package au.com.belverex.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.ReportReason;
import au.com.belverex.api.data.SimpleItem;
import au.com.belverex.ui.adapters.SimpleListAdapter;
import au.com.belverex.utils.ObjectUtil;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportItemSubReasonActivity extends GABaseActivity
{
    private ReportReason    reportReason;
    private String          itemId;
    private String          itemType;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report_item);

        setupActionBar();

        // Must run before initialise, which reads reportReason and itemType set here.
        intentData();

        initialise();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == AppConstants.REQUEST_CODE_REPORT)
        {
            // AppConstants.RESULT_CLOSE: the report flow was closed from a later screen
            if(resultCode == Activity.RESULT_OK || resultCode == AppConstants.RESULT_CLOSE)
            {
                // Forwarding the same code and data lets each screen in the chain finish in turn;
                // any other result, such as the user backing out, leaves this list open for
                // another choice.
                setResult(resultCode, data);
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.close, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if(id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        else if(id == R.id.action_close)
        {
            // A caller that handles results like onActivityResult above also finishes on this
            // code, so the close button ends the whole report flow rather than just this screen.
            setResult(AppConstants.RESULT_CLOSE, null);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupActionBar()
    {
        ActionBar actionBar = getActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_green)));
            actionBar.setTitle(R.string.label_report);
        }
    }

    private void intentData()
    {
        Bundle bundle = getIntent().getExtras();

        // Expects the launching intent to carry extras; item id and type fall back to null when
        // those keys are absent.
        itemId          = bundle.getString("param_item_id", null);
        itemType        = bundle.getString("param_item_type", null);
        String json     = bundle.getString("param_item_json_data");

        // Parses the JSON string into a ReportReason, whose SimpleItem map initialise reads to
        // build the rows.
        reportReason = new Gson().fromJson(json, ReportReason.class);
    }

    private void initialise()
    {
        ListView listView = (ListView) findViewById(R.id.listView_report);

        final Map<String, SimpleItem> simpleItemMap = reportReason.getSimpleItemMap();
        // Row order comes from the map's value iteration, while the click handler maps back
        // through keySet of the same map. This relies on both views iterating in matching order
        // while the map is unchanged.
        final List<SimpleItem> simpleItemList = new ArrayList<SimpleItem>(simpleItemMap.values());

        String title = String.format(getString(R.string.label_whats_wrong_with_this), itemType);
        // The header row at position 0 shifts every reason row down by one, so the first reason
        // sits at position 1.
        simpleItemList.add(0, new SimpleItem(title));

        listView.setAdapter(new SimpleListAdapter(this, simpleItemList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Set<String> keySet = simpleItemMap.keySet();
                // Subtracting one undoes the header offset, so tapping position 1 asks for key
                // index 0.
                String itemKey = ObjectUtil.getKey(keySet, position - 1);

                intentReportItemMessageActivity(itemKey);
            }
        });
    }

    private void intentReportItemMessageActivity(String itemKey)
    {
        Intent intent = new Intent(this, ReportItemMessageActivity.class);

        intent.putExtra("param_item_id", itemId);
        intent.putExtra("param_item_type", itemType);
        intent.putExtra("param_item_key", itemKey);
        // Started for a result so that onActivityResult can pass the outcome back down the chain.
        startActivityForResult(intent, AppConstants.REQUEST_CODE_REPORT);
    }

    @Override
    protected void resumeLastOperation()
    {
    }
}

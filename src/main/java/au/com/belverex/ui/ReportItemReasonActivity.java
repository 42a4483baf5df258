/*
 * First step of the report flow: lists the reasons an item can be reported for and routes the
 * choice. intentData reads the item id and type and rebuilds a ReportItem from the JSON extra with
 * Gson; initialise lists that item's reason map values under a title row. A reason with
 * sub-reasons goes to ReportItemSubReasonActivity as JSON; any other reason goes to
 * ReportItemMessageActivity with its map key. Both screens are started with
 * AppConstants.REQUEST_CODE_REPORT, so an OK or close result from them ends this screen too.
 */
package au.com.belverex.ui;

import android.app.ActionBar;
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
import au.com.belverex.api.data.ReportItem;
import au.com.belverex.api.data.ReportReason;
import au.com.belverex.ui.adapters.ReportListAdapter;
import au.com.belverex.utils.ObjectUtil;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReportItemReasonActivity extends GABaseActivity {

    private String itemId ;
    private String itemType ;
    private ReportItem reportItem ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_item);

        setupActionBar();

        intentData();

        initialise();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode)
        {
            // As in the other report screens, an OK or close (AppConstants.RESULT_CLOSE) result
            // from the next step is passed up and this screen finishes. Other results leave the
            // list open.
            case AppConstants.REQUEST_CODE_REPORT:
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
            case android.R.id.home:
                // Up acts as back, so the caller gets neither OK nor RESULT_CLOSE.
                onBackPressed();
                return true ;

            case R.id.action_close:
                // AppConstants.RESULT_CLOSE is read by the report screens that started this one as
                // the signal to close the whole flow.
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
        String json = bundle.getString("param_item_json_data");
        // Precondition: the caller must supply this JSON, because initialise reads the reason map
        // from the resulting ReportItem.
        reportItem = new Gson().fromJson(json , ReportItem.class) ;
    }

    private void initialise() {
        ListView listView = (ListView) findViewById(R.id.listView_report);
        final HashMap<String , ReportReason> reasons = reportItem.getReportReasonHashMap() ;
        // values() and keySet() of the same unmodified HashMap iterate in matching order, which is
        // what lets intentNext find a reason's key from its list position.
        final List<ReportReason > list = new ArrayList<ReportReason >(reasons.values());

        String title = String.format(getString(R.string.label_whats_wrong_with_this), itemType);
        // The title row at index 0 shifts every reason down by one. For keys in order a, b, c the
        // list is title, A, B, C, and a tap at position 2 gives B and key index 1, which is b.
        list.add(0 , new ReportReason(title));

        final ReportListAdapter adapter = new ReportListAdapter(this , list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ReportReason reportReason = adapter.getItem(position);
                intentNext(reasons , reportReason , position);
            }
        });
    }

    private void intentNext(HashMap<String , ReportReason> reasons , ReportReason reason , int position) {
        // hasSubReason picks the branch: a reason with sub-reasons needs a further choice before
        // any message is entered.
        if(reason.hasSubReason() == true) {
            intentReportItemSubReasonActivity(reason);
        } else {
            // The key is looked up by the clicked position, less the title row, in the map's key order.
            String key = ObjectUtil.getKey(reasons.keySet() , position - 1);
            intentReportItemMessageActivity(key);
        }
    }

    private void intentReportItemMessageActivity(String reasonKey) {
        Intent intent = new Intent(this , ReportItemMessageActivity.class) ;
        intent.putExtra("param_item_id" , itemId);
        intent.putExtra("param_item_type" , itemType);
        intent.putExtra("param_item_key" , reasonKey);
        startActivityForResult(intent, AppConstants.REQUEST_CODE_REPORT);
    }

    private void intentReportItemSubReasonActivity(ReportReason reason) {
        // The whole reason travels as JSON under the same extra key this screen reads its own
        // ReportItem from, and no reason key is sent on this branch.
        String json = new Gson().toJson(reason);

        Intent intent = new Intent(this , ReportItemSubReasonActivity.class) ;
        intent.putExtra("param_item_id" , itemId);
        intent.putExtra("param_item_type" , itemType);
        intent.putExtra("param_item_json_data" , json);
        startActivityForResult(intent , AppConstants.REQUEST_CODE_REPORT);
    }

    @Override
    protected void resumeLastOperation() {

    }
}

/*
 * Shows the accounts that thanked a post or a reply. onCreate reads the post id and reply flag
 * from extras and calls showThankers, which hides the list behind a progress bar and asks
 * PostThankHandler for the thankers. On success the response is converted into ItemData rows for a
 * HeaderListAdapter titled with the thanks-by label. Tapping a row opens that account's screen.
 */
package au.com.belverex.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.PostThankersData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.PostThankHandler;
import au.com.belverex.ui.adapters.HeaderListAdapter;
import au.com.belverex.ui.adapters.ItemData;
import au.com.belverex.utils.IntentUtil;

import java.util.ArrayList;

public class PostThankersActivity extends GABaseActivity {

    /**
     * Extra keys callers use to pass the id and whether it belongs to a reply; missing values
     * default to "" and false.
     */
    public static final String PARAM_POST_ID = "paramPostId";
    public static final String PARAM_IS_REPLY = "paramIsReply" ;

    private ListView listThankers;
    private HeaderListAdapter adapter ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_thankers);

        Bundle bundle = getIntent().getExtras();
        String postId = bundle.getString(PARAM_POST_ID, "");
        boolean isReply = bundle.getBoolean(PARAM_IS_REPLY, false);

        listThankers = (ListView) findViewById(R.id.listViewThankers);

        View cancelButton = findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        showThankers(postId ,isReply);
    }

    private void showThankers(String postId , boolean isReply) {
        showProgress();
        PostThankHandler.getThankers(getApplicationContext() ,postId ,isReply ,new ApiCallback(){

            @Override
            public void onSuccess(Data data) {
                if(isActive()) {
                    // The adapter is kept in a field so the click listener can map a tapped
                    // position back to its ItemData.
                    adapter = new HeaderListAdapter(getApplicationContext() , convertData((PostThankersData)data) , getResources().getString(R.string.thanks_by), false);
                    listThankers.setAdapter(adapter);

                    listThankers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            ItemData itemData  = adapter.getItem(position) ;
                            onItemClicked(itemData);
                        }
                    });
                    // The progress bar is hidden only after the adapter is set, so the list is
                    // revealed with its rows already in place.
                    hideProgress();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                if(isActive()) {
                    hideProgress();
                    // A null error message still clears the progress bar but shows no dialog.
                    if(errorMessage == null) {
                        return ;
                    }
                    BasicErrorHandler.displayMessage(PostThankersActivity.this , errorCode , errorMessage);
                }
            }
        });
    }

    @Override
    protected void resumeLastOperation() {

    }

    private void hideProgress(){
		View progressBar = findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE) ;

		View mainLayout = findViewById(R.id.rootLayout) ;
		mainLayout.setVisibility(View.VISIBLE) ;
	}
	
	private void showProgress() {
		View progressBar = findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE) ;
		
		View mainLayout = findViewById(R.id.rootLayout) ;
		mainLayout.setVisibility(View.GONE) ;
	}

    /**
     * Builds one ItemData per thanker, in response order, from its id, name, small avatar URL and
     * type. An empty items array gives an empty list.
     */
    private ArrayList<ItemData> convertData(PostThankersData postThankersData) {
        ArrayList<ItemData> items = new ArrayList<ItemData>() ;
        AccountBasicsData[] thankers = postThankersData.getData().getItems();

        ItemData data ;

        for (int ii = 0; ii < thankers.length; ii++) {
            data = new ItemData();
            data.setId(thankers[ii].getId());
            data.setText(thankers[ii].getName());
            data.setImageUrl(thankers[ii].getAvatar().getSmall());
            data.setType(thankers[ii].getType());

            items.add(data);
        }

        return items ;
    }

    private void onItemClicked(ItemData itemData) {
        // Opens the account screen for the row's id, passing false as the flag.
        IntentUtil.getInstance().accountActivity(PostThankersActivity.this , itemData.getId() , false);
    }

}

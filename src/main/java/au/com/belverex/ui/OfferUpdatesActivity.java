/*
 * Shows one item's offer and update posts as a paged list, fetched with
 * BusinessHandler.getBusinessOfferUpdateList for the item id in the launch extras. initialise
 * reads the extras, wires pull-to-refresh and scroll-to-end paging, then requests the first page.
 * Each response goes through setupListWithData, which fills or extends the FeedListAdapter and
 * stores the next page's start token in startIndex. loadGeneration lets a refresh discard page
 * responses that arrive late. Edits made on the post detail screen return through onActivityResult
 * and update one adapter row.
 */
package au.com.belverex.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.GetFeedData;
import au.com.belverex.api.data.PostData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.BusinessHandler;
import au.com.belverex.callback.ISimpleTask;
import au.com.belverex.type.TaskNotification;
import au.com.belverex.ui.adapters.FeedListAdapter;
import au.com.belverex.ui.post.PostDetailActivity;
import au.com.belverex.utils.ObjectUtil;

import com.google.gson.Gson;

import org.apache.http.HttpStatus;

import java.util.ArrayList;

public class OfferUpdatesActivity extends GABaseFragmentActivity implements
		FeedListAdapter.PostDetailListener {

	// extras
	private String startIndex;
	/**
	 * Read from the "param_item_flag" extra (false when there are no extras) and sent unchanged
	 * with every page request.
	 */
	private boolean validOffersOnly;
	/**
	 * Bumped by each reset load. A callback applies its data only if the counter still holds the
	 * value it captured, so a next-page response that arrives after a pull-to-refresh is dropped
	 * and cannot be appended to the fresh list.
	 */
	private int loadGeneration;

	// UI
	private View progressBar;
	private TextView errorTextView;
	private SwipeRefreshLayout listSwipeRefreshLayout;
	private ListView offerUpdatesListView;
	private FeedListAdapter feedListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offer_updates);
		setupActionBar();
		initialise();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// AppConstants.REQUEST_CODE_DETAIL is the request code used by intentPostDetails, so only
		// results from the post detail screen are handled here.
		if (requestCode == AppConstants.REQUEST_CODE_DETAIL) {
			// The extra keys match those written by intentPostDetails. If the position extra is
			// missing, the returned post is applied to row 0.
			if (resultCode == Activity.RESULT_OK) {
				final String postDataJson = data.getExtras().getString(
						"postDataJsonParam", "");
				final PostData postData = new Gson().fromJson(postDataJson,
						PostData.class);

				final int position = data.getExtras().getInt(
						"param_position", 0);
				// Only the returned row is updated; the list is not reloaded from the server.
				feedListAdapter.refresh(postData, position);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// ================================================================
	// INITIALISATION METHODS
	// ================================================================
	private void initialise() {
		progressBar = findViewById(R.id.progressBar);
		errorTextView = (TextView) findViewById(R.id.textView_error);

		final Bundle bundle = getBundle();
		// With no extras the item id stays null, and the first loadData call then shows the
		// generic error screen without sending a request.
		final String itemId = initialiseIntent(bundle) ? bundle
				.getString("param_item_id") : null;

		initialiseSwipeRefresh(itemId);
		initialiseList(itemId);
		// The first load is a reset, so it creates the adapter and shows the list.
		loadData(itemId, true);
	}

	private void initialiseSwipeRefresh(final String itemId) {
		listSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_list);
		listSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A refresh always restarts from the first page and replaces the list contents
				// instead of appending to them.
				loadData(itemId, true);
			}
		});
	}

	private void initialiseList(final String itemId) {
		offerUpdatesListView = (ListView) findViewById(R.id.listView_offer_updates);
		offerUpdatesListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// True when the last row is on screen; for example, first 10 plus 5 visible equals
				// 15 total. onScroll fires many times, but loadData clears startIndex as soon as
				// it sends a request, so only one next-page request is made until a response
				// supplies a new token.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					if (!ObjectUtil.isNullOrEmpty(startIndex)) {
						showLoadingProgress();
						loadData(itemId, false);
					}
				}
			}
		});

		offerUpdatesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked list position is mapped through the adapter's getOffsetPosition
				// before the detail screen is opened.
				final int offsetPostion = feedListAdapter
						.getOffsetPosition(position);
				feedListAdapter.startPostDetailActivity(offsetPostion, false);
			}
		});
	}

	// ================================================================
	// UI METHODS
	// ================================================================
	private void showLoadingProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}

	private void hideLoadingProgress() {
		progressBar.setVisibility(View.GONE);
		// Also stops the pull-to-refresh spinner, so one call ends either kind of loading.
		listSwipeRefreshLayout.setRefreshing(false);
	}

	private void showList() {
		listSwipeRefreshLayout.setVisibility(View.VISIBLE);
	}

	private void hideList() {
		listSwipeRefreshLayout.setVisibility(View.GONE);
	}

	private void showError(String errorMessage) {
		// A null or empty message falls back to the generic "something went wrong" text.
		if (ObjectUtil.isNullOrEmpty(errorMessage)) {
			errorMessage = getString(R.string.label_oops_something_went_wrong);
		}

		hideLoadingProgress();
		hideList();
		errorTextView.setText(errorMessage);
		errorTextView.setVisibility(View.VISIBLE);
	}

	// ================================================================
	// DATA METHODS
	// ================================================================
	private void loadData(final String itemId, final boolean resetList) {
		// Without an item id no request is made, and the error screen replaces the list.
		if (ObjectUtil.isNullOrEmpty(itemId)) {
			showError(null);
		} else {
			// a reset always requests the first page, and a page asked for before it is dropped
			final int generation = resetList ? ++loadGeneration : loadGeneration;
			BusinessHandler.getBusinessOfferUpdateList(this, itemId,
					resetList ? null : startIndex, validOffersOnly, new ApiCallback() {

						@Override
						public void onSuccess(Data data) {
							if (generation == loadGeneration) {
								setupListWithData(data, resetList);
							}
						}

						@Override
						public void onFailure(int statusCode, String message) {
							// Server text is shown only for 400 and 403. Other codes get the
							// generic text on the full error screen, which is used only when no
							// rows are shown yet; otherwise the list stays and BasicErrorHandler
							// reports the failure.
							if (isActive()) {
								final boolean listEmpty = feedListAdapter == null
										|| feedListAdapter.isEmpty();
								if (listEmpty) {
									String errorMessage = null;
									switch (statusCode) {
									case HttpStatus.SC_BAD_REQUEST:
									case HttpStatus.SC_FORBIDDEN:
										errorMessage = message;
										break;

									default:
										break;
									}
									showError(errorMessage);
								} else {
									hideLoadingProgress();
									BasicErrorHandler.displayMessage(
											OfferUpdatesActivity.this,
											statusCode, message);
								}
							}

						}
					});
			// Clearing the token here stops the scroll listener from repeating the same page
			// request. It also means that when a response carries no next link, paging stops.
			startIndex = null;
		}
	}

	/**
	 * Fills the list with the loaded feed items and keeps the start index of
	 * the next page.
	 * 
	 * @param dataItem
	 *            loaded feed data
	 * @param resetList
	 *            whether the items replace the current list
	 */
	private void setupListWithData(final Data dataItem,
			final boolean resetList) {

		if (isActive()) {
			hideLoadingProgress();

			ArrayList<PostData> listItems = null;
			if (dataItem != null) {
				// The cast assumes this call always yields GetFeedData.
				final GetFeedData getFeedData = (GetFeedData) dataItem;
				final GetFeedData.FeedData feedData = getFeedData.getData();
				if (feedData != null) {
					listItems = feedData.getItems();

					if (listItems != null && !listItems.isEmpty()) {
						// The next link is a URL, and only its "start" query value is kept; a link
						// ending "?start=20" sets startIndex to "20". An empty page leaves the
						// token null, which ends paging.
						final String loadNumberStartItem = feedData.getNext();
						if (!ObjectUtil.isNullOrEmpty(loadNumberStartItem)) {
							final Uri uri = Uri.parse(loadNumberStartItem);
							final String startQuery = uri
									.getQueryParameter("start");
							startIndex = startQuery;
						}
					}
				}
			}

			if (listItems != null && !listItems.isEmpty()) {
				// The adapter is created on the first non-empty result, attached to the list, and
				// the list is made visible; later results reuse it.
				if (feedListAdapter == null) {
					feedListAdapter = new FeedListAdapter(this, listItems,
							8,
							true);
					feedListAdapter.setPostDetailListener(this);
					feedListAdapter.setExceptionCallback(new ISimpleTask() {

						@Override
						public void onTaskRequestResult(TaskNotification result) {
							if (result == TaskNotification.Exception) {
								// An exception reported by the adapter replaces the list with the
								// "oops" error screen.
								exceptionOccurred();
							}
						}
					});

					offerUpdatesListView.setAdapter(feedListAdapter);
					showList();
				} else {
					// A reset replaces the rows; a next-page load appends them.
					if (resetList) {
						feedListAdapter.setmData(listItems);
					} else {
						feedListAdapter.appendData(listItems);
					}
				}
			} else {
				// An empty result shows the "no offers or updates" error only when nothing is
				// listed yet; otherwise the current rows stay.
				final boolean listEmpty = feedListAdapter == null
						|| feedListAdapter.getCount() == 0;
				if (listEmpty) {
					showError(getString(R.string.label_business_not_posted_offers_updates));
				}
			}
		}
	}

	private void exceptionOccurred() {
		showError(getString(R.string.label_oops));
	}

	// ================================================================
	// UI
	// ================================================================
	private void setupActionBar() {
		final ActionBar actionBar = getActionBar();
		setTitle(R.string.label_offers_updates);
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	// ================================================================
	// PRIVATE HELPER METHODS
	// ================================================================
	private Bundle getBundle() {
		// Returns null when there is no launch intent or it has no extras.
		Bundle bundle = null;
		final Intent intent = getIntent();
		if (intent != null) {
			bundle = intent.getExtras();
		}
		return bundle;
	}

	/**
	 * Returns true only when extras exist. It also resets validOffersOnly to false first, so a
	 * missing bundle leaves the flag off.
	 */
	private boolean initialiseIntent(Bundle bundle) {
		boolean initialiseUi = false;
		validOffersOnly = false;
		if (bundle != null) {
			initialiseUi = true;
			validOffersOnly = bundle
					.getBoolean("param_item_flag");
		}
		return initialiseUi;
	}

	/**
	 * Sends the post as Gson JSON with its position under the same keys onActivityResult reads
	 * back, using the request code that method checks.
	 */
	private void intentPostDetails(final PostData postData, final int position,
			final boolean showReplyPage) {
		final Intent intent = new Intent(this, PostDetailActivity.class);
		intent.putExtra("postDataJsonParam",
				new Gson().toJson(postData));
		intent.putExtra("param_reply_click", showReplyPage);
		intent.putExtra("param_position", position);
		startActivityForResult(intent,
				AppConstants.REQUEST_CODE_DETAIL);
	}

	/**
	 * Called by the adapter through PostDetailListener. forumType is not used here.
	 */
	@Override
	public void showDetail(PostData postData, int position,
			int forumType, boolean showReplyPage) {
		intentPostDetails(postData, position, showReplyPage);
	}
}

/*
 * Shows an organisation confirmation screen: a logo, name, description and a sentence with the
 * name in bold. The details come either from an OrganisationHandler request, when the extras carry
 * an item id, or directly from name, description and avatar extras. showOrganisation is the only
 * path to the content view, and it also marks the launching notification as read. showError and
 * showContent switch between the progress, error and scroll views.
 */
package au.com.belverex.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.PostData;
import au.com.belverex.api.data.SingleOrganisationData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.OrganisationHandler;
import au.com.belverex.utils.ActivityUtil;
import au.com.belverex.utils.ObjectUtil;

import com.squareup.picasso.Picasso;

import org.apache.http.HttpStatus;

public class OrganisationCreatedActivity extends GABaseFragmentActivity {

	private View loadingProgressBarView;
	private TextView errorTextView;
	private View contentScrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_organisation_created);
		setupActionBar();
		initialise();
	}

	private void initialise() {
		errorTextView = (TextView) findViewById(R.id.textView_error);
		loadingProgressBarView = findViewById(R.id.progressBar_loading);
		contentScrollView = findViewById(R.id.scrollView);

		final Intent intent = getIntent();
		if (intent == null) {
			// A missing intent or missing extras ends on the generic error screen.
			showError(null);
		} else {
			final Bundle bundle = intent.getExtras();
			if (bundle == null) {
				showError(null);
			} else {
				final String businessId = bundle
						.getString("param_item_id");
				final String notificationId = bundle
						.getString("param_notification_id");
				// The notification id is passed to setNotificationId before either branch runs,
				// ahead of the markNotificationAsRead call in showOrganisation.
				setNotificationId(notificationId);

				// A non-empty business id takes priority; the name, description and avatar extras
				// are read only when it is absent.
				if (!ObjectUtil.isNullOrEmpty(businessId)) {
					requestData(businessId);
				} else {
					final String itemName = bundle
							.getString("param_item_name");
					final String itemDescription = bundle
							.getString("param_item_description");
					final String avatar = bundle
							.getString("param_avatar");
					showOrganisation(itemName, itemDescription, avatar);
				}
			}
		}
	}

	private void requestData(String businessId) {
		OrganisationHandler.getOrganisation(this, businessId,
				new ApiCallback() {

					@Override
					public void onSuccess(Data data) {
						if (isActive()) {
							// The cast assumes a SingleOrganisationData response. Name and
							// description are HTML-decoded and the medium logo is used; the extras
							// path gets no decoding.
							final PostData.OrganisationData organisationData = ((SingleOrganisationData) data)
									.getData();
							final String itemName = ObjectUtil
									.decodeHtml(organisationData.getName());
							final String itemDescription = ObjectUtil
									.decodeHtml(organisationData
											.getDescription());
							final String avatar = organisationData.getLogo()
									.getMedium();
							showOrganisation(itemName, itemDescription, avatar);
						}
					}

					@Override
					public void onFailure(int statusCode, String message) {
						if (isActive()) {
							String errorMessage = null;
							// Only 400 and 403 show the server message; any other failure shows
							// the generic text.
							switch (statusCode) {
							case HttpStatus.SC_BAD_REQUEST:
							case HttpStatus.SC_FORBIDDEN:
								errorMessage = message;
								break;

							default:
								break;
							}
							showError(errorMessage);
						}

					}
				});
	}

	private void showOrganisation(String itemName, String itemDescription,
			String avatar) {
		// An empty name counts as a failure, even if a description or avatar was supplied.
		if (ObjectUtil.isNullOrEmpty(itemName)) {
			showError(null);
		} else {
			final ImageView imageAvatar = (ImageView) findViewById(R.id.imageAvatar);
			final TextView titleText = (TextView) findViewById(R.id.titleText);
			final TextView descriptionText = (TextView) findViewById(R.id.descriptionText);
			final TextView bottomText = (TextView) findViewById(R.id.bottomText);

			// With no avatar URL, the layout's own image is left in place.
			if (!ObjectUtil.isNullOrEmpty(avatar)) {
				// set avatar
				Picasso.with(this).load(avatar).into(imageAvatar);
			}

			titleText.setText(itemName);
			descriptionText.setText(itemDescription);

			String text = "Keep an eye out for updates from " + itemName
					+ " in your suburb hub.";
			SpannableString spanString = new SpannableString(text);
			// Bolds the first occurrence of the name in the sentence. The fixed prefix is 33
			// characters, so for "Cafe" the span covers indexes 33 to 37.
			spanString.setSpan(new StyleSpan(Typeface.BOLD),
					text.indexOf(itemName), (text.indexOf(itemName) + itemName
							.length()), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

			bottomText.setText(spanString);

			// The notification is marked read only once the content has actually been shown.
			showContent();
			markNotificationAsRead();
		}
	}

	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
					.getColor(R.color.main_green)));
			// The bar gets a green background and no title.
			actionBar.setTitle(null);
		}
	}

	private void showContent() {
		loadingProgressBarView.setVisibility(View.GONE);
		errorTextView.setVisibility(View.GONE);
		contentScrollView.setVisibility(View.VISIBLE);
	}

	private void showError(String errorMessage) {
		if (ObjectUtil.isNullOrEmpty(errorMessage)) {
			errorMessage = getString(R.string.label_oops_something_went_wrong);
		}

		errorTextView.setText(errorMessage);
		loadingProgressBarView.setVisibility(View.GONE);
		contentScrollView.setVisibility(View.GONE);
		errorTextView.setVisibility(View.VISIBLE);
	}

	// ================================================================
	// OVERRIDE METHODS
	// ================================================================
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button is routed through onBackPressed, so both exits use the same
			// ActivityUtil path.
			onBackPressed();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		ActivityUtil.getInstance().onBackPressed(this);
	}
}

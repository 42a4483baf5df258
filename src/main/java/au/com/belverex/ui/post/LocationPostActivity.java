/*
 * Lets the user choose a location for a post, either from the device's last known position turned
 * into an address by the geocoder or by typing into an address autocomplete field, and hands the
 * choice back to the calling activity. onCreate builds the Google API client, onResume connects it
 * and onStop disconnects it. Once connected, setLocationView checks the location permission and
 * either fills in the address or shows the manual-entry panel with a tappable grant-permission
 * link. Two panels, manual entry and preset address, are swapped so only one shows, and the map is
 * re-anchored below whichever is visible.
 */
package au.com.belverex.ui.post;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.belverex.R;
import au.com.belverex.api.data.LookupAddressData;
import au.com.belverex.callback.IPermissionResult;
import au.com.belverex.type.DevicePermission;
import au.com.belverex.type.DevicePermissionRequest;
import au.com.belverex.ui.GABaseFragmentActivity;
import au.com.belverex.ui.login.adapters.AddressAutoCompleteAdapter;
import au.com.belverex.utils.ObjectUtil;
import au.com.belverex.utils.PermissionManager;
import au.com.belverex.utils.text.LinkTouchMovementMethod;
import au.com.belverex.utils.text.TouchableSpan;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationPostActivity extends GABaseFragmentActivity 
	implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
	AdapterView.OnItemClickListener, AddressAutoCompleteAdapter.OnAutocompleteListener {
	
	/**
	 * Both coordinates stay 0 until getLastLocation returns a non-null location, and they are
	 * returned only alongside a non-empty preset address.
	 */
	private double longitude = 0;
	private double latitude = 0;
	private GoogleApiClient mGoogleApiClient;
	private GoogleMap map;
	private RelativeLayout layoutLocationEnter;
	private RelativeLayout layoutLocationPreset;
	private SupportMapFragment fragment = null;
	private TextView textLocation;
	private TextView enterLocationTitleTextView;
	private AutoCompleteTextView autoCompView;
	private View enterLocationCloseButton;
	/**
	 * Text returned by the next action: built from the geocoder result, or replaced by the
	 * autocomplete text when the entry panel is visible at submit.
	 */
	private String addressText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_location_post);	
		setupActionBar();
		textLocation = (TextView) findViewById(R.id.locationAddress);
		enterLocationTitleTextView = (TextView)findViewById(R.id.enterLocationTitle);
		layoutLocationEnter = (RelativeLayout) findViewById(R.id.layoutLocationEnter);
		layoutLocationPreset = (RelativeLayout) findViewById(R.id.layoutLocationPreset);
		enterLocationCloseButton = findViewById(R.id.buttonEnterLocationClose);
		initAutocomplete();
		enterLocationCloseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Keeps an address already shown in the preset panel, or tries a fresh lookup if
				// the preset text is empty.
				setCurrentLocationAddress();
			}
		});
		View linear = findViewById(R.id.layoutLocationPreset);
		linear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the preset panel switches to manual entry with its close button shown,
				// so the user can go back to the preset address.
				showEnterLocation(true);
			}
		});
		final View linear2 = findViewById(R.id.buttonPresetLocationClose);
		linear2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showEnterLocation(true);
			}
		});
		// The client carries only the location API; onConnected starts the lookup, so
		// getLastLocation in setLocationAddress runs only after a connection.
		mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
		FragmentManager fm = getSupportFragmentManager();

		if (fragment == null) {
		    fragment = SupportMapFragment.newInstance();
		    // commitAllowingStateLoss lets the map fragment be added even if the activity state
		    // has already been saved.
		    fm.beginTransaction().replace(R.id.map, fragment).commitAllowingStateLoss();
		}
	}
	
	private void initAutocomplete() {
		autoCompView = (AutoCompleteTextView) findViewById(R.id.autocomplete);
		// Suggestions come from the adapter; the listener callbacks it fires are empty in this
		// activity.
		AddressAutoCompleteAdapter adapter = new AddressAutoCompleteAdapter(this, R.layout.autocomplete_item_location);
		adapter.setOnAutocompleteListener(this);
        autoCompView.setAdapter(adapter);
        autoCompView.setOnItemClickListener(this);
	}
	
	private void hideEnterLocation()
	{
		layoutLocationEnter.setVisibility(View.GONE);
		layoutLocationPreset.setVisibility(View.VISIBLE);
		// A fresh MATCH_PARENT params object drops the map's previous BELOW rule, so the map sits
		// only under the preset panel.
		RelativeLayout.LayoutParams params = getLayoutParams();
		params.addRule(RelativeLayout.BELOW, layoutLocationPreset.getId());
		findViewById(R.id.map).setLayoutParams(params);;
		
	}
	
	private void showEnterLocation(boolean showCloseButton)
	{
		layoutLocationEnter.setVisibility(View.VISIBLE);
		layoutLocationPreset.setVisibility(View.GONE);
		// Callers pass false when no preset address is available, so the user cannot close the
		// entry panel into an empty preset view.
		enterLocationCloseButton.setVisibility((showCloseButton)? View.VISIBLE : View.GONE);
		RelativeLayout.LayoutParams params = getLayoutParams();
		params.addRule(RelativeLayout.BELOW, layoutLocationEnter.getId());
		findViewById(R.id.map).setLayoutParams(params);;
		
	}

	@Override
	public void autocompleteStarted() {
	}

	@Override
	public void autocompleteFinished(LookupAddressData data) {
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {  
		// Picking a suggestion only dismisses the keyboard; the chosen text stays in the field and
		// is read when next is pressed.
		hideKeyboard();
	}

	private void hideKeyboard() {
	    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(autoCompView.getWindowToken(), 0);
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        // Connect the client.
        if (mGoogleApiClient.isConnected()) {
        	setLocationView();
        } else {
	        mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() 
    {
		super.onStop();
        // Disconnecting on stop pairs with the connect in onResume, which reconnects when the
        // activity returns.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

	@Override
	public void onConnected(Bundle arg0) {
		setLocationView();
	}
	
	private void setLocationView()
	{
		PermissionManager permMgr = PermissionManager.getInstance();
		// Check if the permission was granted
		if (permMgr.hasPermission(this, DevicePermission.LocationPost))
		{
			// Yes
			enterLocationTitleTextView.setText(R.string.enter_location_desc);
			// Goes through setCurrentLocationAddress so an address already on screen is kept
			// rather than looked up again.
			setCurrentLocationAddress();
		}
		else
		{
			setGrantLocationPermission();
			showEnterLocation(false);
		}
	}
	
	private void setGrantLocationPermission()
	{
		String accessNaboText = getString(R.string.label_grant_nabo_access);
		String text = String.format(getString(R.string.label_or_enter_location), accessNaboText);
		// The link span covers only the inserted label; for a label of length 5 found at index 10,
		// the span runs from 10 to 15.
		int start = text.indexOf(accessNaboText);
		int end = start + accessNaboText.length();
		Resources res = getResources();
		int linkColor = res.getColor(R.color.main_green);
		int linkColorPressed = res.getColor(R.color.main_green_pressed);
		TouchableSpan span = new TouchableSpan(linkColor, linkColorPressed, true, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only a Granted result triggers a lookup; any other result leaves the entry panel
				// as it is.
				PermissionManager.getInstance().requestPermission(LocationPostActivity.this, DevicePermission.LocationPost, new IPermissionResult()
				{
					@Override
					public void onRequestPermissionsResult(DevicePermissionRequest result) throws SecurityException
					{
						if (result == DevicePermissionRequest.Granted)
						{
							setLocationAddress();
						}
					}
				});	
			}
		}
		);
		SpannableString spanString = new SpannableString(text);
		spanString.setSpan(span, start, end, 0);
		// A highlight colour of 0 is transparent, so tapping the link shows no selection
		// highlight; LinkTouchMovementMethod passes touches to the span.
		enterLocationTitleTextView.setHighlightColor(0);
		enterLocationTitleTextView.setMovementMethod(new LinkTouchMovementMethod());
        enterLocationTitleTextView.setText(spanString, TextView.BufferType.SPANNABLE);
	}
	
	private void setCurrentLocationAddress()
	{
		// Already have an address?
		if (ObjectUtil.isNullOrEmpty(textLocation.getText().toString()))
		{
			setLocationAddress();
		}
		else
		{
			hideEnterLocation();
		}
	}
	
	private void setLocationAddress() throws SecurityException
	{
		// getLastLocation can return null when no fix is cached; that branch shows the preset
		// panel even though it holds no address.
		Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		if (currentLocation != null)
		{
			latitude = currentLocation.getLatitude();
			longitude = currentLocation.getLongitude();
			// Do address lookup
			final LatLng location = new LatLng(latitude, longitude);
			Geocoder gcd = new Geocoder(getApplicationContext(), Locale.getDefault());
			List<Address> addresses;
			try
			{
				// Asks for at most one result; an IOException from the geocoder falls back to
				// manual entry.
				addresses = gcd.getFromLocation(latitude, longitude, 1);
				if (addresses != null && addresses.size() > 0)
				{
					addressText = addresses.get(0).getAddressLine(0) + ((addresses.get(0).getSubLocality() != null) ? ", " + addresses.get(0).getSubLocality() : "");
					addressText += (addresses.get(0).getAddressLine(1) != null) ? ", " + addresses.get(0).getAddressLine(1) : "";
					addressText += (addresses.get(0).getAddressLine(2) != null) ? ", " + addresses.get(0).getAddressLine(2) : "";
					textLocation.setText(addressText);
					hideEnterLocation();
				}
				else
				{
					showEnterLocation(false);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				showEnterLocation(false);
			}
			// Map
			if (map == null)
			{
				fragment.getMapAsync(new OnMapReadyCallback()
				{

					@Override
					public void onMapReady(GoogleMap googleMap)
					{
						map = googleMap;
						map.clear();
						map.addMarker(new MarkerOptions()
								.position(location)
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mappin)));
						map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
					}
				});
			}
		}
		else 
		{
			hideEnterLocation();
		}
	}
	
	@Override
	public void onConnectionSuspended(int arg0)
	{
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0)
	{
	}
	
	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_green)));
		getActionBar().setTitle(getResources().getString(R.string.add_location));
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.create_post, menu);
        return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_next) {
			// When the entry panel is visible, the typed text replaces the geocoded address, and a
			// null text becomes an empty string.
			if(layoutLocationEnter.getVisibility() == View.VISIBLE)
			{
				addressText = (((AutoCompleteTextView) findViewById(R.id.autocomplete)).getText() == null) ? "" : ((AutoCompleteTextView) findViewById(R.id.autocomplete)).getText().toString();
			}
			Intent returnIntent = new Intent();
			returnIntent.putExtra("fromParam", addressText);
			// Coordinates go back only with a preset address, so a typed address returns no
			// latitude or longitude.
			if (layoutLocationEnter.getVisibility() != View.VISIBLE 
					&& !ObjectUtil.isNullOrEmpty(addressText))
			{
				returnIntent.putExtra("latitude", latitude);
				returnIntent.putExtra("longitude", longitude);
			}
			setResult(RESULT_OK, returnIntent);
			finish();
			// The next action closes with a slide-down transition.
			overridePendingTransition(R.anim.bottom_down,R.anim.nothing);

			return true;
        }
		else if (id == android.R.id.home) {
			// Home finishes without setResult, so the caller receives the default RESULT_CANCELED.
			finish();
			overridePendingTransition(R.anim.nothing,R.anim.bottom_down);

			return true;
		} else {

			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * A new params object each call stops layout rules piling up when the panels are swapped
	 * repeatedly.
	 */
	private RelativeLayout.LayoutParams getLayoutParams()
	{
		return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	}
}

/*
 * Verifies the user's home address by device location. Tapping the locate button first checks that
 * the GPS or network provider is enabled, and offers a settings dialog if neither is. Otherwise it
 * builds and connects a GoogleApiClient, and onConnected then requests the LocationVerify
 * permission. With permission granted, setLocation starts fused location updates, which only
 * record the newest fix in lastLocationUpdate. It then reads the last known location, falling back
 * to that recorded fix, and sends a fix with accuracy within 150 to
 * VerificationHandler.geolocationVerify. A verified result marks the stored account VERIFIED and
 * opens VerifySuccessInfoActivity, and its result is passed back to this screen's caller;
 * disconnectLocation tears down the client and the updates on most failures and in onStop.
 */
package au.com.belverex.ui.verification;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.GeolocationVerificationData;
import au.com.belverex.api.data.account.AccountBasicsData;
import au.com.belverex.api.handlers.ApiCallback;
import au.com.belverex.api.handlers.LogHandler;
import au.com.belverex.api.handlers.VerificationHandler;
import au.com.belverex.callback.IPermissionResult;
import au.com.belverex.storage.Preferences;
import au.com.belverex.type.DevicePermission;
import au.com.belverex.type.DevicePermissionRequest;
import au.com.belverex.type.VerificationStatus;
import au.com.belverex.ui.GABaseActivity;
import au.com.belverex.ui.HomeActivity;
import au.com.belverex.ui.utils.DialogNotification;
import au.com.belverex.utils.PermissionManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class VerifyLocationActivity extends GABaseActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener  {

    /**
     * Largest accepted accuracy radius, in metres as Location.getAccuracy reports it. A fix
     * reporting 200 is rejected locally, while one reporting 40 is sent to the server.
     */
    private static final double MIN_DISTANCE_TO_LOCATE = 150;

    /**
     * Created in onCreate. disconnectLocation removes updates through this instance.
     */
    private FusedLocationProviderClient fusedLocationProviderClient = null;
    /**
     * Non-null while updates are registered. setLocation checks it to avoid registering a second
     * callback, and disconnectLocation clears it.
     */
    private LocationCallback locationCallback = null;
    /**
     * Newest fix from the update stream, used when getLastLocation yields null. It is not cleared
     * on disconnect, so a later attempt may reuse an older fix.
     */
    private Location lastLocationUpdate = null;

    /**
     * Rebuilt on each tap that passes the provider check. Its connection drives the permission
     * request.
     */
    private GoogleApiClient mGoogleApiClient;

    private TextView textViewTitle;
    private TextView textViewDesc;
    private TextView textViewDesc2;
    private Button buttonLocate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        setContentView(R.layout.activity_verify_location);

        textViewTitle = (TextView)findViewById(R.id.textTitle);
        textViewDesc = (TextView)findViewById(R.id.textDesc1);
        textViewDesc2 = (TextView)findViewById(R.id.textDesc2);

        buttonLocate = (Button)findViewById(R.id.buttonLocateMe);
        buttonLocate.setEnabled(true);

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        buttonLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while locating. Each failure path re-enables it, and the server-reply
                // path re-enables it when the reply arrives.
                buttonLocate.setEnabled(false);

                showProgress();

                boolean gps_enabled = false;

                LocationManager lm = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                // If getSystemService returns null, gps_enabled stays false and the settings
                // dialog is shown.
                if (lm != null) {
                    try {
                        // Either provider counts, so network-only location also lets verification
                        // go ahead.
                        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception ex) {
                        // An exception from the provider query leaves gps_enabled false, so the
                        // flow falls through to the settings path.
                        ex.printStackTrace();
                    }
                }

                if (gps_enabled){
                    mGoogleApiClient = new GoogleApiClient.Builder(VerifyLocationActivity.this)
                            .addConnectionCallbacks(VerifyLocationActivity.this)
                            .addOnConnectionFailedListener(VerifyLocationActivity.this)
                            .addApi(LocationServices.API)
                            .build();
                    // The connection is asynchronous. The flow continues in onConnected,
                    // onConnectionFailed or onConnectionSuspended.
                    mGoogleApiClient.connect();
                } else {
                    // The button and content are restored before the dialog, so the user can retry
                    // after changing settings.
                    buttonLocate.setEnabled(true);
                    hideProgress();

                    showOpenLocationSettings();
                }
            }
        });
    }

    /**
     * The only activity started for a result here is VerifySuccessInfoActivity. Whatever it
     * returns, with any request code, is forwarded as this screen's result and the screen closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }

    /**
     * Replays a tap on the locate button, rerunning the provider check and the client connection.
     */
    protected void resumeLastOperation(){
        buttonLocate.callOnClick();
    }

    private void showOpenLocationSettings(){
        DialogNotification.getInstance().show(
                this,
                null,
                getString(R.string.gps_not_enabled),
                getString(R.string.open_location_settings),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Opens the system location settings. Nothing retries automatically
                        // afterwards; the user taps the button again on return.
                        Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(callGPSSettingIntent);
                    }
                },
                getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
    }

    /**
     * Used when the server says the fix is not at home. The locate button is hidden, so no retry
     * is possible from this screen.
     */
    private void updateLayoutErrorNotHome(){
        textViewTitle.setText(R.string.location_error_title);
        textViewDesc.setText(R.string.location_error_not_at_home);
        textViewDesc.setTextColor(Color.RED);

        textViewDesc2.setText(R.string.location_error_not_at_home_desc);

        buttonLocate.setVisibility(Button.GONE);
    }

    /**
     * Used for failures to obtain or verify a fix. Unlike the not-home layout, it keeps the button
     * and relabels it as a retry.
     */
    private void updateLayoutErrorNotLocated(){
        textViewTitle.setText(R.string.location_error_title);
        textViewDesc.setText(R.string.location_error_not_located);
        textViewDesc.setTextColor(Color.RED);

        textViewDesc2.setText(R.string.location_error_not_located_desc);

        buttonLocate.setText(R.string.try_again);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the activity releases the API connection and the location updates, so leaving
        // mid-lookup stops the stream.
        disconnectLocation();
    }

    /**
     * Each part is guarded, so calling this again, or before anything was started, does nothing
     * extra.
     */
    private void disconnectLocation(){
        if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected()){
            mGoogleApiClient.disconnect();
        }

        if (fusedLocationProviderClient != null && locationCallback != null){
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
            // Cleared so the next setLocation registers a fresh callback.
            locationCallback = null;
        }
    }

    @Override
    public void onConnected(Bundle bundle) throws SecurityException {

        // The permission request runs only after the client connects, and the result arrives
        // through IPermissionResult.
        PermissionManager.getInstance().requestPermission(this, DevicePermission.LocationVerify, new IPermissionResult() {
            @Override
            public void onRequestPermissionsResult(DevicePermissionRequest result) throws SecurityException {
                if (result == DevicePermissionRequest.Granted){
                    setLocation();
                } else {
                    AccountBasicsData userAccount = Preferences.getUserAccount(VerifyLocationActivity.this);
                    if (userAccount != null){
                        // The log line is built from a format string and the account id, and is
                        // sent at Info level only when a stored account exists.
                        String logMessage = String.format(getString(R.string.log_message_geolocation_permission_denied), userAccount.getId());
                        LogHandler.log(VerifyLocationActivity.this, LogHandler.LogType.Info, logMessage, "");
                    }

                    // A denied permission is handled like a failed fix: the not-located layout is
                    // shown, location is torn down and the button is restored for a retry.
                    updateLayoutErrorNotLocated();
                    disconnectLocation();
                    hideProgress();
                    buttonLocate.setEnabled(true);
                }
            }
        });
    }

    /**
     * Requests balanced-power updates every 10 s, accepting them as often as every 2 s. Each
     * result only stores the last location through onLocationChanged.
     */
    protected void startLocationUpdates(FusedLocationProviderClient client) throws SecurityException {

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(2000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();
        LocationServices.getSettingsClient(this).checkLocationSettings(locationSettingsRequest);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                onLocationChanged(locationResult.getLastLocation());
            }
        };

        // Looper.myLooper() ties callback delivery to the looper of the thread that calls this
        // method.
        client.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.myLooper()
        );
    }

    /**
     * Starts the update stream if needed, then acts on getLastLocation. The decision below uses
     * that single fix and does not wait for further updates.
     */
    private void setLocation() throws SecurityException {

        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // Updates are registered only when none are active, so retries do not stack callbacks.
        if ( locationCallback == null ){
            startLocationUpdates( fusedLocationProviderClient );
        }

        Task<Location> locationTask = fusedLocationProviderClient.getLastLocation();
        // Passing this activity ties the listener to the activity's lifecycle.
        locationTask.addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (isActive()){

                    // When the last location is null, the latest update received is used instead,
                    // and that may still be null on a first attempt.
                    if (location == null){
                        location = lastLocationUpdate;
                    }

                    if ((location != null)) {
                        // Coarse fixes are rejected locally without contacting the server.
                        if (location.getAccuracy() > MIN_DISTANCE_TO_LOCATE){
                            updateLayoutErrorNotLocated();
                            disconnectLocation();
                            hideProgress();
                            buttonLocate.setEnabled(true);
                        } else {
                            VerificationHandler.geolocationVerify(
                                    getApplicationContext(),
                                    location.getLatitude(),
                                    location.getLongitude(),
                                    new ApiCallback() {
                                @Override
                                public void onSuccess(Data data) {
                                    if (isActive()){
                                        // Re-enabled on every server reply, including the verified
                                        // case where the success screen is opened.
                                        buttonLocate.setEnabled(true);

                                        if (data != null){
                                            GeolocationVerificationData verificationData = (GeolocationVerificationData)data;
                                            GeolocationVerificationData.GeolocationVerification geolocationVerification = verificationData.getData();
                                            if (geolocationVerification != null){
                                                if (geolocationVerification.isVerified()){
                                                    // The stored account is updated so the VERIFIED
                                                    // status persists. HomeActivity's static account
                                                    // data is then reset and flagged as changed.
                                                    AccountBasicsData userAccount = Preferences.getUserAccount(getApplicationContext());
                                                    if (userAccount != null){
                                                        userAccount.setVerificationStatus(VerificationStatus.VERIFIED);
                                                        Preferences.setUserAccount(getApplicationContext(), userAccount);

                                                        HomeActivity.resetAccountBasicsData();
                                                        HomeActivity.setAccountDataChanged();
                                                    }

                                                    // The result of this screen is forwarded by
                                                    // onActivityResult, which also closes this activity.
                                                    Intent successIntent = new Intent(VerifyLocationActivity.this, VerifySuccessInfoActivity.class);
                                                    startActivityForResult(successIntent, AppConstants.REQUEST_CODE_VERIFY_ADDRESS);
                                                }
                                                else {
                                                    // The not-home case keeps the location connection
                                                    // open, so only onStop tears it down here.
                                                    updateLayoutErrorNotHome();
                                                    hideProgress();
                                                }
                                            } else {
                                                // A reply without verification data is treated as a
                                                // location failure, not as not-at-home.
                                                updateLayoutErrorNotLocated();
                                                disconnectLocation();
                                                hideProgress();
                                            }
                                        } else {
                                            updateLayoutErrorNotLocated();
                                            disconnectLocation();
                                            hideProgress();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(int errorCode, String errorText) {
                                    if (isActive()){
                                        buttonLocate.setEnabled(true);

                                        updateLayoutErrorNotLocated();
                                        disconnectLocation();
                                        hideProgress();
                                    }
                                }
                            });
                        }
                    } else {
                        // With no fix from either source, the handling is the same as for a coarse
                        // fix.
                        updateLayoutErrorNotLocated();
                        disconnectLocation();
                        hideProgress();
                        buttonLocate.setEnabled(true);
                    }
                }
            }
        });
    }

    /**
     * hideProgress and showProgress toggle the progress bar and rootLayout in opposite directions,
     * so only one of them shows.
     */
    private void hideProgress(){
        View progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        findViewById(R.id.rootLayout).setVisibility((View.VISIBLE));
    }

    private void showProgress(){
        View progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        findViewById(R.id.rootLayout).setVisibility((View.GONE));
    }

    /**
     * A failed API connection is shown as not located, and the button is restored.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        updateLayoutErrorNotLocated();
        hideProgress();
        buttonLocate.setEnabled(true);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is handled the same way as a failed one.
        updateLayoutErrorNotLocated();
        hideProgress();
        buttonLocate.setEnabled(true);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Called from the LocationCallback. Only the most recent location is kept, and only
        // setLocation's fallback reads it.
        lastLocationUpdate = location;
    }
}

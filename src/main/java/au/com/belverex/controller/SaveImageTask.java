/*
 * Asks the server to crop an already uploaded temporary photo to a centred square for the avatar.
 * run builds the crop parameters, creates ImageUploadService from ApiAdapter's Retrofit instance
 * and enqueues the call with the app version, so the caller's Callback receives the response
 * asynchronously. Without an adapter, onFailure is invoked at once on the calling thread.
 */
package au.com.belverex.controller;

import android.app.Activity;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.Data;
import au.com.belverex.api.services.ImageUploadService;
import au.com.belverex.storage.Preferences;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;

public class SaveImageTask {
    private final Activity activity;
    private final Callback<Data> taskCallback;
    private final String url;
    private final int width;
    private final int height;

    public SaveImageTask(Activity activity, String originalFile, int targetWidth, int targetHeight, Callback<Data> callback) {
        this.activity = activity;
        this.taskCallback = callback;
        this.url = originalFile;
        this.width = targetWidth;
        this.height = targetHeight;
    }

    public void run() {
        Map<String, String> params = getImageParams();
        ApiAdapter adapter = ApiAdapter.getInstance(activity);

        if (adapter != null) {
            String appVersion = Preferences.getVersion(activity);
            ImageUploadService service = adapter.getRestAdapter().create(ImageUploadService.class);
            Call<Data> uploadImage = service.uploadAvatar(appVersion, params);

            // Upload the picture
            uploadImage.enqueue(taskCallback);
        } else {
            // Callers must accept a null Call and a null Throwable in onFailure on this path.
            taskCallback.onFailure(null, null);
        }
    }

    private Map<String, String> getImageParams() {
        int cropWidth = width;
        int cropHeight = height;
        int newX = 0;
        int newY = 0;

        // Takes the largest centred square: 800x600 gives x=100, y=0, w=h=600; odd differences
        // round down, so 801x600 also gives x=100.
        if (width > height) {
            newX = (width - height) / 2;
            cropWidth = height;
        }
        else if (width < height) {
            newY = (height - width) / 2;
            cropHeight = width;
        }

        Map<String, String> params = new HashMap<>();
        params.put("s3tmpphoto", url);
        params.put("x", String.valueOf(newX));
        params.put("y", String.valueOf(newY));
        params.put("w", String.valueOf(cropWidth));
        params.put("h", String.valueOf(cropHeight));

        return params;
    }
}

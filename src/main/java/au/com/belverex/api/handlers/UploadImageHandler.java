/*
 * Uploads an image as a multipart form part, either from a file path or from an in-memory Bitmap
 * that is first encoded as PNG. Both entry points build a RequestBody and funnel into the third
 * overload. That overload wraps the body in a part named file and sends it with the stored app
 * version. When ApiAdapter.isTimeout reports a timeout, the caller gets a slow-upload message
 * instead of the generic failure, so it can tell the two apart.
 */
package au.com.belverex.api.handlers;

import android.content.Context;
import android.graphics.Bitmap;

import au.com.belverex.R;
import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.UploadImageResponse;
import au.com.belverex.api.services.UploadService;
import au.com.belverex.storage.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class UploadImageHandler {

    public static void uploadImage(final Context context, String filePath, final ApiCallback apiCallback) {
        File file = new File(filePath);
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);

        // The file's own name becomes the multipart filename sent to the server.
        uploadImage(context, requestBody, file.getName(), apiCallback);
    }

    public static void uploadImage(final Context context, Bitmap bitmap, final ApiCallback apiCallback) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The whole bitmap is encoded into memory before the request is built, so a large image
        // costs a full byte copy.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, byteArrayOutputStream);
        byte[] bitmapData = byteArrayOutputStream.toByteArray();

        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), bitmapData);
        // A fixed filename is used because a Bitmap carries no name of its own.
        uploadImage(context, requestBody, "avatar_image", apiCallback);
    }

    public static void uploadImage(final Context context, RequestBody requestBody, final String filename,
                                   final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            UploadService uploadService = apiAdapter.getRestAdapter().create(UploadService.class);

            MultipartBody.Part part = MultipartBody.Part.createFormData("file", filename, requestBody);

            Call<UploadImageResponse> call = uploadService.uploadTemp(part, Preferences.getVersion(context));
            call.enqueue(new ApiCallbackImpl<UploadImageResponse>(context) {
                @Override
                public void onResponse(Call<UploadImageResponse> call, Response<UploadImageResponse> response) {
                    super.onResponse(call, response);

                    if (response.isSuccessful()) {
                        UploadImageResponse data = response.body();
                        apiCallback.onSuccess(data);
                    } else {
                        int errorCode = response.code();
                        // For a non-2xx status the code is passed with no throwable, so the status
                        // alone decides whether this counts as a timeout; if it does, the real
                        // status code is passed on with the message.
                        if (ApiAdapter.isTimeout(errorCode, null)) {
                            apiCallback.onFailure(errorCode, context.getString(R.string.label_image_taking_long_to_upload));
                        } else {
                            callbackFailure(apiCallback);
                        }
                    }
                }

                @Override
                public void onFailure(Call<UploadImageResponse> call, Throwable t) {
                    super.onFailure(call, t);

                    // Transport errors pass -1 as the code and let the throwable decide; a timeout
                    // is reported as -1 with the slow-upload message.
                    if (ApiAdapter.isTimeout(-1, t)) {
                        apiCallback.onFailure(-1, context.getString(R.string.label_image_taking_long_to_upload));
                    } else {
                        callbackFailure(apiCallback);
                    }
                }
            });
        } else {
            apiCallback.onFailure(-1, null);
        }
    }
}

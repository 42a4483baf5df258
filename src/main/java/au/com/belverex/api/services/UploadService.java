/*
 * Uploads one file to a temporary upload endpoint as a multipart POST, sending the revision as a
 * separate part named "version".
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.UploadImageResponse;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface UploadService {

  @Multipart
  @POST("/upload/temp")
  Call<UploadImageResponse> uploadTemp(@Part MultipartBody.Part file,
                                       @Part("version") String revision);
}

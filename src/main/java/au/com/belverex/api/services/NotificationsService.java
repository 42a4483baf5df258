/*
 * Declares form POST calls for notifications: listing, next pages, single details, marking as
 * read, and registering or removing the device token. Every method posts the apiKey as the version
 * field, which also meets Retrofit's rule that a form-encoded method declares at least one field.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.Data;
import au.com.belverex.api.data.NotificationsList;
import au.com.belverex.api.data.SingleNotificationData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface NotificationsService {
    @FormUrlEncoded
    @POST("/notifications")
    Call<NotificationsList> getNotifications(@Field(value = "version") String apiKey);

    /**
     * Same path as getNotifications with a start query added for paging.
     */
    @FormUrlEncoded
    @POST("/notifications")
    Call<NotificationsList> getNextNotifications(@Field(value = "version") String apiKey, @Query("start") String start);

    /**
     * notificationId fills the path of the single-notification request.
     */
    @FormUrlEncoded
    @POST("/notification/{notificationId}")
    Call<SingleNotificationData> getNotificationDetails(@Field(value = "version") String apiKey, @Path("notificationId") String notificationId);

    @FormUrlEncoded
    @POST("/notifications/mark-as-read")
    Call<Data> markNotificationAsRead(
            @Field(value = "version") String apiKey,
            @Field(value = "notificationId") String notificationId
    );

    /**
     * Shares the mark-as-read path with markNotificationAsRead but sends the map's fields instead
     * of a notificationId field.
     */
    @FormUrlEncoded
    @POST("/notifications/mark-as-read")
    Call<Data> markAllNotificationAsRead(
            @Field(value = "version") String apiKey,
            @FieldMap Map<String, String> fields
    );

    @FormUrlEncoded
    @POST("/account/gcm/register-device-token")
    Call<Data> sendRegistrationTokenToServer(
            @Field(value = "version") String apiKey,
            @FieldMap Map<String, String> fields
    );

    @FormUrlEncoded
    @POST("/account/gcm/unregister-device-token")
    Call<Data> deregisterDeviceTokenFromServer(
            @Field(value = "version") String apiKey,
            @FieldMap Map<String, String> fields
    );
}

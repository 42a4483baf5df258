/*
 * Declares one form POST that loads an organisation by the id in its path, sending the apiKey as
 * the version field so the form has a body.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.SingleOrganisationData;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface OrganisationService {
    @FormUrlEncoded
    @POST("/organisation/{organisationId}")
    Call<SingleOrganisationData> getOrganisation(
            @Field(value = "version") String apiKey,
            @Path("organisationId") String organisationId);
}

/*
 * Response wrapper whose data field is one PostData.OrganisationData, returned as stored.
 */
package au.com.belverex.api.data;

public class SingleOrganisationData extends Data {
    private PostData.OrganisationData data;

    public PostData.OrganisationData getData() {
        return data;
    }
}

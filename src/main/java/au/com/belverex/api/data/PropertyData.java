/*
 * Holds one property listing as read-only text: agency, a details link, address, bedroom count,
 * price, type and a resultLong value. Every field is a String with no parsing, so numeric use of
 * price or bedrooms must convert first.
 */
package au.com.belverex.api.data;

public class PropertyData {
    private String agency;
    private String domainPropertyDetailsUrl;
    private String formattedAddress;
    private String numberOfBedrooms;
    private String price;
    private String propertyType;
    private String resultLong;

    public String getAgency() {
        return agency;
    }

    public String getDomainPropertyDetailsUrl() {
        return domainPropertyDetailsUrl;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public String getPropertyType() {
        return propertyType;
    }

    public String getPrice() {
        return price;
    }

    public String getResultLong() {
        return resultLong;
    }

    public String getNumberOfBedrooms() {
        return numberOfBedrooms;
    }
}

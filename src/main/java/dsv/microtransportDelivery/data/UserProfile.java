/*
 * Holds a user's profile values as public string fields, with no behaviour of its own.
 */
package dsv.microtransportDelivery.data;

public class UserProfile {
    public String UserId;
    public String OrganizationId;
    public String LocationId;
    public String LocationName;
    public String Roles;
    public String Token;
    public String TimeZone;
    public String AppStartPage;
    public String HRAssetId;
    public String PersonalId;
}

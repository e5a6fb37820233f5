/*
 * Holds the PIN check reply as Gson maps it: authenticated text and expiry date.
 */
package app.openconnect.Pojos;

public class Pinpojo {
    private String authenticated;
    private String expirydate;

    public String getAuthenticated() {
        return authenticated;
    }

    public String getExpirydate() {
        return expirydate;
    }
}

/*
 * Holds the REMOTE_API custom permission name as a constant string.
 */
package app.openconnect;

public final class Manifest {
    public static final class permission {
        public static final String REMOTE_API =
                "habeebiplus.openconnect.REMOTE_API";
    }
}

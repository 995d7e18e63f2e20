/*
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException.
 */
package playservices;

public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(String message) {
        super(message);
    }
}

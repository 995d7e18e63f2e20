/*
 * Stand-in for Google Play services' GooglePlayServicesRepairableException.
 */
package playservices;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}

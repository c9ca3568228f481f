/*
 * Declares an empty class with no fields or methods.
 */
package dsv.microtransportDelivery.data;

public class Types {
}

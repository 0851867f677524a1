/*
 * Declares a single no-argument method that produces an object on demand.
 */
package app.supply;

public interface Supplier {
    Object supply();
}

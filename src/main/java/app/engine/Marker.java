/*
 * Empty interface with no methods that adds no behaviour to implementers.
 */
package app.engine;

public interface Marker {
}

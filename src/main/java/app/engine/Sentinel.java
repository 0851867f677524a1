package app.engine;

/**
 * The head node of a circular list (NodeCache.head); linked to itself while the list is empty.
 */
public final class Sentinel extends LinkedNode {
}

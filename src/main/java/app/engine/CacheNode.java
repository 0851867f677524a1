/*
 * Node of a singly linked cache list, holding an offset, length, payload and two volatile fields.
 */
package app.engine;

public final class CacheNode {

    public CacheNode next;
    public int offset;
    public int length;
    public Object data;
    public volatile Object softRef;
    public volatile int lastAccessed;
}

/*
 * Plain mutable holder for four box edges and an origin point.
 */
package app.engine;

public final class Extent
{
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int originX;
    public int originY;
}

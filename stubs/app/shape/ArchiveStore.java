// Stand-in for the outside material-shapes library's shape appearance model, which
// ShapeDrawableState holds and shares between copies. Nothing reads a member of it.
package app.shape;

public class ArchiveStore {
}

// Stand-in for the outside layout library's table of widget measures that layout.Applier passes
// along. Applier and NoOpApplier use no member of it.
package table;

public class ObjectTable {
}

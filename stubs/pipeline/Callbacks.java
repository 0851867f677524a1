// Stand-in for the outside layout library's measure callbacks object that layout.Applier passes
// along. Applier and NoOpApplier use no member of it.
package pipeline;

public class Callbacks {
}

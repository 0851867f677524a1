// Stand-in for the outside material-shapes library's shadow/elevation-overlay helper, which
// ShapeDrawableState holds and shares between copies. Nothing reads a member of it.
package shadows;

public class ShadowSpec {
}

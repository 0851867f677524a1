// Stand-in for the outside language runtime's unit value (the result of a function that returns
// nothing); c is its one instance.
package z2;

public final class f {
    public static final f c = new f();

    private f() {
    }

    @Override
    public String toString() {
        return "Unit";
    }
}

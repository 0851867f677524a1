// Stand-in for the outside language runtime's parameter check: a parameter declared non-null
// must not be null.
package J2;

public final class e {
    private e() {
    }

    public static void e(String name, Object value) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter " + name);
        }
    }
}

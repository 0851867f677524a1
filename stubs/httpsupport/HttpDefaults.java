// Stand-in for the outside HTTP library's holder of its shared helper object.
package httpsupport;

import runtime.SharedInstance;

public final class HttpDefaults {
    private HttpDefaults() {
    }

    public static final SharedInstance shared = new SharedInstance();
}

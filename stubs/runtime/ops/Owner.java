// Stand-in for the outside analytics library's service owner, the context of OpcodeTask's
// analytics jobs of kinds 0 and 1.
package runtime.ops;

public class Owner {
    public final AnalyticsService service;

    public Owner(AnalyticsService service) {
        this.service = service;
    }
}

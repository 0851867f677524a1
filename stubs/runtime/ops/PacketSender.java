// Stand-in for the outside analytics library's app metadata passed to OpcodeTask's analytics
// jobs: the app id and the consent setting it was sent with (scope).
package runtime.ops;

public class PacketSender {
    public final String id;
    public final String scope;

    public PacketSender(String id, String scope) {
        this.id = id;
        this.scope = scope;
    }
}

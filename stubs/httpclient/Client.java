// Stand-in for the outside HTTP library's client, made from a ClientBuilder; it keeps its own
// copies of the builder's handler lists. VallafenActivity only constructs it.
package httpclient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Client {
    public final List<Object> handlers;
    public final List<Object> networkHandlers;

    public Client(ClientBuilder builder) {
        this.handlers = Collections.unmodifiableList(new ArrayList<>(builder.handlers));
        this.networkHandlers = Collections.unmodifiableList(new ArrayList<>(builder.networkHandlers));
    }
}

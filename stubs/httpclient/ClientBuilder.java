// Stand-in for the outside HTTP library's client builder: the request handlers (interceptors)
// and network handlers the client will run, in order. Only the members VallafenActivity uses.
package httpclient;

import java.util.ArrayList;
import java.util.List;

public class ClientBuilder {
    public final List<Object> handlers = new ArrayList<>();
    public final List<Object> networkHandlers = new ArrayList<>();
}

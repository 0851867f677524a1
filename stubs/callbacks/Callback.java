// Stand-in for the outside coroutine runtime's one-argument function type (a completion handler
// is one of these). Only the member JobCompletionHandler implements.
package callbacks;

public interface Callback {
    Object invoke(Object arg);
}

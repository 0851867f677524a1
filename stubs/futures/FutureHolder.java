// Stand-in for the outside futures library's completer: it holds the future to settle, a tag for
// debugging and the future that tells of cancellation; future0 records that a setting was tried.
// The references are dropped once the future is settled.
package futures;

public final class FutureHolder {
    public Object tag;
    public FutureNode future;
    public Object cancellationFuture;
    public boolean future0;
}

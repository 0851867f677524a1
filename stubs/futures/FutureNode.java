// Stand-in for the outside futures library's future handed to the caller; task0 is the future
// that a completer settles (complete, completeExceptionally or cancel).
package futures;

import java.util.concurrent.CompletableFuture;

public final class FutureNode {
    public final CompletableFuture<Object> task0;

    public FutureNode(CompletableFuture<Object> task0) {
        this.task0 = task0;
    }
}

// Stand-in for an outside dependency-injection library's provider interface (a source of one
// value). Only the member MainThreadHolder implements.
package u0;

public interface b {
    Object get();
}

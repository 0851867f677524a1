// Stand-in for the outside polygon-fill library's span step base class, which layout.PathTable
// holds as its sorter. PathTable uses no member of it. (layout.ReorderStep, a subclass, also
// calls the library's static span helpers and its sink; those are not written here.)
package sorting;

public abstract class BaseSorter {
}

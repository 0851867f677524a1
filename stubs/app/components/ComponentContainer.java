// Stand-in for the outside app-services library's component container: the components a factory
// may ask for, by type.
package app.components;

public interface ComponentContainer {
  <T> T get(Class<T> type);
}

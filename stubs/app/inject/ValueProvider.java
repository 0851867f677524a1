// Stand-in for the outside services library's flag-value source interface that FeatureFactory
// implements (getValue reads one configuration flag).
package app.inject;

public interface ValueProvider {
  Object getValue();
}

// Stand-in for the outside services library's clock interface that FeatureFactory implements.
package runtime.ops;

public interface Pair {
    long now();
}

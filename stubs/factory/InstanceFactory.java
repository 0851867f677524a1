// Stand-in for the outside dependency-injection library's factory interface: get() makes one
// instance from the factory's providers.
package factory;

public interface InstanceFactory {
    Object get();
}

// Stand-in for the outside dependency-injection library's provider interface: get() hands out
// one dependency.
package provider;

public interface InstanceProvider {
    Object get();
}

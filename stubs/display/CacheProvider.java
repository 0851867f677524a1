// Stand-in for the outside dependency-injection library's provider of the work scheduler (a
// ServiceCache) that client.cache.CacheServiceFactory reads.
package display;

public interface CacheProvider {
    Object get();
}

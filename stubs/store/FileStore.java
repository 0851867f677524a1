// Stand-in for the outside event-upload library's registry of upload back ends, one of the parts
// client.cache.CacheServiceFactory hands to a CacheService. No member of it is used.
package store;

public interface FileStore {
}

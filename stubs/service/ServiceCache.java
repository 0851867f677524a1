// Stand-in for the outside event-upload library's work scheduler, one of the parts
// client.cache.CacheServiceFactory hands to a CacheService. No member of it is used.
package service;

public interface ServiceCache {
}

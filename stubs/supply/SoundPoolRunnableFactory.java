// Stand-in for the outside event-upload library's synchronization guard, one of the parts
// client.cache.CacheServiceFactory hands to a CacheService. No member of it is used.
package supply;

public interface SoundPoolRunnableFactory {
}

// Stand-in for the outside event-upload library's store of upload health metrics, one of the
// parts client.cache.CacheServiceFactory hands to a CacheService. No member of it is used.
package audio;

public interface MusicPlayerFactory {
}

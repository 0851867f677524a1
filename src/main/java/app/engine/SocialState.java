package app.engine;

/**
 * The logged-in player's social lists, held in TlsSocket.clientState: friends (FriendList, which
 * the friend-list packet updates) and the ignore list (nodeCache). The owner decides how long a
 * name may be (see DisplayName).
 */
public final class SocialState {

    public final ActionKind owner;

    public final FriendList friends;

    public final NodeCache nodeCache;

    public SocialState(ActionKind owner) {
        this.owner = owner;
        this.friends = new FriendList(owner);
        this.nodeCache = new NodeCache(owner);
    }

    /**
     * A friend-list notice about the named player (FriendList record type 4): a chat line of type
     * 5 saying the player logged in or out.
     */
    public final void addMessage(String name, boolean loggedIn) {
        ColorCache.addCacheEntry(5, "", name + (loggedIn ? " has logged in." : " has logged out."), null);
    }

    /** Whether the name is on the ignore list. */
    public final boolean isBlockedName(String name) {
        return this.nodeCache.contains(new DisplayName(name, this.owner));
    }

    /** The same for a name already made (a player's, RegionLoader's public chat). */
    public final boolean isBlockedName(DisplayName name) {
        return this.nodeCache.contains(name);
    }
}

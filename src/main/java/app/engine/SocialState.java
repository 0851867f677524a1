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

    /** Whether the name is on the ignore list. */
    public final boolean isBlockedName(String name) {
        return this.nodeCache.contains(new DisplayName(name, this.owner));
    }
}

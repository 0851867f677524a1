package app.engine;

/**
 * The chat channel the player is in as a guest (one that is not among GameState.items, the
 * player's own): script op 3850 selects it for the channel ops, and ops 38xx with group index -1
 * read its members.
 */
public final class Selection {
    public static ItemDefinition item;
}

package app.engine;

/**
 * A player type: how a player's public chat is shown. The server sends the id with each chat
 * message (RegionLoader reads it and finds the type with TlsSocket.findById over
 * PlayerTypeTable.allPlayerTypes). iconId is the name icon drawn as an image tag before the name
 * (-1 for none), and the same tag is stripped from names by ItemComparator.stripPrefix. Private
 * types are staff: their chat goes out as chat type 1 (91 when bold) instead of 2. Filtered types
 * are ordinary players, whose chat the chat search filter may hide.
 */
public final class ChatOptions implements Indexed {

   public static final ChatOptions PlayerType_normal = new ChatOptions(0, -1, false, true);
   public static final ChatOptions PlayerType_playerModerator = new ChatOptions(1, 0, true, false);
   public static final ChatOptions PlayerType_jagexModerator = new ChatOptions(2, 1, true, false);
   public static final ChatOptions PlayerType_ironman = new ChatOptions(3, 2, false, true);
   public static final ChatOptions PlayerType_ultimateIronman = new ChatOptions(4, 3, false, true);
   public static final ChatOptions PlayerType_hardcoreIronman = new ChatOptions(5, 4, false, true);
   public static final ChatOptions field4241 = new ChatOptions(6, 5, false, true);
   public static final ChatOptions field4243 = new ChatOptions(7, 6, false, true);
   public static final ChatOptions field4247 = new ChatOptions(8, 7, false, true);
   public static final ChatOptions field4248 = new ChatOptions(9, 8, false, true);
   public static final ChatOptions field4249 = new ChatOptions(10, 9, false, true);
   public static final ChatOptions field4250 = new ChatOptions(11, 10, false, true);
   public static final ChatOptions field4253 = new ChatOptions(12, 11, false, true);
   public static final ChatOptions field4254 = new ChatOptions(13, 12, false, true);
   public static final ChatOptions field4255 = new ChatOptions(14, 13, false, true);
   public static final ChatOptions field4256 = new ChatOptions(15, 14, false, true);
   public static final ChatOptions field4257 = new ChatOptions(16, 15, false, true);
   public static final ChatOptions EMERALD_DONATOR = new ChatOptions(17, 16, false, true);
   public static final ChatOptions RUBY_DONATOR = new ChatOptions(18, 17, false, true);
   public static final ChatOptions DIAMOND_DONATOR = new ChatOptions(19, 18, false, true);
   public static final ChatOptions DRAGONSTONE_DONATOR = new ChatOptions(20, 19, false, true);
   public static final ChatOptions ONYX_DONATOR = new ChatOptions(21, 20, false, true);
   public static final ChatOptions ZENYTE_DONATOR = new ChatOptions(22, 21, false, true);
   public static final ChatOptions TWISTED = new ChatOptions(23, 22, false, true);
   public static final ChatOptions INFERNAL_DONATOR = new ChatOptions(24, 23, false, true);
   public static final ChatOptions ETERNAL_DONATOR = new ChatOptions(25, 24, false, true);
   public static final ChatOptions SUPPORT = new ChatOptions(26, 25, true, false);
   public static final ChatOptions DISCORD_ROLE = new ChatOptions(27, 26, false, true);

   public final int id;
   public final int iconId;
   public final boolean isPrivate;
   public final boolean isFiltered;

   ChatOptions(int id, int iconId, boolean isPrivate, boolean isFiltered) {
      this.id = id;
      this.iconId = iconId;
      this.isPrivate = isPrivate;
      this.isFiltered = isFiltered;
   }

   @Override
   public final int getIndex() {
      return this.id;
   }
}

/*
 * Pairs a count and a stream with a static list of chat player-type options.
 */
package app.engine;

public final class PlayerTypeTable {
   public int count;
   public AudioResetter stream;

   /**
    * Builds a new array of ChatOptions constants on every call, in the order listed. Reordering
    * them changes the index of each entry in the result.
    */
   public static ChatOptions[] allPlayerTypes() {
      return new ChatOptions[]{ChatOptions.field4254, ChatOptions.PlayerType_playerModerator, ChatOptions.field4241, ChatOptions.PlayerType_normal, ChatOptions.field4249, ChatOptions.field4243, ChatOptions.field4256, ChatOptions.PlayerType_hardcoreIronman, ChatOptions.field4248, ChatOptions.PlayerType_ironman, ChatOptions.PlayerType_ultimateIronman, ChatOptions.field4250, ChatOptions.PlayerType_jagexModerator, ChatOptions.field4257, ChatOptions.field4253, ChatOptions.field4255, ChatOptions.field4247, ChatOptions.EMERALD_DONATOR, ChatOptions.RUBY_DONATOR, ChatOptions.DIAMOND_DONATOR, ChatOptions.DRAGONSTONE_DONATOR, ChatOptions.ONYX_DONATOR, ChatOptions.ZENYTE_DONATOR, ChatOptions.TWISTED, ChatOptions.INFERNAL_DONATOR, ChatOptions.ETERNAL_DONATOR, ChatOptions.SUPPORT, ChatOptions.DISCORD_ROLE};
   }
}

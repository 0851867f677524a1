package app.engine;

import static org.junit.Assert.assertEquals;

import com.vallafen.mobile.VallafenActivity;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import org.robolectric.Robolectric;
import server.GameData;
import server.StandInServer;

/**
 * Test helper: the client logged in to the stand-in and in the game (state 30), as
 * LoginSuccessTest drives it, with the activity made, run cycle by cycle as GameLoop.run does
 * (processLogic, then processFrame); and the game data the interface tests add: archives kept in
 * memory (an index and its groups' containers as the update service hands them out), interface
 * components in the first layout LevelLoader.ensureLoaded decodes (compiled scripts:
 * server.Script).
 */
final class InGame {

   final StandInServer server;
   final GameState game;
   final VallafenActivity activity;

   private InGame(StandInServer server, GameState game, VallafenActivity activity) {
      this.server = server;
      this.game = game;
      this.activity = activity;
   }

   /** Starts the stand-in on a free port and logs in with its account, cache files in cache. */
   static InGame start(File cache) throws Exception {
      StandInServer server = StandInServer.start(0);
      long end = System.currentTimeMillis() + 60000;
      GameState game = LoginSuccessTest.startClient(server, cache, end);
      // The activity as onCreate makes it (its gesture detector turns the touches into the
      // game's), and the wide size limits createGame sets before the game thread starts.
      VallafenActivity activity = Robolectric.buildActivity(VallafenActivity.class).create().get();
      activity.canvasWidth = 1090;
      activity.canvasHeight = 500;
      game.activity = activity;
      HttpMethod.setDisplayMode(2);
      LoginSuccessTest.submitLogin(server, end);
      LoginSuccessTest.cycle(game, 30, end);
      assertEquals("logged in", 30, GameState.state);
      return new InGame(server, game, activity);
   }

   void stop() {
      server.stop();
   }

   /** One client cycle and one frame, as GameLoop.run runs them. */
   void cycle() {
      game.processLogic();
      game.processFrame();
   }

   void cycles(int count) {
      for (int i = 0; i < count; i++) {
         cycle();
      }
   }

   /**
    * Opens a root interface of only the 3D view (content type 1337) filling the frame, at a
    * frame pixel a screen pixel, and runs two cycles to lay it out and draw it.
    */
   void openSceneRoot() throws IOException {
      GameData data = new GameData();
      data.add(3, 0, "", new Component(0, 0, 0, 1090, 500, -1).content(1337).bytes());
      openRoot(data);
      cycles(2);
   }

   /**
    * Builds the data and opens its interface 0 as the root, with its scripts (archive 12), over
    * the stand-in's sprites and fonts, as the loading state opens them, at a frame pixel a screen
    * pixel.
    */
   void openRoot(GameData data) throws IOException {
      data.build();
      SoundSystem.sceneManager = new LevelLoader(archive(data, 3), RegionData2.archives[8], RegionData2.archives[8], RegionData2.archives[13], RegionData2.archives[5]);
      FileLoader.scripts = archive(data, 12);
      GameState.loadingGroup = 0;
      activity.scaleX = 1;
      activity.scaleY = 1;
   }

   /** The last client packet of the opcode the stand-in has read, waiting up to 5 s for one; null if none came. */
   byte[] clientPacket(int opcode) throws InterruptedException {
      byte[] found = null;
      for (long end = System.currentTimeMillis() + 5000; found == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
         synchronized (server.game.login.clientPackets) {
            for (byte[] packet : server.game.login.clientPackets) {
               if ((packet[0] & 0xff) == opcode) {
                  found = packet;
               }
            }
         }
      }
      return found;
   }

   /**
    * One archive of the data set, kept in memory: its index parsed and every group's container
    * in place, as FileLoader holds them once the update service has answered.
    */
   static FileLoader archive(GameData data, int archive) {
      FileLoader loader = new FileLoader(null, null, new RangeStreamEncoder(), archive, false, false, false, false);
      loader.parseIndex(data.container(255, archive));
      for (int group = 0; group < loader.groupData.length; group++) {
         loader.groupData[group] = data.container(archive, group);
      }
      return loader;
   }

   /** A component in the first layout (a leading -1) of LevelLoader.ensureLoaded. */
   static final class Component {
      private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      private final DataOutputStream out = new DataOutputStream(bytes);
      private final Object[][] handlers = new Object[18][];
      private final int kind;
      private final int x;
      private final int y;
      private final int width;
      private final int height;
      private final int parent;
      private int contentType;
      private int clickMask;
      private String tooltip = "";
      private String[] actions = new String[0];
      private int font = -1;
      private String text = "";
      private int colour;

      /** kind 0 (a layer), 3 (a rectangle) or 4 (a text), placed in its parent (file id; -1 for none). */
      Component(int kind, int x, int y, int width, int height, int parent) {
         this.kind = kind;
         this.x = x;
         this.y = y;
         this.width = width;
         this.height = height;
         this.parent = parent;
      }

      /** A content the client draws itself: 1337 the 3D view. */
      Component content(int contentType) {
         this.contentType = contentType;
         return this;
      }

      /** The menu options, each shown where clickMask has bit index + 1. */
      Component actions(String tooltip, int clickMask, String... actions) {
         this.tooltip = tooltip;
         this.clickMask = clickMask;
         this.actions = actions;
         return this;
      }

      /** Kind 4 (a text): its font (a group of the font archive) and its text, in the colour. */
      Component text(int font, String text, int colour) {
         this.font = font;
         this.text = text;
         this.colour = colour;
         return this;
      }

      /** The drag-complete handler (the layout's seventeenth: Element.palettes): a script id and args. */
      Component onDragComplete(Object... handler) {
         handlers[16] = handler;
         return this;
      }

      /** The scroll handler (the last of the layout: Element.props): a script id and args. */
      Component onScroll(Object... handler) {
         handlers[17] = handler;
         return this;
      }

      /** The click handler (the twelfth of the layout: Element.masks): a script id and args. */
      Component onClick(Object... handler) {
         handlers[11] = handler;
         return this;
      }

      byte[] bytes() throws IOException {
         out.writeByte(-1);
         out.writeByte(kind);
         out.writeShort(contentType);
         out.writeShort(x);
         out.writeShort(y);
         out.writeShort(width);
         out.writeShort(height);
         out.write(new byte[4]); // absolute position and size
         out.writeShort(parent == -1 ? 65535 : parent);
         out.writeByte(0); // shown
         if (kind == 0) {
            out.writeShort(0);
            out.writeShort(0);
            out.writeByte(0);
         } else if (kind == 3) {
            out.writeInt(0x808080);
            out.writeByte(1);
            out.writeByte(0);
         } else if (kind == 4) {
            out.writeShort(font == -1 ? 65535 : font);
            cString(text);
            out.write(new byte[4]); // line height, alignments, no shadow
            out.writeInt(colour);
         }
         out.write(new byte[] {(byte) (clickMask >> 16), (byte) (clickMask >> 8), (byte) clickMask});
         cString(tooltip);
         out.writeByte(actions.length);
         for (String action : actions) {
            cString(action);
         }
         out.write(new byte[3]);
         cString("");
         for (Object[] handler : handlers) {
            out.writeByte(handler == null ? 0 : handler.length);
            for (int i = 0; handler != null && i < handler.length; i++) {
               if (handler[i] instanceof Integer) {
                  out.writeByte(0);
                  out.writeInt((Integer) handler[i]);
               } else {
                  out.writeByte(1);
                  cString((String) handler[i]);
               }
            }
         }
         out.write(new byte[3]); // no trigger lists
         return bytes.toByteArray();
      }

      private void cString(String text) throws IOException {
         out.write(text.getBytes("ISO-8859-1"));
         out.writeByte(0);
      }
   }
}

package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import render.GameFrame;
import server.GameData;

/**
 * In the game against the stand-in, a text component offering "Continue" (click mask bit 0): a
 * tap on it sends the resume (ActionKind, menu action 30) and keeps it as GameState.lastTarget,
 * which the interface drawing shows as "Please wait..." in the component's colour
 * (UiController.drawComponents) where its own text is empty.
 */
@RunWith(RobolectricTestRunner.class)
public class PleaseWaitTest {

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private InGame session;

   @Before
   public void setUp() throws Exception {
      session = InGame.start(folder.getRoot());
   }

   @After
   public void tearDown() {
      session.stop();
   }

   @Test
   public void aContinuedTextShowsPleaseWait() throws Exception {
      // The stand-in's p11 font as group 0 of this data set's sprite and font archives.
      FileLoader sprites = RegionData2.archives[8];
      FileLoader fonts = RegionData2.archives[13];
      GameData data = new GameData();
      data.addFiles(3, 0, "", new InGame.Component(0, 0, 0, 1090, 500, -1).bytes(),
            new InGame.Component(4, 100, 120, 200, 30, 0).text(0, "", 0xffff00).actions("", 1).bytes());
      data.add(8, 0, "", sprites.loadFile(sprites.findGroup("p11_full"), 0, null));
      data.add(13, 0, "", fonts.loadFile(fonts.findGroup("p11_full"), 0, null));
      data.build();
      FileLoader text = InGame.archive(data, 8);
      SoundSystem.sceneManager = new LevelLoader(InGame.archive(data, 3), text, text, InGame.archive(data, 13), RegionData2.archives[5]);
      GameState.loadingGroup = 0;
      session.activity.scaleX = 1;
      session.activity.scaleY = 1;
      session.cycles(2);
      assertEquals(0, count(ViewState.fontLoader, 0xffff00));

      long time = SystemClock.uptimeMillis();
      session.activity.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 130, 130, 0));
      session.activity.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 130, 130, 0));
      session.cycles(2);

      assertNotNull("the resume went out", session.clientPacket(Opcode.OPCODE_69.opcodeId));
      assertEquals(SoundSystem.sceneManager.getElement(1), GameState.lastTarget);
      assertTrue("Please wait... is drawn", count(ViewState.fontLoader, 0xffff00) > 20);
   }

   /** The pixels of the colour in the component's box. */
   private static int count(GameFrame frame, int colour) {
      int found = 0;
      for (int y = 120; y < 150; y++) {
         for (int x = 100; x < 300; x++) {
            if ((frame.pixels[x + y * frame.width] & 0xffffff) == colour) {
               found++;
            }
         }
      }
      return found;
   }
}

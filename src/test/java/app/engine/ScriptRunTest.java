package app.engine;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import org.junit.Test;
import server.Script;

/**
 * A made-up compiled script, decoded by the script loader (PersistentStore.parse) and run by
 * Rect2.runScript: its int and string locals come from the event's args, it pushes ints and
 * strings, calls a second script that takes two of each (the smaller int by a branch, the strings
 * joined) and returns, and the results stay on the shared stacks when the first one returns.
 */
public class ScriptRunTest {

   @Test
   public void aScriptCallsAnotherAndReturns() throws IOException {
      // Script 2: (int a, int b, string s, string t) -> min(a, b), s + t.
      Script callee = new Script(2, 2, 2, 2);
      callee.op(33, 0).op(33, 1).op(9, 2).op(33, 1).op(6, 1).op(33, 0);
      callee.op(35, 0).op(35, 1).op(37, 2).op(21, 0);
      PlaylistEntry called = PersistentStore.parse(callee.bytes());
      PlaylistEntry.sizeLimit.put(called, 2L);

      // The main script: its int local 0 and string local 0 come from args[1] and args[2].
      Script main = new Script(1, 1, 0, 0);
      main.op(33, 0).op(0, 5).op(35, 0).string(" and more").op(40, 2).op(21, 0);
      PlaylistEntry script = PersistentStore.parse(main.bytes());

      run(script, 9, "less");
      assertEquals(1, ScriptCounters.intStackPointer);
      assertEquals(5, RegionLoader.idBuffer[0]);
      assertEquals(1, StringCounters.stackSp);
      assertEquals("less and more", RegionLoader.nameBuffer[0]);
      // Every frame the call saved was taken back by the returns.
      assertEquals(0, RegionLoader.bufferCount);

      run(script, 4, "");
      assertEquals(4, RegionLoader.idBuffer[0]);
      assertEquals(" and more", RegionLoader.nameBuffer[0]);
   }

   private static void run(PlaylistEntry script, int arg, String text) {
      ScriptEvent event = new ScriptEvent();
      event.args = new Object[] {1, arg, text};
      Rect2.runScript(event, script, 500000, 475000);
   }
}

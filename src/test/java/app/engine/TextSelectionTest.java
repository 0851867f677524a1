package app.engine;

import static org.junit.Assert.assertEquals;

import client.cache.CacheServiceFactory;
import java.util.Arrays;
import org.junit.Test;

/**
 * The selected text of an input field as a script reads it (op 1626): the field's text set by op
 * 1112, the selection by op 1142, and the text between the two ends taken as a range of the
 * document (TextDocument.rangeOf, TextRun.asString), whichever end comes first, an end past the
 * text held at its end.
 */
public class TextSelectionTest {

   @Test
   public void theSelectionReadsTheTextBetweenItsEnds() {
      RegionLoader.activeSlot = inputField();
      StringCounters.stackSp = 0;
      ScriptCounters.intStackPointer = 0;
      RegionLoader.nameBuffer[StringCounters.stackSp++] = "hello world";
      assertEquals(1, ItemLoader.executeScriptOp(1112, true));

      // Selected from right to left: the start is after the end.
      assertEquals("llo wo", selectedText(8, 2));
      assertEquals("hello", selectedText(0, 5));
      // An end past the text stops at the last character, which is included.
      assertEquals("lo world", selectedText(3, 40));
      assertEquals("", selectedText(4, 4));
   }

   private static String selectedText(int start, int end) {
      RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = start;
      RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = end;
      assertEquals(1, ItemLoader.executeScriptOp(1142, true));
      assertEquals(1, ItemLoader.executeScriptOp(1626, true));
      return RegionLoader.nameBuffer[--StringCounters.stackSp];
   }

   /** A kind-12 element with its editor attached to a font 6 pixels a character, 12 high. */
   private static Element inputField() {
      byte[] metrics = new byte[257];
      Arrays.fill(metrics, (byte) 6);
      metrics[256] = 12;
      Font font = new Font();
      font.readMetrics(metrics);

      TextEditor editor = new TextEditor();
      editor.document = new TextDocument();
      editor.shadowDocument = new TextDocument();
      editor.document.wordBreak = 1;
      editor.shadowDocument.wordBreak = 1;
      editor.document.metrics = font;
      editor.document.lineSpacing = font.lineHeight;
      editor.shadowDocument.metrics = font;
      editor.editable = true;
      editor.insertTag = Integer.MAX_VALUE;
      editor.maxLineCount = Integer.MAX_VALUE;
      editor.paddingHorizontal = 200;
      editor.paddingVertical = 100;
      editor.attached = true;

      Element field = new Element();
      field.kind = 12;
      field.cacheFactory = new CacheServiceFactory();
      field.cacheFactory.contextHolder = editor;
      return field;
   }
}

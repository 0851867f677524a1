package app.engine;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import render.GameFrame;

/**
 * A model from a made-up group of the models archive, lit and drawn as item icons and interface
 * models are (ViewUtils.buildItemSprite, UiController): turned by the pitch and placed zoom away
 * along it, at (sine, cosine) of the pitch times the zoom.
 */
public class MaskTest {

   @Test
   public void squareModelDrawsItsSilhouette() throws IOException {
      // A floor square 16 units across, as two faces turned up, and a third face turned down
      // that is not drawn; pitched a quarter turn it is seen from straight above.
      ArchiveStore models = modelArchive(new int[][] {{-8, 0, 8}, {8, 0, 8}, {8, 0, -8}, {-8, 0, -8}, {12, 0, -12}},
            new int[][] {{0, 1, 2}, {0, 2, 3}, {2, 3, 4}});
      RenderUtil.buildPalette(1.0D);
      GameFrame frame = new GameFrame(32, 32, null, false);
      RenderUtil.updateClip();
      RenderUtil.setCenter(16, 16);
      AnimatedModel model = Mask.load(1, models).light(64, 768, -50, -10, -50);
      int pitch = 512;
      int zoom = Canvas.ZOOM;
      model.draw(0, 0, pitch, 0, RenderUtil.sinTable[pitch] * zoom >> 16, RenderUtil.cosTable[pitch] * zoom >> 16);
      // The square covers x and y 8 to 23 on screen, give or take the pixel at its edges that the
      // 16-bit sine and cosine tables round off.
      for (int y = 0; y < 32; ++y) {
         for (int x = 0; x < 32; ++x) {
            boolean inside = x > 8 && x < 23 && y > 8 && y < 23;
            boolean outside = x < 7 || x > 24 || y < 7 || y > 24;
            if (inside || outside) {
               assertEquals("pixel " + x + "," + y, inside, frame.pixels[x + y * 32] != 0);
            }
         }
      }
   }

   /**
    * A models archive whose group 1 is a made-up model of these vertices and faces, every face
    * one colour (hue 21, saturation 7, lightness 64), as Mask.load reads it.
    */
   static ArchiveStore modelArchive(int[][] vertices, int[][] faces) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeShort(vertices.length);
      out.writeShort(faces.length);
      out.writeByte(0);
      out.writeByte(0);
      for (int[] vertex : vertices) {
         for (int axis : vertex) {
            out.writeShort(axis);
         }
      }
      for (int[] face : faces) {
         for (int corner : face) {
            out.writeShort(corner);
         }
      }
      for (int face = 0; face < faces.length; ++face) {
         out.writeShort(21 << 10 | 7 << 7 | 64);
      }
      ArchiveStore models = new ArchiveStore() {
         @Override
         public void requestGroup(int group) {
         }
      };
      models.fileData = new Object[][] {null, {bytes.toByteArray()}};
      return models;
   }
}

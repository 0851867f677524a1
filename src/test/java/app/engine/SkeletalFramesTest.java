package app.engine;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import org.junit.Test;
import server.GameData;

/**
 * A sequence with skeletal frames (PathState.entityId): its frame group comes from the frames
 * archive (index 0) and names its base in the bases archive (index 1), decodes off-thread
 * (SceneLoader, OpcodeTask kind 3, RegionLoadTask), and each frame poses the base's bones from
 * the curves and moves the vertices bound to them (PathState.applyTo, AnimatedModel.applySprite).
 */
public class SkeletalFramesTest {

   @Test
   public void theBoneMovesItsLabelledVerticesFrameByFrame() throws Exception {
      // The base: no frame-set groups, two bones (bone 1 a child of bone 0) in one bind pose,
      // both at rest where they stand.
      Out base = new Out().b(0).s(2).b(1);
      for (int parent : new int[] {-1, 0}) {
         base.s(parent);
         for (int i = 0; i < 16; i++) {
            base.f(i % 5 == 0 ? 1 : 0);
         }
         base.f(0).f(0).f(0);
      }
      // The frame group (entry 1 << 16, group 1 file 0): mode, base group 3, two shorts skipped,
      // pose 0, one curve: bone category (1), bone 1 (smart + 64), channel x translation (level
      // 4), three keys at times 0, 1, 2 of 0, 10, 30, each held for its segment.
      Out frames = new Out().b(0).s(3).s(0).s(0).b(0).s(1).b(1).b(64 + 1).b(4).s(3).b(0).b(0).b(0).b(0);
      float[] values = {0, 10, 30};
      for (int time = 0; time < 3; time++) {
         frames.s(time).f(values[time]).f(0).f(0).f(0).f(0);
      }
      PathState.secondaryCache = archive(1, 3, base.bytes());
      PathState.primaryCache = archive(0, 1, frames.bytes());
      // Sequence 7: skeletal frames from entry 1 << 16, frames 0 to 3.
      byte[][] sequences = new byte[8][];
      Arrays.fill(sequences, new byte[] {0});
      sequences[7] = ConfigFiles.file(14, ConfigFiles.u32(1 << 16), 16, ConfigFiles.u16(0), ConfigFiles.u16(3), 0);
      new ConfigFiles().group(ConfigFiles.SEQUENCES, sequences).install();
      PathState sequence = SequenceNode.loadSequence(7);

      long end = System.currentTimeMillis() + 10000;
      while (MouseSampler.getLoadState(sequence.entityId) != 0 && System.currentTimeMillis() < end) {
         Thread.sleep(5);
      }
      // Vertex 0 on bone 0, vertices 1 and 2 on bone 1.
      AnimatedModel model = new AnimatedModel();
      model.setSize(3, 0, 0);
      model.vertexCount = 3;
      model.verticesX = new int[] {5, 5, 7};
      model.verticesY = new int[] {-20, -40, -40};
      model.vertexLabels = new int[][] {{0}, {1, 2}};
      int[][] xs = new int[sequence.getRange()][];
      for (int frame = 0; frame < xs.length; frame++) {
         xs[frame] = sequence.applyTo(model, frame).verticesX;
      }
      assertArrayEquals(new int[][] {{5, 5, 7}, {5, 15, 17}, {5, 35, 37}}, xs);
      // The model the sequence was applied to stays as it was.
      assertArrayEquals(new int[] {5, 5, 7}, model.verticesX);
   }

   @Test
   public void aBoneLeftAtItsRotatedBindPoseLeavesItsVerticesWhereTheyAre() throws Exception {
      // The base: one bone whose bind pose turns (all three angles non-zero) and moves.
      float[] bind = {1, -2, 2, 0, 2, -1, -2, 0, 2, 2, 1, 0, 30, -60, 90, 3};
      Out base = new Out().b(0).s(1).b(1).s(-1);
      for (float value : bind) {
         base.f(value / 3);
      }
      base.f(0).f(0).f(0);
      // The frame group (entry 2 << 16): one curve holding bone 0's x translation at its bind
      // value, 10, over frames 0 and 1.
      Out frames = new Out().b(0).s(4).s(0).s(0).b(0).s(1).b(1).b(64).b(4).s(2).b(0).b(0).b(0).b(0);
      for (int time = 0; time < 2; time++) {
         frames.s(time).f(10).f(0).f(0).f(0).f(0);
      }
      PathState.secondaryCache = archive(1, 4, base.bytes());
      PathState.primaryCache = archive(0, 2, frames.bytes());
      byte[][] sequences = new byte[7][];
      Arrays.fill(sequences, new byte[] {0});
      sequences[6] = ConfigFiles.file(14, ConfigFiles.u32(2 << 16), 16, ConfigFiles.u16(0), ConfigFiles.u16(2), 0);
      new ConfigFiles().group(ConfigFiles.SEQUENCES, sequences).install();
      PathState sequence = SequenceNode.loadSequence(6);

      long end = System.currentTimeMillis() + 10000;
      while (MouseSampler.getLoadState(sequence.entityId) != 0 && System.currentTimeMillis() < end) {
         Thread.sleep(5);
      }
      AnimatedModel model = new AnimatedModel();
      model.setSize(2, 0, 0);
      model.vertexCount = 2;
      model.verticesX = new int[] {40, -25};
      model.verticesY = new int[] {-70, 15};
      model.verticesZ = new int[] {20, 60};
      model.vertexLabels = new int[][] {{0, 1}};
      AnimatedModel posed = sequence.applyTo(model, 1);
      assertArrayEquals(new int[][] {{40, -25}, {-70, 15}, {20, 60}},
            new int[][] {posed.verticesX, posed.verticesY, posed.verticesZ});
   }

   /** An archive of the client (as ConfigFiles makes the config one) holding one group of one file. */
   private static FileLoader archive(int index, int group, byte[] file) {
      GameData data = new GameData();
      data.addFiles(index, group, "", file);
      data.build();
      FileLoader archive = new FileLoader(null, null, new RangeStreamEncoder(), index, false, false, false, false);
      archive.parseIndex(data.container(255, index));
      byte[] container = data.container(index, group);
      archive.writeBlock(group, Arrays.copyOf(container, container.length + 2), false, true);
      return archive;
   }

   /** Big-endian bytes, as the client's Reader reads them. */
   private static final class Out {
      private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      private final DataOutputStream out = new DataOutputStream(bytes);

      Out b(int value) throws IOException {
         out.writeByte(value);
         return this;
      }

      Out s(int value) throws IOException {
         out.writeShort(value);
         return this;
      }

      Out f(float value) throws IOException {
         out.writeFloat(value);
         return this;
      }

      byte[] bytes() {
         return bytes.toByteArray();
      }
   }
}

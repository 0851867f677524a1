/*
 * Writes made-up loc, NPC and item config files once for the class, then decodes ids 0 and 1 of
 * each kind and checks the fields their opcodes set, the defaults left where no opcode sets one,
 * and the values worked out after decoding. It also checks that a second decode of the same id
 * hands back the same object.
 */
package app.engine;

import static app.engine.ConfigFiles.file;
import static app.engine.ConfigFiles.u16;
import static app.engine.ConfigFiles.u32;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Item, loc and NPC definitions decoded from made-up config files by the client's decoders
 * (DefinitionLoader.decode, MapZone.loadDefinition, Alignment.loadDefinition) into the fields
 * the menus, the scene build and the NPC info read.
 */
public class DefinitionDecodeTest {

   /**
    * The decoders read a shared static archive, so it is installed once before any test; each file
    * below ends with opcode 0.
    */
   @BeforeClass
   public static void archive() {
      new ConfigFiles()
            .group(ConfigFiles.LOCS,
                  file(1, 2, u16(300), 10, u16(301), 22, 2, "Door", 14, 2, 15, 3, 17, 24, u16(55), 28, 8, 29, -3, 39, 2,
                        31, "Open", 32, "Hidden", 64, 68, u16(9), 82, u16(14), 77, u16(5), u16(65535), 1, u16(7), u16(65535), 0),
                  file(74, 0))
            .group(ConfigFiles.NPCS,
                  file(1, 2, u16(400), u16(401), 2, "Guard", 12, 2, 13, u16(808), 17, u16(819), u16(820), u16(821), u16(822),
                        16, u16(824), 30, "Talk-to", 95, u16(21), 103, u16(64), 106, u16(65535), u16(12), 1, u16(3), u16(65535), 0))
            .group(ConfigFiles.ITEMS,
                  file(1, u16(500), 2, "Copper knife", 4, u16(1200), 7, u16(65535), 12, u32(35), 35, "Wield", 33, "Hidden",
                        40, 1, u16(10), u16(20), 0),
                  file(97, u16(0), 98, u16(2), 0),
                  file(1, u16(600), 4, u16(800), 0))
            .install();
   }

   @Test
   public void itemDecodesItsViewMenuAndNotedForm() {
      // Opcode 7 carries 65535 and the field comes back as -1; Drop and Take appear with no opcode
      // naming them, and the Hidden string written by opcode 33 lands in neither array.
      ItemType item = DefinitionLoader.decode(0);
      assertEquals("Copper knife", item.name);
      assertEquals(500, item.modelId);
      assertEquals(1200, item.zoom2d);
      assertEquals(-1, item.xOffset2d);
      assertEquals(35, item.cost);
      assertArrayEquals(new String[] {"Wield", null, null, null, "Drop"}, item.options);
      assertArrayEquals(new String[] {null, null, "Take", null, null}, item.groundOptions);
      assertArrayEquals(new short[] {10}, item.modelColorsFrom);
      assertArrayEquals(new short[] {20}, item.modelColorsTo);

      // The noted form: the template's model and view, the item's name and cost, stackable.
      ItemType noted = DefinitionLoader.decode(1);
      // Item 1's opcodes 97 and 98 name item 0 and template 2, so model 600 and zoom 800 come from
      // file 2 while the name and cost come from item 0.
      assertEquals(600, noted.modelId);
      assertEquals(800, noted.zoom2d);
      assertEquals("Copper knife", noted.name);
      assertEquals(35, noted.cost);
      assertEquals(1, noted.stackable);
      assertSame(noted, DefinitionLoader.decode(1));
   }

   @Test
   public void locDecodesItsModelsSizeCollisionAndForms() {
      // Opcode 1's count of 2 reads models 300 and 301 with types 10 and 22; lightingX is -3
      // because the byte -3 is written as it stands.
      ObjectDefinition loc = MapZone.loadDefinition(0);
      assertEquals("Door", loc.name);
      assertArrayEquals(new int[] {300, 301}, loc.modelIds);
      assertArrayEquals(new int[] {10, 22}, loc.types);
      assertEquals(2, loc.sizeXZ);
      assertEquals(3, loc.heightOffset);
      assertEquals(0, loc.minimumHeight);
      assertFalse(loc.castsShadow);
      assertEquals(55, loc.maxAnimation);
      assertEquals(8, loc.offsetX);
      assertEquals(-3, loc.lightingX);
      assertEquals(50, loc.lightingZ);
      assertArrayEquals(new String[] {null, "Open", null, null, null}, loc.actions);
      assertFalse(loc.clipped);
      assertEquals(9, loc.length);
      assertEquals(14, loc.width);
      assertEquals(5, loc.varbitId);
      assertEquals(-1, loc.varpId);
      // Opcode 77 gives varbit 5 and, from 65535, varp -1; its count of 1 then reads two ids, 7
      // and 65535 as -1, and the array holds a third entry, -1, after them.
      assertArrayEquals(new int[] {7, -1, -1}, loc.morphIds);
      // Worked out after the opcodes: models of type 10 make it a solid loc; no clipping, mode 0.
      assertEquals(1, loc.lightIntensity);
      assertEquals(0, loc.lightMode);
      assertEquals(0, loc.modelKey);
      assertSame(loc, MapZone.loadDefinition(0));

      // A transparent loc: the mode comes from the clipping before transparency clears it.
      ObjectDefinition glass = MapZone.loadDefinition(1);
      assertEquals(1, glass.sizeXZ);
      assertEquals(16, glass.offsetX);
      assertEquals(0, glass.minimumHeight);
      assertFalse(glass.castsShadow);
      assertEquals(1, glass.lightMode);
      assertEquals(0, glass.lightIntensity);
   }

   @Test
   public void npcDecodesAndItsLayoutReachesTheActor() {
      ModelDefinition npc = Alignment.loadDefinition(0);
      assertEquals("Guard", npc.name);
      assertArrayEquals(new int[] {400, 401}, npc.models);
      assertEquals(21, npc.combatLevel);
      assertArrayEquals(new String[] {"Talk-to", null, null, null, null}, npc.actions);
      assertEquals(-1, npc.transformVarbit);
      // Opcode 106 has the same layout as the loc's 77: 65535 as varbit -1, varp 12, a count of 1,
      // then 3 and 65535 give parentIds 3, -1 and a trailing -1.
      assertEquals(12, npc.transformVarp);
      assertArrayEquals(new int[] {3, -1, -1}, npc.parentIds);
      assertTrue(npc.interactable);

      // What the NPC info does with a new NPC's definition (MoveMode.readActorUpdates).
      QueryState actor = new QueryState();
      // copyLayout takes size 2 from opcode 12, walk speed 64 from 103, idle 808 from 13, the four
      // walk animations from 17, and turn-right 824 from 16 with turn-left left at -1; no run
      // animation was written.
      actor.target = npc;
      Dimensions.copyLayout(actor);
      assertEquals(2, actor.size);
      assertEquals(64, actor.walkSpeed);
      assertEquals(808, actor.idleAnim);
      assertEquals(819, actor.walkAnim);
      assertEquals(820, actor.walkBackAnim);
      assertEquals(821, actor.walkLeftAnim);
      assertEquals(822, actor.walkRightAnim);
      assertEquals(-1, actor.turnLeftAnim);
      assertEquals(824, actor.turnRightAnim);
      assertEquals(-1, actor.runAnim);
      assertNull(npc.headModels);
   }
}

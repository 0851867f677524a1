/*
 * Holds the protocol opcode constants, each an id paired with an operand, and a set of static
 * helpers that share client-wide state. acquireBuffer hands out byte arrays from size-keyed pools
 * under ClientReset.LOCK. drawExamineMenu builds the right-click entries for a queried definition
 * through WorldMapSectionType.openMapSection. executeWidgetCommand interprets widget script
 * commands 1100–1150. It and popValueOfType2 take their operands from two shared stacks:
 * RegionLoader.idBuffer with ScriptCounters.intStackPointer, and RegionLoader.nameBuffer with
 * StringCounters.stackSp. Each command must pop exactly what the script pushed, or later commands
 * read the wrong values.
 */
package app.engine;

import app.platform.ClientState;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import runtime.ops.OpcodeTask;
import solver.Hasher;

public final class Opcode {

   /** The world map label sizes (Loader.size): the keys of the map's label fonts (MapView.setup). */
   public static final int MAP_LABEL_SMALL = 0;
   public static final int MAP_LABEL_MEDIUM = 1;
   public static final int MAP_LABEL_LARGE = 2;

   /**
    * The world map's staff teleport to the tile under the pointer (MapView.trackScroll): a zero
    * byte, x and y as shorts and the plane as an A-byte, six bytes. Nothing in the client gives its
    * id; 33 is the first id of the plain group without a constant (see above).
    */
   public static final Opcode WORLD_MAP_TELEPORT = new Opcode(33, 6);

   /**
    * Three groups of constants (OPCODE_, SECONDARY_OPCODE_ and TERTIARY_OPCODE_) each number their
    * ids from 0. An opcodeId therefore names a constant only together with its group. For example,
    * OPCODE_16, SECONDARY_OPCODE_16 and OPCODE_PAIR_16 all carry id 16.
    */
   public static final Opcode OPCODE_0;
   public static final Opcode OPCODE_1;
   public static final Opcode OPCODE_2;
   public static final Opcode OPCODE_3;
   public static final Opcode OPCODE_4;
   public static final Opcode OPCODE_5;
   public static final Opcode OPCODE_6;
   public static final Opcode OPCODE_7;
   public static final Opcode OPCODE_8;
   public static final Opcode OPCODE_9;
   public static final Opcode OPCODE_10;
   public static final Opcode OPCODE_11;
   public static final Opcode OPCODE_12;
   public static final Opcode OPCODE_13;
   public static final Opcode OPCODE_14;
   public static final Opcode OPCODE_15;
   public static final Opcode OPCODE_16;
   public static final Opcode OPCODE_17;
   public static final Opcode OPCODE_18;
   public static final Opcode OPCODE_19;
   public static final Opcode OPCODE_20;
   public static final Opcode OPCODE_21;
   public static final Opcode OPCODE_22;
   public static final Opcode OPCODE_23;
   public static final Opcode OPCODE_24;
   public static final Opcode OPCODE_25;
   public static final Opcode OPCODE_26;
   public static final Opcode OPCODE_27;
   public static final Opcode OPCODE_28;
   public static final Opcode OPCODE_29;
   public static final Opcode OPCODE_30;
   public static final Opcode OPCODE_31;
   public static final Opcode OPCODE_32;
   public static final Opcode OPCODE_34;
   public static final Opcode OPCODE_35;
   public static final Opcode OPCODE_36;
   public static final Opcode OPCODE_37;
   public static final Opcode OPCODE_38;
   public static final Opcode OPCODE_39;
   public static final Opcode OPCODE_40;
   public static final Opcode OPCODE_41;
   public static final Opcode OPCODE_42;
   public static final Opcode OPCODE_44;
   public static final Opcode OPCODE_45;
   public static final Opcode OPCODE_46;
   public static final Opcode OPCODE_47;
   public static final Opcode OPCODE_48;
   public static final Opcode OPCODE_49;
   public static final Opcode OPCODE_50;
   public static final Opcode OPCODE_51;
   public static final Opcode OPCODE_52;
   public static final Opcode OPCODE_53;
   public static final Opcode OPCODE_54;
   public static final Opcode OPCODE_55;
   public static final Opcode OPCODE_56;
   public static final Opcode OPCODE_57;
   public static final Opcode OPCODE_58;
   public static final Opcode OPCODE_59;
   public static final Opcode OPCODE_60;
   public static final Opcode OPCODE_61;
   public static final Opcode OPCODE_62;
   public static final Opcode OPCODE_63;
   public static final Opcode OPCODE_64;
   public static final Opcode OPCODE_65;
   public static final Opcode OPCODE_66;
   public static final Opcode OPCODE_67;
   public static final Opcode OPCODE_69;
   public static final Opcode OPCODE_70;
   public static final Opcode OPCODE_71;
   public static final Opcode OPCODE_72;
   public static final Opcode OPCODE_73;
   public static final Opcode OPCODE_74;
   public static final Opcode OPCODE_75;
   public static final Opcode OPCODE_76;
   public static final Opcode OPCODE_77;
   public static final Opcode OPCODE_78;
   public static final Opcode OPCODE_79;
   public static final Opcode OPCODE_80;
   public static final Opcode OPCODE_81;
   public static final Opcode OPCODE_82;
   public static final Opcode OPCODE_83;
   public static final Opcode OPCODE_84;
   public static final Opcode OPCODE_85;
   public static final Opcode OPCODE_87;
   public static final Opcode OPCODE_88;
   public static final Opcode OPCODE_89;
   public static final Opcode OPCODE_90;
   public static final Opcode OPCODE_91;
   public static final Opcode OPCODE_92;
   public static final Opcode OPCODE_94;
   public static final Opcode OPCODE_95;
   public static final Opcode OPCODE_96;
   public static final Opcode OPCODE_97;
   public static final Opcode SECONDARY_OPCODE_0;
   public static final Opcode SECONDARY_OPCODE_1;
   public static final Opcode SECONDARY_OPCODE_2;
   public static final Opcode SECONDARY_OPCODE_3;
   public static final Opcode SECONDARY_OPCODE_4;
   public static final Opcode SECONDARY_OPCODE_5;
   public static final Opcode SECONDARY_OPCODE_6;
   public static final Opcode SECONDARY_OPCODE_7;
   public static final Opcode SECONDARY_OPCODE_8;
   public static final Opcode SECONDARY_OPCODE_9;
   public static final Opcode SECONDARY_OPCODE_10;
   public static final Opcode SECONDARY_OPCODE_11;
   public static final Opcode SECONDARY_OPCODE_12;
   public static final Opcode SECONDARY_OPCODE_13;
   public static final Opcode SECONDARY_OPCODE_14;
   public static final Opcode SECONDARY_OPCODE_15;
   public static final Opcode SECONDARY_OPCODE_16;
   public static final Opcode SECONDARY_OPCODE_17;
   public static final Opcode SECONDARY_OPCODE_18;
   public static final Opcode SECONDARY_OPCODE_19;
   public static final Opcode SECONDARY_OPCODE_20;
   public static final Opcode SECONDARY_OPCODE_21;
   public static final Opcode SECONDARY_OPCODE_22;
   public static final Opcode SECONDARY_OPCODE_23;
   public static final Opcode SECONDARY_OPCODE_24;
   public static final Opcode SECONDARY_OPCODE_25;
   public static final Opcode SECONDARY_OPCODE_26;
   public static final Opcode SECONDARY_OPCODE_27;
   public static final Opcode SECONDARY_OPCODE_28;
   public static final Opcode SECONDARY_OPCODE_29;
   public static final Opcode SECONDARY_OPCODE_30;
   public static final Opcode SECONDARY_OPCODE_31;
   public static final Opcode SECONDARY_OPCODE_32;
   public static final Opcode SECONDARY_OPCODE_33;
   public static final Opcode SECONDARY_OPCODE_34;
   public static final Opcode SECONDARY_OPCODE_35;
   public static final Opcode SECONDARY_OPCODE_36;
   public static final Opcode SECONDARY_OPCODE_37;
   public static final Opcode SECONDARY_OPCODE_38;
   public static final Opcode SECONDARY_OPCODE_39;
   public static final Opcode SECONDARY_OPCODE_40;
   public static final Opcode SECONDARY_OPCODE_41;
   public static final Opcode SECONDARY_OPCODE_42;
   public static final Opcode SECONDARY_OPCODE_43;
   public static final Opcode SECONDARY_OPCODE_44;
   public static final Opcode SECONDARY_OPCODE_45;
   public static final Opcode SECONDARY_OPCODE_46;
   public static final Opcode SECONDARY_OPCODE_47;
   public static final Opcode SECONDARY_OPCODE_48;
   public static final Opcode SECONDARY_OPCODE_49;
   public static final Opcode SECONDARY_OPCODE_50;
   public static final Opcode SECONDARY_OPCODE_51;
   public static final Opcode SECONDARY_OPCODE_52;
   public static final Opcode SECONDARY_OPCODE_53;
   public static final Opcode SECONDARY_OPCODE_54;
   public static final Opcode SECONDARY_OPCODE_55;
   public static final Opcode SECONDARY_OPCODE_56;
   public static final Opcode SECONDARY_OPCODE_57;
   public static final Opcode SECONDARY_OPCODE_58;
   public static final Opcode SECONDARY_OPCODE_59;
   public static final Opcode SECONDARY_OPCODE_60;
   public static final Opcode SECONDARY_OPCODE_61;
   public static final Opcode SECONDARY_OPCODE_62;
   public static final Opcode SECONDARY_OPCODE_63;
   public static final Opcode SECONDARY_OPCODE_64;
   public static final Opcode SECONDARY_OPCODE_65;
   public static final Opcode SECONDARY_OPCODE_66;
   public static final Opcode SECONDARY_OPCODE_67;
   public static final Opcode SECONDARY_OPCODE_68;
   public static final Opcode SECONDARY_OPCODE_69;
   public static final Opcode SECONDARY_OPCODE_70;
   public static final Opcode SECONDARY_OPCODE_71;
   public static final Opcode SECONDARY_OPCODE_72;
   public static final Opcode SECONDARY_OPCODE_73;
   public static final Opcode SECONDARY_OPCODE_74;
   public static final Opcode SECONDARY_OPCODE_75;
   public static final Opcode SECONDARY_OPCODE_76;
   public static final Opcode SECONDARY_OPCODE_77;
   public static final Opcode SECONDARY_OPCODE_78;
   public static final Opcode SECONDARY_OPCODE_79;
   public static final Opcode SECONDARY_OPCODE_80;
   public static final Opcode SECONDARY_OPCODE_81;
   public static final Opcode SECONDARY_OPCODE_82;
   public static final Opcode SECONDARY_OPCODE_83;
   public static final Opcode SECONDARY_OPCODE_84;
   public static final Opcode SECONDARY_OPCODE_85;
   public static final Opcode SECONDARY_OPCODE_86;
   public static final Opcode SECONDARY_OPCODE_87;
   public static final Opcode SECONDARY_OPCODE_88;
   public static final Opcode SECONDARY_OPCODE_89;
   public static final Opcode SECONDARY_OPCODE_90;
   public static final Opcode SECONDARY_OPCODE_91;
   public static final Opcode SECONDARY_OPCODE_92;
   public static final Opcode SECONDARY_OPCODE_93;
   public static final Opcode SECONDARY_OPCODE_94;
   public static final Opcode SECONDARY_OPCODE_95;
   public static final Opcode SECONDARY_OPCODE_96;
   public static final Opcode SECONDARY_OPCODE_97;
   public static final Opcode SECONDARY_OPCODE_98;
   public static final Opcode SECONDARY_OPCODE_99;
   public static final Opcode SECONDARY_OPCODE_100;
   public static final Opcode SECONDARY_OPCODE_101;
   public static final Opcode SECONDARY_OPCODE_102;
   public static final Opcode SECONDARY_OPCODE_103;
   public static final Opcode SECONDARY_OPCODE_104;
   public static final Opcode SECONDARY_OPCODE_105;
   public static final Opcode SECONDARY_OPCODE_106;
   public static final Opcode SECONDARY_OPCODE_107;
   public static final Opcode SECONDARY_OPCODE_108;
   public static final Opcode SECONDARY_OPCODE_109;
   public static final Opcode SECONDARY_OPCODE_110;
   public static final Opcode SECONDARY_OPCODE_111;
   public static final Opcode SECONDARY_OPCODE_112;
   public static final Opcode SECONDARY_OPCODE_113;
   public static final Opcode SECONDARY_OPCODE_114;
   public static final Opcode SECONDARY_OPCODE_115;
   public static final Opcode SECONDARY_OPCODE_116;
   public static final Opcode SECONDARY_OPCODE_117;
   public static final Opcode SECONDARY_OPCODE_118;
   public static final Opcode SECONDARY_OPCODE_119;
   public static final Opcode SECONDARY_OPCODE_120;
   public static final Opcode SECONDARY_OPCODE_121;
   public static final Opcode SECONDARY_OPCODE_122;
   public static final Opcode SECONDARY_OPCODE_123;
   public static final Opcode SECONDARY_OPCODE_124;
   public static final Opcode SECONDARY_OPCODE_125;
   public static final Opcode SECONDARY_OPCODE_126;
   public static final Opcode TERTIARY_OPCODE_0;
   public static final Opcode TERTIARY_OPCODE_1;
   public static final Opcode TERTIARY_OPCODE_2;
   public static final Opcode OPCODE_PAIR_16;
   public static final Opcode OPCODE_PAIR_40;
   /**
    * This id is not unique across the groups, so code that looks up an Opcode by id alone cannot
    * tell OPCODE_0 from SECONDARY_OPCODE_0 or TERTIARY_OPCODE_0.
    */
   public final int opcodeId;
   /**
    * Where data is written for an opcode, this is its byte length. Command 1121 writes a 4-byte
    * int and a 2-byte short under OPCODE_76, whose operand is 6. The values -1 and -2, used by
    * many entries, cannot be such a count.
    */
   public final int operand;
   /**
    * Separate from GameState.lastTarget, which command 1121 sets to an element; this static
    * boolean only starts out false.
    */
   public static boolean lastTarget = false;
   public static short[] shortBuffer;
   public static int[] intBuffer;

   static {
      // Static initializers run in textual order, so WORLD_MAP_TELEPORT, whose initializer sits
      // above this block, already exists when this block starts. Being final, each constant here
      // is assigned exactly once.
      OPCODE_0 = new Opcode(0, 5);
      OPCODE_1 = new Opcode(1, 3);
      OPCODE_2 = new Opcode(2, 3);
      OPCODE_3 = new Opcode(3, 0);
      OPCODE_4 = new Opcode(4, -1);
      OPCODE_5 = new Opcode(5, 8);
      OPCODE_6 = new Opcode(6, 11);
      OPCODE_7 = new Opcode(7, 0);
      OPCODE_8 = new Opcode(8, -1);
      OPCODE_9 = new Opcode(9, 4);
      OPCODE_10 = new Opcode(10, -1);
      OPCODE_11 = new Opcode(11, -1);
      OPCODE_12 = new Opcode(12, 9);
      OPCODE_13 = new Opcode(13, 3);
      OPCODE_14 = new Opcode(14, 16);
      OPCODE_15 = new Opcode(15, 3);
      OPCODE_16 = new Opcode(16, 11);
      OPCODE_17 = new Opcode(17, 8);
      OPCODE_18 = new Opcode(18, 3);
      OPCODE_19 = new Opcode(19, 8);
      OPCODE_20 = new Opcode(20, 8);
      OPCODE_21 = new Opcode(21, 8);
      OPCODE_22 = new Opcode(22, 7);
      OPCODE_23 = new Opcode(23, 3);
      OPCODE_24 = new Opcode(24, -1);
      OPCODE_25 = new Opcode(25, -2);
      OPCODE_26 = new Opcode(26, 1);
      OPCODE_27 = new Opcode(27, 8);
      OPCODE_28 = new Opcode(28, 0);
      OPCODE_29 = new Opcode(29, 3);
      OPCODE_30 = new Opcode(30, 7);
      OPCODE_31 = new Opcode(31, 8);
      OPCODE_32 = new Opcode(32, -2);
      OPCODE_34 = new Opcode(34, 3);
      OPCODE_35 = new Opcode(35, 0);
      OPCODE_36 = new Opcode(36, 16);
      OPCODE_37 = new Opcode(37, 7);
      OPCODE_38 = new Opcode(38, 15);
      OPCODE_39 = new Opcode(39, 6);
      OPCODE_40 = new Opcode(40, 7);
      OPCODE_41 = new Opcode(41, 3);
      OPCODE_42 = new Opcode(42, -1);
      OPCODE_44 = new Opcode(44, -1);
      OPCODE_45 = new Opcode(45, 15);
      OPCODE_46 = new Opcode(46, 2);
      OPCODE_47 = new Opcode(47, 4);
      OPCODE_48 = new Opcode(48, -1);
      OPCODE_49 = new Opcode(49, 8);
      OPCODE_50 = new Opcode(50, 7);
      OPCODE_51 = new Opcode(51, 3);
      OPCODE_52 = new Opcode(52, -1);
      OPCODE_53 = new Opcode(53, 4);
      OPCODE_54 = new Opcode(54, -1);
      OPCODE_55 = new Opcode(55, 2);
      OPCODE_56 = new Opcode(56, 3);
      OPCODE_57 = new Opcode(57, 4);
      OPCODE_58 = new Opcode(58, -1);
      OPCODE_59 = new Opcode(59, 2);
      OPCODE_60 = new Opcode(60, -1);
      OPCODE_61 = new Opcode(61, 15);
      OPCODE_62 = new Opcode(62, 7);
      OPCODE_63 = new Opcode(63, 4);
      OPCODE_64 = new Opcode(64, 3);
      OPCODE_65 = new Opcode(65, 1);
      OPCODE_66 = new Opcode(66, -1);
      OPCODE_67 = new Opcode(67, -1);
      OPCODE_69 = new Opcode(69, 6);
      OPCODE_70 = new Opcode(70, 8);
      OPCODE_71 = new Opcode(71, 1);
      OPCODE_72 = new Opcode(72, -1);
      OPCODE_73 = new Opcode(73, 11);
      OPCODE_74 = new Opcode(74, 11);
      OPCODE_75 = new Opcode(75, 13);
      OPCODE_76 = new Opcode(76, 6);
      OPCODE_77 = new Opcode(77, -2);
      OPCODE_78 = new Opcode(78, -1);
      OPCODE_79 = new Opcode(79, 8);
      OPCODE_80 = new Opcode(80, 7);
      OPCODE_81 = new Opcode(81, -1);
      OPCODE_82 = new Opcode(82, 15);
      OPCODE_83 = new Opcode(83, 0);
      OPCODE_84 = new Opcode(84, 3);
      OPCODE_85 = new Opcode(85, -1);
      OPCODE_87 = new Opcode(87, -1);
      OPCODE_88 = new Opcode(88, 7);
      OPCODE_89 = new Opcode(89, -1);
      OPCODE_90 = new Opcode(90, 2);
      OPCODE_91 = new Opcode(91, 4);
      OPCODE_92 = new Opcode(92, 22);
      OPCODE_94 = new Opcode(94, 7);
      OPCODE_95 = new Opcode(95, 3);
      OPCODE_96 = new Opcode(96, 10);
      OPCODE_97 = new Opcode(97, 7);
      // The secondary group restarts at id 0 with its own operands. SECONDARY_OPCODE_0 has operand
      // -2 where OPCODE_0 has 5, so the group decides the operand, not the id.
      SECONDARY_OPCODE_0 = new Opcode(0, -2);
      SECONDARY_OPCODE_1 = new Opcode(1, 6);
      SECONDARY_OPCODE_2 = new Opcode(2, -2);
      SECONDARY_OPCODE_3 = new Opcode(3, 6);
      SECONDARY_OPCODE_4 = new Opcode(4, 6);
      SECONDARY_OPCODE_5 = new Opcode(5, 20);
      SECONDARY_OPCODE_6 = new Opcode(6, 8);
      SECONDARY_OPCODE_7 = new Opcode(7, 6);
      SECONDARY_OPCODE_8 = new Opcode(8, 4);
      SECONDARY_OPCODE_9 = new Opcode(9, 10);
      SECONDARY_OPCODE_10 = new Opcode(10, -2);
      SECONDARY_OPCODE_11 = new Opcode(11, 9);
      SECONDARY_OPCODE_12 = new Opcode(12, 2);
      SECONDARY_OPCODE_13 = new Opcode(13, -2);
      SECONDARY_OPCODE_14 = new Opcode(14, 2);
      SECONDARY_OPCODE_15 = new Opcode(15, 5);
      SECONDARY_OPCODE_16 = new Opcode(16, 1);
      SECONDARY_OPCODE_17 = new Opcode(17, -1);
      SECONDARY_OPCODE_18 = new Opcode(18, 2);
      SECONDARY_OPCODE_19 = new Opcode(19, 4);
      SECONDARY_OPCODE_20 = new Opcode(20, 8);
      SECONDARY_OPCODE_21 = new Opcode(21, 3);
      SECONDARY_OPCODE_22 = new Opcode(22, 19);
      SECONDARY_OPCODE_23 = new Opcode(23, 10);
      SECONDARY_OPCODE_24 = new Opcode(24, -2);
      SECONDARY_OPCODE_25 = new Opcode(25, 5);
      SECONDARY_OPCODE_26 = new Opcode(26, -2);
      SECONDARY_OPCODE_27 = new Opcode(27, 3);
      SECONDARY_OPCODE_28 = new Opcode(28, 6);
      SECONDARY_OPCODE_29 = new Opcode(29, 6);
      SECONDARY_OPCODE_30 = new Opcode(30, 1);
      SECONDARY_OPCODE_31 = new Opcode(31, 20);
      SECONDARY_OPCODE_32 = new Opcode(32, 0);
      SECONDARY_OPCODE_33 = new Opcode(33, 6);
      SECONDARY_OPCODE_34 = new Opcode(34, 4);
      SECONDARY_OPCODE_35 = new Opcode(35, -1);
      SECONDARY_OPCODE_36 = new Opcode(36, 5);
      SECONDARY_OPCODE_37 = new Opcode(37, 7);
      SECONDARY_OPCODE_38 = new Opcode(38, -2);
      SECONDARY_OPCODE_39 = new Opcode(39, 14);
      SECONDARY_OPCODE_40 = new Opcode(40, 4);
      SECONDARY_OPCODE_41 = new Opcode(41, 6);
      SECONDARY_OPCODE_42 = new Opcode(42, 1);
      SECONDARY_OPCODE_43 = new Opcode(43, 14);
      SECONDARY_OPCODE_44 = new Opcode(44, 0);
      SECONDARY_OPCODE_45 = new Opcode(45, 8);
      SECONDARY_OPCODE_46 = new Opcode(46, 5);
      SECONDARY_OPCODE_47 = new Opcode(47, 7);
      SECONDARY_OPCODE_48 = new Opcode(48, 8);
      SECONDARY_OPCODE_49 = new Opcode(49, -2);
      SECONDARY_OPCODE_50 = new Opcode(50, 8);
      SECONDARY_OPCODE_51 = new Opcode(51, 4);
      SECONDARY_OPCODE_52 = new Opcode(52, 4);
      SECONDARY_OPCODE_53 = new Opcode(53, 5);
      SECONDARY_OPCODE_54 = new Opcode(54, -2);
      SECONDARY_OPCODE_55 = new Opcode(55, 7);
      SECONDARY_OPCODE_56 = new Opcode(56, 0);
      SECONDARY_OPCODE_57 = new Opcode(57, -2);
      SECONDARY_OPCODE_58 = new Opcode(58, 6);
      SECONDARY_OPCODE_59 = new Opcode(59, 0);
      SECONDARY_OPCODE_60 = new Opcode(60, -1);
      SECONDARY_OPCODE_61 = new Opcode(61, 0);
      SECONDARY_OPCODE_62 = new Opcode(62, 1);
      SECONDARY_OPCODE_63 = new Opcode(63, -2);
      SECONDARY_OPCODE_64 = new Opcode(64, 8);
      SECONDARY_OPCODE_65 = new Opcode(65, -2);
      SECONDARY_OPCODE_66 = new Opcode(66, 5);
      SECONDARY_OPCODE_67 = new Opcode(67, 4);
      SECONDARY_OPCODE_68 = new Opcode(68, 12);
      SECONDARY_OPCODE_69 = new Opcode(69, 7);
      SECONDARY_OPCODE_70 = new Opcode(70, 6);
      SECONDARY_OPCODE_71 = new Opcode(71, -1);
      SECONDARY_OPCODE_72 = new Opcode(72, -2);
      SECONDARY_OPCODE_73 = new Opcode(73, -1);
      SECONDARY_OPCODE_74 = new Opcode(74, -2);
      SECONDARY_OPCODE_75 = new Opcode(75, 4);
      SECONDARY_OPCODE_76 = new Opcode(76, 28);
      SECONDARY_OPCODE_77 = new Opcode(77, 19);
      SECONDARY_OPCODE_78 = new Opcode(78, 2);
      SECONDARY_OPCODE_79 = new Opcode(79, 2);
      SECONDARY_OPCODE_80 = new Opcode(80, -2);
      SECONDARY_OPCODE_81 = new Opcode(81, 9);
      SECONDARY_OPCODE_82 = new Opcode(82, 5);
      SECONDARY_OPCODE_83 = new Opcode(83, -2);
      SECONDARY_OPCODE_84 = new Opcode(84, -2);
      SECONDARY_OPCODE_85 = new Opcode(85, 17);
      SECONDARY_OPCODE_86 = new Opcode(86, -2);
      SECONDARY_OPCODE_87 = new Opcode(87, 2);
      SECONDARY_OPCODE_88 = new Opcode(88, 0);
      SECONDARY_OPCODE_89 = new Opcode(89, 9);
      SECONDARY_OPCODE_90 = new Opcode(90, 2);
      SECONDARY_OPCODE_91 = new Opcode(91, 0);
      SECONDARY_OPCODE_92 = new Opcode(92, 16);
      SECONDARY_OPCODE_93 = new Opcode(93, -2);
      SECONDARY_OPCODE_94 = new Opcode(94, 11);
      SECONDARY_OPCODE_95 = new Opcode(95, 4);
      SECONDARY_OPCODE_96 = new Opcode(96, 6);
      SECONDARY_OPCODE_97 = new Opcode(97, 5);
      SECONDARY_OPCODE_98 = new Opcode(98, -1);
      SECONDARY_OPCODE_99 = new Opcode(99, 0);
      SECONDARY_OPCODE_100 = new Opcode(100, 1);
      SECONDARY_OPCODE_101 = new Opcode(101, 8);
      SECONDARY_OPCODE_102 = new Opcode(102, 10);
      SECONDARY_OPCODE_103 = new Opcode(103, 0);
      SECONDARY_OPCODE_104 = new Opcode(104, -1);
      SECONDARY_OPCODE_105 = new Opcode(105, -1);
      SECONDARY_OPCODE_106 = new Opcode(106, 7);
      SECONDARY_OPCODE_107 = new Opcode(107, -2);
      SECONDARY_OPCODE_108 = new Opcode(108, 6);
      SECONDARY_OPCODE_109 = new Opcode(109, -2);
      SECONDARY_OPCODE_110 = new Opcode(110, -1);
      SECONDARY_OPCODE_111 = new Opcode(111, 12);
      SECONDARY_OPCODE_112 = new Opcode(112, -2);
      SECONDARY_OPCODE_113 = new Opcode(113, 10);
      SECONDARY_OPCODE_114 = new Opcode(114, 6);
      SECONDARY_OPCODE_115 = new Opcode(115, 2);
      SECONDARY_OPCODE_116 = new Opcode(116, 0);
      SECONDARY_OPCODE_117 = new Opcode(117, -2);
      SECONDARY_OPCODE_118 = new Opcode(118, 2);
      SECONDARY_OPCODE_119 = new Opcode(119, 2);
      SECONDARY_OPCODE_120 = new Opcode(120, 8);
      SECONDARY_OPCODE_121 = new Opcode(121, -2);
      SECONDARY_OPCODE_122 = new Opcode(122, 6);
      SECONDARY_OPCODE_123 = new Opcode(123, -2);
      SECONDARY_OPCODE_124 = new Opcode(124, 2);
      SECONDARY_OPCODE_125 = new Opcode(125, 7);
      SECONDARY_OPCODE_126 = new Opcode(126, -2);
      // The tertiary group also restarts at 0: TERTIARY_OPCODE_0 has operand 4, TERTIARY_OPCODE_1
      // has 2 and TERTIARY_OPCODE_2 has 0.
      TERTIARY_OPCODE_0 = new Opcode(0, 4);
      TERTIARY_OPCODE_1 = new Opcode(1, 2);
      TERTIARY_OPCODE_2 = new Opcode(2, 0);
      // Both pair constants use the same number for id and operand. OPCODE_PAIR_16 shares its id
      // with OPCODE_16 (operand 11) but differs in operand.
      OPCODE_PAIR_16 = new Opcode(16, 16);
      OPCODE_PAIR_40 = new Opcode(40, 40);
   }

   /**
    * Both values are stored as given, with no range check, which is how negative operands such as
    * -1 and -2 get in.
    */
   public Opcode(int opcodeId, int operand) {
      this.opcodeId = opcodeId;
      this.operand = operand;
   }

   // Hands out a pooled buffer of the requested size (or a larger one when allowed), else allocates a new one.
   public static byte[] acquireBuffer(int size, boolean allowLarger) {
      // The whole search runs under ClientReset.LOCK. Popping a pool means decrementing its
      // counter and clearing the slot, and those two steps must not interleave with another thread
      // using the same pool.
      byte[] buffer;
      synchronized(ClientReset.LOCK) {
         // Each fixed pool matches on an exact size, or on a smaller size when allowLarger is set.
         // A request for 64 with allowLarger tries the 100-byte pool first, then 5000, 10000 and
         // 30000. With allowLarger false, 64 matches no fixed pool and goes on to the level pools
         // and the final allocation.
         if(size == 100 || size < 100 && allowLarger) {
            if(ClientReset.frameCounter > 0) {
               // The counter is the pool's stack top. It is decremented before indexing, so the
               // last stored array is handed out. The slot is then nulled so the pool keeps no
               // reference to an array now owned by the caller.
               buffer = ClientReset.largeBuffers[--ClientReset.frameCounter];
               ClientReset.largeBuffers[ClientReset.frameCounter] = null;
               return buffer;
            }
         }

         if(size == 5000 || size < 5000 && allowLarger) {
            if(ClientReset.cycleCounter > 0) {
               buffer = ClientReset.mediumBuffers[--ClientReset.cycleCounter];
               ClientReset.mediumBuffers[ClientReset.cycleCounter] = null;
               return buffer;
            }
         }

         // The char literal is compared as an int, here 10000, so this pool serves requests of
         // exactly 10000, or smaller ones when allowLarger is set.
         if(size == '\u2710' || size < '\u2710' && allowLarger) {
            if(ClientReset.tickCounter > 0) {
               buffer = ClientReset.smallBuffers[--ClientReset.tickCounter];
               ClientReset.smallBuffers[ClientReset.tickCounter] = null;
               return buffer;
            }
         }

         // As above, this char literal compares as 30000, the largest fixed pool size.
         if(size == '\u7530' || size < '\u7530' && allowLarger) {
            if(ClientReset.lastTick > 0) {
               buffer = ClientReset.tinyBuffers[--ClientReset.lastTick];
               ClientReset.tinyBuffers[ClientReset.lastTick] = null;
               return buffer;
            }
         }

         // Level pools are searched in the order of CharsetTable.sizes. Each level's counter in
         // BuildType.levelIndices is the number of blocks it currently holds.
         if(OpcodeTask.sharedBlocks != null) {
            // Levels are tried in index order, and the first level that fits and holds a block
            // wins. With allowLarger, the returned array can be longer than size, so the caller
            // gets at least, not exactly, the requested length.
            for(int level = 0; level < CharsetTable.sizes.length; ++level) {
               int blockSize = CharsetTable.sizes[level];
               if(blockSize == size || size < blockSize && allowLarger) {
                  if(BuildType.levelIndices[level] > 0) {
                     byte[] block = OpcodeTask.sharedBlocks[level][--BuildType.levelIndices[level]];
                     OpcodeTask.sharedBlocks[level][BuildType.levelIndices[level]] = null;
                     return block;
                  }
               }
            }
         }

         if(allowLarger && CharsetTable.sizes != null) {
            for(int level = 0; level < CharsetTable.sizes.length; ++level) {
               int blockSize = CharsetTable.sizes[level];
               // When no pool had stock, a larger request is allocated at the first level size
               // that fits, provided that level's pool count is still below its capacity. With
               // sizes {1000, 2000}, a request of 700 gets a new 1000-byte array while level 0
               // holds fewer blocks than its array length.
               if(size <= blockSize && BuildType.levelIndices[level] < OpcodeTask.sharedBlocks[level].length) {
                  return new byte[blockSize];
               }
            }
         }

         // Reached when nothing pooled matched. Without allowLarger this is always the exact
         // requested length.
         return new byte[size];
      }
   }

   // Checks whether the string holds an optionally signed decimal number that fits in an int.
   public static boolean isParsableInt(String stringToParse) {
      int stringLength = stringToParse.length();
      boolean negate = false;
      boolean seenDigitYet = false;
      int value = 0;

      for(int offset = 0; offset < stringLength; ++offset) {
         int digit = stringToParse.charAt(offset);
         // A sign is accepted only at position 0. '-' (45) sets negate and '+' (43) is skipped. A
         // sign anywhere else fails the character test below, because 43 and 45 fall outside every
         // accepted range.
         if(offset == 0) {
            if(digit == 45) {
               negate = true;
               continue;
            }

            if(digit == 43) {
               continue;
            }
         }

         // Characters are mapped as in base 36: '0'–'9' give 0–9, 'A'–'Z' (65–90) minus 55 give
         // 10–35, and 'a'–'z' minus 87 give 10–35. The check below then rejects anything of 10 or
         // more, so only decimal digits pass. For example, 'b' (98) maps to 11 and returns false.
         if(digit >= 48 && digit <= 57) {
            digit -= 48;
         } else if(digit >= 65 && digit <= 90) {
            digit -= 55;
         } else {
            if(digit < 97 || digit > 122) {
               return false;
            }

            digit -= 87;
         }

         if(digit >= 10) {
            return false;
         }

         // Negative input builds downward rather than being negated at the end, so
         // Integer.MIN_VALUE fits. For "-2147483648" the last step is -214748364 * 10 - 8 =
         // -2147483648, and dividing by 10 gives -214748364 back, which passes the check.
         if(negate) {
            digit = -digit;
         }

         int next = value * 10 + digit;
         // This detects overflow by undoing the multiply. For "2147483648", 214748364 * 10 + 8
         // wraps to -2147483648, and that divided by 10 is -214748364, not 214748364, so the
         // result is false.
         if(next / 10 != value) {
            return false;
         }

         value = next;
         seenDigitYet = true;
      }

      // An empty string, "-" and "+" never set seenDigitYet, so they return false.
      return seenDigitYet;
   }

   /**
    * Adds the menu entries for a queried definition at a tile through openMapSection(verb,
    * coloured name, priority, x, y, plane). Calls go in this order: an early Examine for followers
    * when examining is enabled; then either the single target-mode entry, or every non-Attack
    * action, then Attack actions, then a trailing Examine. Priorities are base values of 9–13 per
    * slot, 8, 1003 or 2000-raised sums, and openMapSection receives them unchanged.
    */
   public static final void drawExamineMenu(QueryState queryState, int worldTileX, int worldTileY, int plane) {
      ModelDefinition metatype = queryState.target;
      // No entries at all are added once GameState.loadProgress reaches 400.
      if(GameState.loadProgress < 400) {
         // metatype is replaced by its resolved parent when parentIds is set. If getParent yields
         // null, the interactable check below fails and no entries are added.
         if(metatype.parentIds != null) {
            metatype = metatype.getParent();
         }

         // Requires interactable. Followers are further limited to the one whose examineId
         // matches worldTileX.
         if(metatype != null && metatype.interactable && (!metatype.follower || GameState.examineId == worldTileX)) {
            String stringToDisplay;
            // A non-empty label takes precedence. Otherwise the name comes from the
            // parent-resolved definition, falling back to queryState.target's own name when
            // getParent returns null.
            if(!queryState.label.isEmpty()) {
               stringToDisplay = queryState.label;
            } else {
               ModelDefinition definition = queryState.target;
               if(definition.parentIds != null) {
                  definition = definition.getParent();
                  if(definition == null) {
                     definition = queryState.target;
                  }
               }

               stringToDisplay = definition.name;
            }

            int combatLevel = metatype.combatLevel;
            int npcAttackOptionPosition;
            // The level suffix is added only when both the definition's combatLevel and the override
            // are non-zero. An override of -1 keeps the definition's value, and any other value
            // replaces it.
            if(combatLevel != 0 && queryState.levelOverride != 0) {
               if(queryState.levelOverride != -1) {
                  combatLevel = queryState.levelOverride;
               }

               // The suffix is describeLevel(level, local player's level) followed by "
               // (level-N)". With definition level 25, an override of 40 shows 40, and an override
               // of -1 shows 25. A definition level of 0 adds no suffix whatever the override is.
               stringToDisplay = Hasher.newBuilder(stringToDisplay).append(CharsetTable.describeLevel(combatLevel, SharedState.lastEvent.combatLevel)).append("  (level-").append(combatLevel).append(")").toString();
            }

            // This early Examine at 1003 is the only Examine a follower gets in target mode,
            // because the trailing Examine lies inside the non-target branch.
            if(metatype.follower && GameState.examineEnabled) {
               String text = ColourUtil.colourTag(16776960) + stringToDisplay;
               npcAttackOptionPosition = 1003;
               WorldMapSectionType.openMapSection("Examine", text, npcAttackOptionPosition, worldTileX, worldTileY, plane);
            }

            // In target mode, only one entry is offered: the pending GameState.actionVerb on
            // "actionTarget -> name" at priority 8. It is added only when DownloadResult.flags has
            // the 2 bit set. No definition actions and no trailing Examine are added.
            if(GameState.targetMode) {
               if((DownloadResult.flags & 2) == 2) {
                  WorldMapSectionType.openMapSection(GameState.actionVerb, GameState.actionTarget + " -> " + ColourUtil.colourTag(16776960) + stringToDisplay, 8, worldTileX, worldTileY, plane);
               }
            } else {
               // The 2000 base applies only to the non-Attack actions of a follower with examining
               // enabled. The Attack pass below computes its own value.
               int basePriority = 0;
               if(metatype.follower && GameState.examineEnabled) {
                  basePriority = 2000;
               }

               String[] actions = metatype.actions;
               int offset;
               if(actions != null) {
                  // Slots run from 4 down to 0, and slot i is offered only when bit 1 << i of
                  // queryState.flags is set. With flags 0b00101, slots 2 and 0 are considered. The
                  // offset < 0 || offset > 4 test never holds inside this loop, so the flag bit
                  // alone decides, and actions is indexed only for set bits.
                  for(offset = 4; offset >= 0; --offset) {
                     if(offset < 0 || offset > 4 || (queryState.flags & 1 << offset) != 0) {
                        String action = actions[offset];
                        if(action != null && !action.equalsIgnoreCase("Attack")) {
                           int actionOffset = 0;
                           // Slot i maps to 9 + i: slot 0 gives 9 and slot 4 gives 13. A
                           // follower's slot 3 action therefore gets 2000 + 12 = 2012.
                           if(offset == 0) {
                              actionOffset = 9;
                           }

                           if(offset == 1) {
                              actionOffset = 10;
                           }

                           if(offset == 2) {
                              actionOffset = 11;
                           }

                           if(offset == 3) {
                              actionOffset = 12;
                           }

                           if(offset == 4) {
                              actionOffset = 13;
                           }

                           int priority = basePriority + actionOffset;
                           String strings = ColourUtil.colourTag(16776960) + stringToDisplay;
                           WorldMapSectionType.openMapSection(actions[offset], strings, priority, worldTileX, worldTileY, plane);
                        }
                     }
                  }
               }

               // A second pass over the same slots takes only "Attack" (in any case), so Attack
               // entries are always added after every other action.
               if(actions != null) {
                  for(offset = 4; offset >= 0; --offset) {
                     if(offset < 0 || offset > 4 || (queryState.flags & 1 << offset) != 0) {
                        String action = actions[offset];
                        if(action != null && action.equalsIgnoreCase("Attack")) {
                           boolean deprioritize = false;
                           // The hidden setting drops the entry. Always-right-click adds 2000, and
                           // depends-on-combat-levels adds 2000 only when the definition's own
                           // combatLevel (not the override) exceeds the local player's. A level 50
                           // target against a level 30 player in slot 1 gives 2010; at equal
                           // levels it gives 10.
                           if(AttackOption.AttackOption_alwaysRightClick == GameState.attackOption) {
                              deprioritize = true;
                           } else if(AttackOption.AttackOption_dependsOnCombatLevels == GameState.attackOption && metatype.combatLevel > SharedState.lastEvent.combatLevel) {
                              deprioritize = true;
                           } else if(AttackOption.AttackOption_hidden == GameState.attackOption) {
                              continue;
                           }

                           npcAttackOptionPosition = deprioritize?2000:0;
                           int actionOffset = 0;
                           if(offset == 0) {
                              actionOffset = 9;
                           }

                           if(offset == 1) {
                              actionOffset = 10;
                           }

                           if(offset == 2) {
                              actionOffset = 11;
                           }

                           if(offset == 3) {
                              actionOffset = 12;
                           }

                           if(offset == 4) {
                              actionOffset = 13;
                           }

                           npcAttackOptionPosition += actionOffset;
                           String coloredName = ColourUtil.colourTag(16776960) + stringToDisplay;
                           WorldMapSectionType.openMapSection(actions[offset], coloredName, npcAttackOptionPosition, worldTileX, worldTileY, plane);
                        }
                     }
                  }
               }

               // Every case not served by the early Examine gets it here at the same priority
               // 1003, so outside target mode each query yields exactly one Examine.
               if(!metatype.follower || !GameState.examineEnabled) {
                  String coloredName = ColourUtil.colourTag(16776960) + stringToDisplay;
                  int examinePriority = 1003;
                  WorldMapSectionType.openMapSection("Examine", coloredName, examinePriority, worldTileX, worldTileY, plane);
               }

            }
         }
      }
   }

   /**
    * Maps varType through TlsSocket.findById over INTEGER, LONG and STRING, then pops one value
    * from the matching stack. Code 0 reads the int stack and code 2 the string stack, each by
    * predecrementing its pointer. Code 1 and any other code throw, so a LONG value cannot be
    * popped here.
    */
   public static Object popValueOfType2(int varType) {
      ValueType baseVarType = (ValueType)TlsSocket.findById(new ValueType[]{ValueType.INTEGER, ValueType.LONG, ValueType.STRING}, varType);
      if(baseVarType == null) {
         // Thrown when varType matches none of the three candidate types.
         throw new IllegalStateException("popValueOfType() failure - null baseVarType");
      } else {
         Object value;
         switch(baseVarType.code) {
         case 0:
            value = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            break;
         case 1:
         default:
            throw new IllegalStateException("popValueOfType() failure - unsupported type");
         case 2:
            value = RegionLoader.nameBuffer[--StringCounters.stackSp];
         }

         return value;
      }
   }

   /**
    * Starts, restarts or keeps a player's animation sequence. A request for the sequence already
    * playing restarts it according to its level. A different sequence replaces the current one
    * unless its lowX is lower. delay is stored in lockTicks whenever the frame state is reset.
    */
   public static void updateTargetState(Player player, int targetId, int delay) {
      if(player.seqId == targetId && targetId != -1) {
         PathState sequence = SequenceNode.loadSequence(targetId);
         int sequenceType = sequence.level;
         // Level 1 restarts fully and applies the new delay, level 2 only resets playCount, and
         // any other level leaves the running sequence untouched.
         if(sequenceType == 1) {
            player.frameIndex = 0;
            player.frameTicks = 0;
            player.lockTicks = delay;
            player.playCount = 0;
         }

         if(sequenceType == 2) {
            player.playCount = 0;
         }
      } else if(targetId != -1 && player.seqId != -1 && SequenceNode.loadSequence(targetId).lowX < SequenceNode.loadSequence(player.seqId).lowX) {
         // The empty statement keeps the current sequence unchanged.
         ;
      } else {
         player.seqId = targetId;
         player.frameIndex = 0;
         player.frameTicks = 0;
         player.lockTicks = delay;
         player.playCount = 0;
         // The path length is recorded only when the sequence actually changes, not on a restart
         // of the same sequence.
         player.blockedTicks = player.pathLength;
      }
   }

   /**
    * Runs one widget script command on an element and returns 1 when the command is handled or 2
    * when it is not recognised. Operands are popped from the shared int and string stacks. Most
    * setters call ViewRefresher.refresh(e) so the change is redrawn. Commands 1126, 1127, 1131,
    * 1132 and 1145 skip the refresh, and several editor commands refresh only when something
    * changed.
    */
   public static int executeWidgetCommand(int opcode, boolean bufferGroup) {
      Element e;
      int k;
      // The 2000+ form targets an element by id: 1000 is subtracted and the id is popped first.
      // For example, 2101 behaves as 1101 on the element popped from the stack, and k keeps that
      // id for command 1120.
      if(opcode >= 2000) {
         opcode -= 1000;
         k = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         e = SoundSystem.sceneManager.getElement(k);
      } else {
         // The short form pops no id. It uses RegionLoader.activeSlot or EventQueue2.shared
         // depending on bufferGroup, and k = -1 marks that no id was given.
         if(bufferGroup) {
            e = RegionLoader.activeSlot;
         } else {
            e = EventQueue2.shared;
         }

         k = -1;
      }

      boolean changed = false;
      TextEditor textEditor;
      // Multi-operand commands lower the pointer by the count and then read upward, so the value
      // pushed first sits at the lowest index. For 1100, a script that pushes x then y gets x at
      // the pointer and y at pointer + 1.
      if(opcode == 1100) {
         ScriptCounters.intStackPointer -= 2;
         int x = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
         int y = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
         if(e.kind == 12) {
            TextEditor editor = e.getDataState();
            if(editor != null && editor.setViewOffset(x, y)) {
               ViewRefresher.refresh(e);
            }
         } else {
            e.anchorX = x;
            // Limit example: with tilesWide 200 and paddingTop 50, x = 180 is clamped to 150 and x
            // = -5 to 0.
            if(x > e.tilesWide - e.paddingTop) {
               e.anchorX = e.tilesWide - e.paddingTop;
            }

            // The lower clamp runs after the upper one, so when paddingTop exceeds tilesWide the
            // anchor ends at 0, not at the negative limit.
            if(e.anchorX < 0) {
               e.anchorX = 0;
            }

            e.anchorY = y;
            if(y > e.tilesHigh - e.paddingRight) {
               e.anchorY = e.tilesHigh - e.paddingRight;
            }

            if(e.anchorY < 0) {
               e.anchorY = 0;
            }

            ViewRefresher.refresh(e);
         }

         return 1;
      } else if(opcode == 1101) {
         // Single-value setters from here on each pop one int, store it as given and refresh.
         // Flags such as filled treat only 1 as true.
         e.color = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         ViewRefresher.refresh(e);
         return 1;
      } else if(opcode == 1102) {
         e.filled = RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1;
         ViewRefresher.refresh(e);
         return 1;
      } else if(opcode == 1103) {
         e.transparency = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         ViewRefresher.refresh(e);
         return 1;
      } else if(opcode == 1104) {
         e.lineWidth = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         ViewRefresher.refresh(e);
         return 1;
      } else if(opcode == 1105) {
         e.spriteId = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         ViewRefresher.refresh(e);
         return 1;
      } else if(opcode == 1106) {
         e.spriteAngle = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         ViewRefresher.refresh(e);
         return 1;
      } else if(opcode == 1107) {
         e.enabled = RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1;
         ViewRefresher.refresh(e);
         return 1;
      } else if(opcode == 1108) {
         // Setting a model id also forces modelType to 1.
         e.modelType = 1;
         e.modelId = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         ViewRefresher.refresh(e);
         return 1;
      } else if(opcode == 1109) {
         // Six values are read in push order: offsetX, offsetY, angleX, angleY, angleZ, zoom.
         ScriptCounters.intStackPointer -= 6;
         e.modelOffsetX = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
         e.modelOffsetY = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
         e.modelAngleX = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 2];
         e.modelAngleY = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 3];
         e.modelAngleZ = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 4];
         e.modelZoom = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 5];
         ViewRefresher.refresh(e);
         return 1;
      } else if(opcode == 1110) {
         k = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         // Only a different animation id resets scrollY and gridSize and refreshes. Setting the
         // same id again changes nothing.
         if(k != e.animationId) {
            e.animationId = k;
            e.scrollY = 0;
            e.gridSize = 0;
            ViewRefresher.refresh(e);
         }

         return 1;
      } else if(opcode == 1111) {
         e.wrapText = RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1;
         ViewRefresher.refresh(e);
         return 1;
      } else if(opcode == 1112) {
         String result = RegionLoader.nameBuffer[--StringCounters.stackSp];
         // For an editor element (kind 12), the text goes to an attached editor, else to richText,
         // and the element always refreshes. Other kinds refresh only when the text actually
         // differs.
         if(e.kind == 12) {
            textEditor = e.getDataState();
            if(textEditor != null && textEditor.attached) {
               textEditor.setText(result);
            } else {
               e.richText = result;
            }

            ViewRefresher.refresh(e);
         } else if(!result.equals(e.richText)) {
            e.richText = result;
            ViewRefresher.refresh(e);
         }

         return 1;
      } else if(opcode == 1113) {
         // Setting imageId on an editor element also sets its editor's attached flag to false, so
         // a later 1112 stores text in richText instead of the editor.
         e.imageId = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         if(e.kind == 12) {
            textEditor = e.getDataState();
            if(textEditor != null) {
               textEditor.attached = false;
            }
         }

         ViewRefresher.refresh(e);
         return 1;
      } else if(opcode == 1114) {
         // Three values in push order: horizontal alignment, vertical alignment, line spacing.
         // They are consumed even when an editor element has no editor.
         ScriptCounters.intStackPointer -= 3;
         if(e.kind == 12) {
            textEditor = e.getDataState();
            if(textEditor != null) {
               int horizontal = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
               int vertical = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
               // Both alignments must lie in 0..2. A pair such as (3, 1) leaves the alignment as
               // it is, but the line spacing below is still applied.
               boolean validAlignment = vertical >= 0 && vertical <= 2 && horizontal >= 0 && horizontal <= 2;
               TextDocument doc = textEditor.document;

               if(validAlignment && (doc.alignment != horizontal || vertical != doc.verticalAlign)) {
                  doc.alignment = horizontal;
                  doc.verticalAlign = vertical;
                  doc.clear2();
               }

               int lineSpacing = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 2];
               if(doc.lineSpacing != lineSpacing) {
                  doc.lineSpacing = lineSpacing;
                  doc.clear2();
               }
            }
         } else {
            // Non-editor elements take the same three slots as align, rotationMode and lineHeight,
            // with no range check.
            e.align = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            e.rotationMode = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
            e.lineHeight = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 2];
         }

         ViewRefresher.refresh(e);
         return 1;
      } else if(opcode == 1115) {
         e.textShadowed = RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1;
         ViewRefresher.refresh(e);
         return 1;
      } else if(opcode == 1116) {
         e.outlineWidth = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         ViewRefresher.refresh(e);
         return 1;
      } else if(opcode == 1117) {
         e.tint = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         ViewRefresher.refresh(e);
         return 1;
      } else if(opcode == 1118) {
         e.mirrorX = RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1;
         ViewRefresher.refresh(e);
         return 1;
      } else if(opcode == 1119) {
         e.mirrorY = RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1;
         ViewRefresher.refresh(e);
         return 1;
      } else if(opcode == 1120) {
         // Width and height are read in push order. Each is stored as given, with no clamp.
         ScriptCounters.intStackPointer -= 2;
         e.tilesWide = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
         e.tilesHigh = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
         ViewRefresher.refresh(e);
         // Only the 2000+ form has k != -1. The linked update uses the scene element at index k >>
         // 16; an id of 327683 (0x50003) selects index 5.
         if(k != -1 && e.kind == 0) {
            Category.updateLinked(SoundSystem.sceneManager.elements[k >> 16], e, false);
         }

         return 1;
      } else if(opcode == 1121) {
         // 1121 pops nothing. It sends the element's lastFrame and currentFrame under OPCODE_76.
         int index = e.lastFrame;
         int frame = e.currentFrame;
         Opcode outgoing = Opcode.OPCODE_76;
         PacketSender session = GameState.session;
         ClickHandler packet = RequestQueue.createBuffer(outgoing, session.textSource);
         // 4 bytes for the int plus 2 for the short give 6, matching OPCODE_76's operand of 6.
         packet.packet.writeInt(index);
         packet.packet.writeShort(frame);
         session.enqueue(packet);
         // The element is recorded in GameState.lastTarget only after the packet is enqueued on
         // the session.
         GameState.lastTarget = e;
         ViewRefresher.refresh(e);
         return 1;
      } else if(opcode == 1122) {
         e.altSpriteId = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         ViewRefresher.refresh(e);
         return 1;
      } else if(opcode == 1123) {
         e.activeColor = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         ViewRefresher.refresh(e);
         return 1;
      } else if(opcode == 1124) {
         e.shadowRadius = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         ViewRefresher.refresh(e);
         return 1;
      } else if(opcode == 1125) {
         k = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         // An id that matches none of SOLID, PATTERN_A and PATTERN_B leaves fillStyle unchanged
         // and skips the refresh.
         FillStyle itr = (FillStyle)TlsSocket.findById(new FillStyle[]{FillStyle.SOLID, FillStyle.PATTERN_A, FillStyle.PATTERN_B}, k);
         if(itr != null) {
            e.fillStyle = itr;
            ViewRefresher.refresh(e);
         }

         return 1;
      } else if(opcode == 1126) {
         e.selected = RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1;
         return 1;
      } else if(opcode == 1127) {
         e.bold = RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1;
         return 1;
      } else if(opcode == 1129) {
         // 1129 pops a string and stores it as cacheUrl.
         e.cacheUrl = RegionLoader.nameBuffer[--StringCounters.stackSp];
         ViewRefresher.refresh(e);
         return 1;
      } else if(opcode == 1130) {
         String urlTemplate = RegionLoader.nameBuffer[--StringCounters.stackSp];
         RequestQueue requests = Widgets.Layout.requestQueue;
         long playerId = GameState.userId;
         // This needs a kind-11 element and a known user id (not -1); otherwise the string is
         // popped and nothing else happens. Every "%userid%" is replaced by the decimal id, so
         // "a%userid%b" with id 42 becomes "a42b".
         if(e.kind == 11 && -1L != playerId) {
            String url = urlTemplate.replaceAll("%userid%", Long.toString(playerId));
            EventQueue queue = new EventQueue();
            e.eventQueue = queue;
            load: {
               // An empty URL, or no request queue, falls through and clears eventQueue. A
               // malformed URL sets status 100 and also clears it through the labelled break.
               if(url != null && !url.isEmpty() && requests != null) {
                  queue.reset();
                  try {
                     queue.url = url;
                     queue.pending = requests.submit(new URL(queue.url));
                     queue.state = 0;
                  } catch (MalformedURLException ex) {
                     queue.reset();
                     queue.state = 100;
                     break load;
                  }

                  // Existing maps are kept only when both are present. If either is null, both are
                  // replaced with new empty maps, which drops the other's entries.
                  if(e.intAttrs != null && e.strAttrs != null) {
                     return 1;
                  }

                  e.intAttrs = new HashMap<>();
                  e.strAttrs = new HashMap<>();
                  return 1;
               }
            }

            e.eventQueue = null;
         }

         return 1;
      } else if(opcode == 1131) {
         // Key then value in push order. Only kind-11 elements store the pair.
         ScriptCounters.intStackPointer -= 2;
         k = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
         int value = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
         if(e.kind == 11) {
            if(e.intAttrs == null) {
               // When intAttrs is null both maps are recreated, so any strAttrs entries are lost.
               e.intAttrs = new HashMap();
               e.strAttrs = new HashMap();
            }

            e.intAttrs.put(Integer.valueOf(k), Integer.valueOf(value));
         }

         return 1;
      } else if(opcode == 1132) {
         // The key comes off the string stack and the value off the int stack. Each pointer is
         // lowered by one.
         String key = RegionLoader.nameBuffer[--StringCounters.stackSp];
         k = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         if(e.kind == 11) {
            // A null strAttrs recreates both maps, replacing intAttrs as well.
            if(e.strAttrs == null) {
               e.intAttrs = new HashMap();
               e.strAttrs = new HashMap();
            }

            e.strAttrs.put(key, Integer.valueOf(k));
         }

         return 1;
      } else if(opcode == 1133) {
         // The pointer is lowered before the animator check, so the value is consumed even when
         // there is no animator. 1134 and 1136 follow the same pattern for versionMinor and
         // versionPatch.
         --ScriptCounters.intStackPointer;
         ClientState animator = e.getAnimator();
         if(animator != null) {
            animator.versionMajor = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            ViewRefresher.refresh(e);
         }

         return 1;
      } else if(opcode == 1134) {
         --ScriptCounters.intStackPointer;
         ClientState animator = e.getAnimator();
         if(animator != null) {
            animator.versionMinor = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            ViewRefresher.refresh(e);
         }

         return 1;
      } else if(opcode == 1135) {
         // 1135 always consumes one string, but stores it as pendingText only when the element has
         // an editor.
         --StringCounters.stackSp;
         if(e.getDataState() != null) {
            e.pendingText = RegionLoader.nameBuffer[StringCounters.stackSp];
         }

         return 1;
      } else if(opcode == 1136) {
         --ScriptCounters.intStackPointer;
         ClientState animator = e.getAnimator();
         if(animator != null) {
            animator.versionPatch = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            ViewRefresher.refresh(e);
         }

         return 1;
      } else if(opcode == 1137) {
         --ScriptCounters.intStackPointer;
         TextEditor editor = e.getDataState();
         if(editor != null) {
            int width = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            int shadowWidth = Integer.MAX_VALUE;
            // Any negative width means no limit.
            if(width < 0) {
               width = Integer.MAX_VALUE;
            }

            TextDocument doc = editor.document;
            int previousWidth = doc.maxWidth;
            // changed follows the requested width, not the stored one. Going from
            // Integer.MAX_VALUE to 20 marks a change and refreshes even when the effective width
            // stays unlimited.
            if(width != previousWidth) {
               changed = true;
            }

            Font font = (Font)doc.metrics;
            int docWidth;
            // Widths under two lines of the document font mean no limit. With a lineHeight of 12,
            // a width of 20 (under 24) stores Integer.MAX_VALUE. Without a font, the width is used
            // as given.
            if(font != null && width < font.lineHeight * 2) {
               docWidth = Integer.MAX_VALUE;
            } else {
               docWidth = width;
            }

            if(previousWidth != docWidth) {
               doc.maxWidth = docWidth;
               doc.clear2();
            }

            TextDocument shadow = editor.shadowDocument;
            Font shadowFont = (Font)shadow.metrics;
            // The shadow document gets the same two-line rule, written the other way round: with
            // no font or enough width it takes the width, otherwise it stays at Integer.MAX_VALUE.
            if(shadowFont == null || width >= shadowFont.lineHeight * 2) {
               shadowWidth = width;
            }

            if(shadow.maxWidth != shadowWidth) {
               shadow.maxWidth = shadowWidth;
               shadow.clear2();
            }

            // When enforceLineLimit reports a change, fireChanged is called and the element
            // refreshes even if neither width moved.
            if(editor.enforceLineLimit()) {
               editor.fireChanged();
               changed = true;
            }

            if(changed) {
               ViewRefresher.refresh(e);
            }
         }

         return 1;
      } else if(opcode == 1138) {
         --ScriptCounters.intStackPointer;
         TextEditor editor = e.getDataState();
         if(editor != null) {
            k = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            TextDocument doc = editor.document;
            // Only a different maxLines clears the document's layout. The line limit is enforced
            // either way.
            if(doc.maxLines != k) {
               doc.maxLines = k;
               doc.clear2();
            }

            if(editor.enforceLineLimit()) {
               editor.fireChanged();
               changed = true;
            }

            if(changed) {
               ViewRefresher.refresh(e);
            }
         }

         return 1;
      } else if(opcode == 1139) {
         --ScriptCounters.intStackPointer;
         TextEditor editor = e.getDataState();
         if(editor != null) {
            // maxLineCount goes to the editor itself with no layout clear. Only the line-limit
            // check can cause a refresh.
            editor.maxLineCount = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            if(editor.enforceLineLimit()) {
               editor.fireChanged();
               changed = true;
            }

            if(changed) {
               ViewRefresher.refresh(e);
            }
         }

         return 1;
      } else if(opcode == 1140) {
         k = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         // Only 1 activates; any other value deactivates.
         boolean activate = k == 1;
         TextInputHandler input = GameState.textInput;
         // detach is called before anything else, whatever the requested state.
         input.detach();
         TextEditor textEd = e.getDataState();
         // The element is attached to text input only when updateActive reports a change and
         // activation was asked for. Without a change there is no refresh.
         if(textEd != null && textEd.updateActive(activate)) {
            if(activate) {
               input.attach(e);
            }

            ViewRefresher.refresh(e);
         }

         return 1;
      } else if(opcode == 1141) {
         k = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         boolean editable = k == 1;
         // Making an element read-only drops text input from it only if it is the current input
         // target.
         if(!editable) {
            TextInputHandler ti = GameState.textInput;
            if(ti.target == e) {
               ti.detach();
               ViewRefresher.refresh(e);
            }
         }

         TextEditor editor = e.getDataState();
         if(editor != null) {
            editor.editable = editable;
            // The editor stays active only if it was active and remains editable, so 0 also
            // deactivates it.
            editor.active = editable && editor.active;
         }

         return 1;
      } else if(opcode == 1142) {
         ScriptCounters.intStackPointer -= 2;
         textEditor = e.getDataState();
         if(textEditor != null) {
            // Selection start then end in push order. The element refreshes only when setSelection
            // reports a change.
            k = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            int selectionEnd = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
            if(textEditor.setSelection(k, selectionEnd)) {
               ViewRefresher.refresh(e);
            }
         }

         return 1;
      } else if(opcode == 1143) {
         --ScriptCounters.intStackPointer;
         textEditor = e.getDataState();
         if(textEditor != null) {
            k = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            // A single value places a caret by giving the selection equal start and end.
            if(textEditor.setSelection(k, k)) {
               ViewRefresher.refresh(e);
            }
         }

         return 1;
      } else if(opcode == 1144) {
         --ScriptCounters.intStackPointer;
         textEditor = e.getDataState();
         if(textEditor != null) {
            k = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            TextDocument doc = textEditor.document;
            // Only a different wordBreak clears the layout, but the element refreshes regardless.
            if(doc.wordBreak != k) {
               doc.wordBreak = k;
               doc.clear2();
            }

            ViewRefresher.refresh(e);
         }

         return 1;
      } else if(opcode == 1145) {
         --ScriptCounters.intStackPointer;
         textEditor = e.getDataState();
         if(textEditor != null) {
            // columnHint is stored with no layout clear and no refresh.
            textEditor.columnHint = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
         }

         return 1;
      } else if(opcode == 1146) {
         --ScriptCounters.intStackPointer;
         textEditor = e.getDataState();
         if(textEditor != null) {
            // After the new filter is stored, the existing text is filtered again with it.
            textEditor.inputFilter = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            TextDocument doc = textEditor.document;
            String text = doc.toText();
            int originalLength = text.length();
            text = textEditor.filterText(text);
            // The document is rebuilt only when filtering changes the text's length. A same-length
            // change leaves the document as it was.
            if(text.length() != originalLength) {
               ArrayList glyphs = (ArrayList)doc.glyphs;
               glyphs.clear();
               // After clear, glyphs.size() is 0, so the filtered text is inserted at the start.
               // The view offset is then reapplied with the editor's own viewX and viewY, and the
               // line limit is enforced before fireChanged.
               doc.insert(glyphs.size(), 0, text);
               textEditor.setViewOffset(textEditor.viewX, textEditor.viewY);
               textEditor.enforceLineLimit();
               textEditor.fireChanged();
            }
         }

         return 1;
      } else if(opcode == 1147) {
         --ScriptCounters.intStackPointer;
         textEditor = e.getDataState();
         if(textEditor != null) {
            k = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            TextDocument doc = textEditor.document;
            // Only a different monospace value clears the layout, and the element refreshes either
            // way.
            if(doc.monospace != k) {
               doc.monospace = k;
               doc.clear2();
            }

            ViewRefresher.refresh(e);
         }

         return 1;
      } else if(opcode == 1148) {
         ScriptCounters.intStackPointer -= 2;
         // 1148 passes both popped ints to G of the element's span helper. Both values are
         // consumed even when there is no helper.
         androidx.emoji2.text.m_2 spans = e.getSpanHelper();
         if(spans != null) {
            k = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            int second = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
            spans.G(k, second);
         }

         return 1;
      } else if(opcode == 1149) {
         ScriptCounters.intStackPointer -= 2;
         androidx.emoji2.text.m_2 spans = e.getSpanHelper();
         if(spans != null) {
            k = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            int second = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
            // The first value is cast to char, keeping only its low 16 bits, so 65601 is passed as
            // 65.
            spans.H((char)k, second);
         }

         return 1;
      } else if(opcode == 1150) {
         // 1150 parses inline source instead of fetching a URL. It needs a kind-11 element and a
         // non-null string.
         String source = RegionLoader.nameBuffer[--StringCounters.stackSp];
         RequestQueue requests = Widgets.Layout.requestQueue;
         if(e.kind == 11 && source != null) {
            EventQueue queue = new EventQueue();
            e.eventQueue = queue;

            try {
               // The source is encoded with the platform default charset. Status becomes 1 when
               // parsing yields items and 2 when it yields none. An encoding failure sets status
               // 102 and leaves eventQueue set.
               queue.parse(new SharedState(source.getBytes()), requests);
               queue.state = queue.entries.size() > 0?1:2;
            } catch (UnsupportedEncodingException ex) {
               queue.state = 102;
            }
         }

         return 1;
      } else {
         // Any other reduced opcode, such as 1128 or anything above 1150, is reported as unhandled
         // with 2 after its id (2000+ form) has already been popped.
         return 2;
      }
   }

   /**
    * Wraps the message in a ColorCache and appends it to GameState.chatMessages. chatTotalLength
    * grows by the wrapped message's length, keeping the running total in step with each addition.
    */
   public static void queueRequest(FileLoader message) {
      ColorCache msg = new ColorCache(message);
      GameState.chatMessages.add(msg);
      GameState.chatTotalLength += msg.length;
   }
}

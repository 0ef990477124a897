/*
 * Calls the game's rules directly, outside any key flow: damage and healing through resolveAttack,
 * stats through getStat, and level-ups and rewards through private methods reached with
 * Emulator.call. It also covers trigger conditions and scripts on map 0, and the TileMap and
 * SpriteSheet loaders. One new game serves the whole class. The @Before method then resets state,
 * sets the stage to 1 and partySize to 0 before every test. The fighter helper writes stat blocks,
 * and lost fixes the random draws in the order an action asks for them and measures one action's
 * damage.
 */
package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static rpg.Emulator.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called as the game calls them. */
public class RulesTest {
   @BeforeClass
   public static void game() throws Exception {
      // One new game loads the scenes and tables that every test reads.
      newGame();
   }

   @Before
   public void fresh() throws Exception {
      GameCanvas.scene = 11;
      // resetState and the fixed stage and partySize give each test the same start, whatever an
      // earlier test changed.
      RpgGame.resetState();
      RpgGame.stageIndex = 1;
      RpgGame.partySize = 0;
   }

   /** Fighter n's block: level, life 500 of 500, spirit 200 of 200, then the given stats. */
   private static void fighter(int n, int level, int attack, int defence, int magic, int magicDefence, int agility) throws Exception {
      // Fighter n's block starts at n * 10: level, maximum life, life, maximum spirit, spirit,
      // then attack, defence, magic, magic defence and agility. Fighter 2 is the enemy.
      short[] stats = stats();
      short[] block = {(short)level, 500, 500, 200, 200, (short)attack, (short)defence, (short)magic, (short)magicDefence, (short)agility};
      System.arraycopy(block, 0, stats, n * 10, 10);
   }

   /** Life the target loses to one action; randoms are given in the order the action asks. */
   private static int lost(int attacker, int target, int move, int... randoms) throws Exception {
      short[] stats = stats();
      // Life is reset to 500 first, so the loss is 500 minus what remains, even after an earlier
      // call.
      stats[target * 10 + 2] = 500;
      fixRandom(randoms);
      RpgGame.resolveAttack(attacker, target, move);
      return 500 - stats[target * 10 + 2];
   }

   @Test
   public void physicalDamageBranchesSkillMultipliersAndDoubleHit() throws Exception {
      fighter(0, 4, 20, 0, 0, 10, 8);
      fighter(2, 4, 0, 15, 0, 10, 0);
      // With level 4 against level 4 the hit takes 8; at level 5 with attack 40 against level 3 it
      // takes 35.
      assertEquals(8, lost(0, 2, 0, 5, 0, 998));
      fighter(0, 5, 40, 0, 0, 10, 8);
      fighter(2, 3, 0, 15, 0, 10, 0);
      assertEquals(35, lost(0, 2, 0, 5, 0, 998));
      // A second draw of 1 instead of 0 adds one point, giving 36.
      assertEquals(36, lost(0, 2, 0, 5, 1, 998));
      // A third draw of 7 instead of 998 doubles the hit, from 35 to 70.
      assertEquals(70, lost(0, 2, 0, 5, 0, 7));
      // Moves 1, 2 and 3 raise the hit to 46, 56 and 80, and need no third draw.
      assertEquals(46, lost(0, 2, 1, 5, 0));
      assertEquals(56, lost(0, 2, 2, 5, 0));
      assertEquals(80, lost(0, 2, 3, 5, 0));
      // The three skills together cost 10 + 25 + 45 spirit out of 200.
      assertEquals(200 - 10 - 25 - 45, stats()[4]);
   }

   @Test
   public void physicalDamageMissFloorDefenceCapAndStageDivisor() throws Exception {
      fighter(0, 5, 40, 240, 0, 10, 8);
      fighter(2, 3, 0, 15, 0, 10, 60);
      // Against an enemy with agility 60 the same hit misses and does nothing.
      assertEquals(0, lost(0, 2, 0, 5, 0, 998));
      fighter(2, 3, 0, 15, 0, 10, 0);
      // Stage 27 cuts the 35-point hit to 11.
      RpgGame.stageIndex = 27;
      assertEquals(11, lost(0, 2, 0, 5, 0, 998));
      RpgGame.stageIndex = 1;
      // Attack 1 against defence 100 still takes 1 point, the smallest hit.
      fighter(0, 5, 1, 240, 0, 10, 8);
      fighter(2, 3, 0, 100, 0, 10, 0);
      assertEquals(1, lost(0, 2, 0, 5, 0, 998));
      // the enemy on a hero whose defence passes 250 only with the armour (item 13, +30)
      fighter(0, 5, 1, 0, 0, 10, 0);
      fighter(2, 5, 300, 240, 0, 10, 5);
      stats()[6] = 240;
      assertEquals(60, lost(2, 0, 0, 5, 0, 998));
      RpgGame.equipment[1] = 13;
      assertEquals(1, lost(2, 0, 0, 5, 0, 998));
   }

   /**
    * Move 4 takes 8 and move 5 takes 13. Stage 27 leaves magic at 13, but stage 30 lowers it to 4.
    */
   @Test
   public void magicDamageKindsStageThirtyAndSecondVictim() throws Exception {
      fighter(0, 4, 0, 0, 20, 15, 0);
      fighter(1, 4, 0, 0, 0, 15, 0);
      fighter(2, 4, 0, 0, 20, 15, 0);
      assertEquals(8, lost(0, 2, 4, 0));
      assertEquals(13, lost(0, 2, 5, 0));
      RpgGame.stageIndex = 27;
      assertEquals(13, lost(0, 2, 5, 0));
      RpgGame.stageIndex = 30;
      assertEquals(4, lost(0, 2, 5, 0));
      RpgGame.stageIndex = 1;
      // The enemy's move 24 hits both heroes: 13 from the first and 13 from the second, leaving
      // index 12 at 487.
      stats()[12] = 500;
      assertEquals(13, lost(2, 0, 24, 0));
      assertEquals(487, stats()[12]);
   }

   @Test
   public void healsAndItemsAreClampedToTheMaximum() throws Exception {
      fighter(0, 4, 0, 0, 0, 15, 0);
      fighter(1, 4, 0, 0, 0, 15, 0);
      short[] stats = stats();
      stats[2] = 100;
      // The second hero's move 10 lifts the first hero's life from 100 to 200.
      RpgGame.resolveAttack(1, 0, 10);
      assertEquals(200, stats[2]);
      stats[2] = 100;
      stats[12] = 480;
      // Move 12 adds 175 to the first hero, but the second hero's 480 is held at the 500 maximum.
      RpgGame.resolveAttack(1, 0, 12);
      assertEquals(275, stats[2]);
      assertEquals(500, stats[12]);
      stats[1] = 250;
      stats[2] = 100;
      stats[4] = 10;
      inventory()[29] = 2;
      // Item 29 (given as -29) fills life to the 250 maximum and spirit to its maximum, and uses
      // up one of the two held.
      RpgGame.resolveAttack(0, 0, -29);
      assertEquals(250, stats[2]);
      assertEquals(200, stats[4]);
      assertEquals(1, inventory()[29]);
   }

   @Test
   public void getStatUnpacksItemBitsAndAddsEquipment() throws Exception {
      // With an item as the first argument, getStat gives that item's bonus to the stat index;
      // item 8 gives 47 attack and nothing for index 0.
      assertEquals(47, RpgGame.getStat((byte)8, 5));
      assertEquals(30, RpgGame.getStat((byte)6, 5));
      // Bonuses can be negative: item 6 gives -3 at index 9.
      assertEquals(-3, RpgGame.getStat((byte)6, 9));
      assertEquals(30, RpgGame.getStat((byte)13, 6));
      assertEquals(5, RpgGame.getStat((byte)13, 8));
      assertEquals(10, RpgGame.getStat((byte)19, 7));
      assertEquals(6, RpgGame.getStat((byte)18, 7));
      assertEquals(300, RpgGame.getStat((byte)23, 2));
      assertEquals(300, RpgGame.getStat((byte)29, 4));
      assertEquals(30, RpgGame.getStat((byte)28, 3));
      assertEquals(0, RpgGame.getStat((byte)8, 0));
      RpgGame.equipment[3] = 6;
      RpgGame.equipment[5] = 16;
      // Index 19 counts equipment slots 3 and 5 (items 6 and 16): 120 - 3 + 10. Index 9 stays at
      // 125.
      assertEquals(120 - 3 + 10, RpgGame.getStat(19));
      assertEquals(125, RpgGame.getStat(9));
      stats()[25] = 77;
      // A stat index outside the heroes' bonus ranges returns the stored value.
      assertEquals(77, RpgGame.getStat(25));
   }

   @Test
   public void levelUpsGrowStatsUnlockSkillsByOwnLevelAndStopAtTwenty() throws Exception {
      fighter(0, 4, 40, 30, 10, 10, 0);
      // One level-up takes level 4 to 5, maximum life to 506, and fills life to that maximum.
      call("levelUpHero", (byte)0);
      short[] stats = stats();
      assertEquals(5, stats[0]);
      assertEquals(506, stats[1]);
      assertEquals(stats[1], stats[2]);
      // At level 20 a further level-up leaves the level unchanged.
      stats[0] = 20;
      call("levelUpHero", (byte)0);
      assertEquals(20, stats[0]);
      // the second hero's unlocks follow its own level, not the first hero's 16
      stats[0] = 16;
      // The first hero has experience for level 19 but rises one level per call, to 17, unlocking
      // skills 1 and 2.
      stats[30] = RpgGame.expTable[19];
      // The second hero, at level 7 with expTable[8], reaches 8 and unlocks skill 8, but not 9 or
      // 13.
      stats[10] = 7;
      stats[31] = RpgGame.expTable[8];
      assertEquals((byte)3, call("checkLevelUps"));
      assertEquals(17, stats[0]);
      assertEquals(1, RpgGame.skillUnlocked[1]);
      assertEquals(1, RpgGame.skillUnlocked[2]);
      assertEquals(8, stats[10]);
      assertEquals(1, RpgGame.skillUnlocked[8]);
      assertEquals(0, RpgGame.skillUnlocked[9]);
      assertEquals(0, RpgGame.skillUnlocked[13]);
      // The repeat call returns 1: the first hero still passes its next threshold, while the
      // second hero no longer does.
      assertEquals((byte)1, call("checkLevelUps"));
   }

   @Test
   public void winRewardsAreCapped() throws Exception {
      short[] stats = stats();
      stats[0] = 20;
      stats[30] = 14700;
      stats[31] = 50;
      RpgGame.gold = 9990;
      inventory()[27] = 99;
      RpgGame.stageIndex = 21;
      // At stage 21 the first hero's experience rises 45 to 14745. Gold stops at 9999, the 99 held
      // of item 27 stay at 99, and the log has three lines.
      call("settleBattle", 0);
      assertEquals(14745, stats[30]);
      // With partySize 0 the second hero's experience (index 31) stays at 50.
      assertEquals(50, stats[31]);
      assertEquals(9999, RpgGame.gold);
      assertEquals(99, inventory()[27]);
      assertEquals(3, RpgGame.logCount);
      RpgGame.partySize = 1;
      RpgGame.stageIndex = 1;
      // With one more hero at stage 1, the second hero gains 5; a draw of 4 drops nothing, while a
      // draw of 3 drops item 20.
      fixRandom(4);
      call("settleBattle", 0);
      assertEquals(55, stats[31]);
      assertEquals(0, inventory()[20]);
      fixRandom(3);
      call("settleBattle", 0);
      assertEquals(1, inventory()[20]);
   }

   @Test
   public void conditionKindsOneToFive() throws Exception {
      RpgGame.currentScene = 0;
      RpgGame.heroX = RpgGame.displayX = 1;
      RpgGame.heroY = RpgGame.displayY = 3;
      // Trigger 0 holds only while initialized is true.
      RpgGame.initialized = true;
      assertEquals(true, call("meetsConditions", (byte)0));
      RpgGame.initialized = false;
      assertEquals(false, call("meetsConditions", (byte)0));
      // Trigger 1 needs the target tile at (2, 3) and flag 10 clear; flag 10 set or target y of 2
      // each fail it.
      RpgGame.targetX = 2;
      RpgGame.targetY = 3;
      assertEquals(true, call("meetsConditions", (byte)1));
      RpgGame.eventFlags[10] = true;
      assertEquals(false, call("meetsConditions", (byte)1));
      RpgGame.targetY = 2;
      RpgGame.eventFlags[10] = false;
      assertEquals(false, call("meetsConditions", (byte)1));
      RpgGame.eventFlags[10] = true;
      // Trigger 2 holds for pendingStage 5, not 1.
      RpgGame.pendingStage = 5;
      assertEquals(true, call("meetsConditions", (byte)2));
      RpgGame.pendingStage = 1;
      assertEquals(false, call("meetsConditions", (byte)2));
      byte last = (byte)(scene(0).triggerCount - 1);
      // The last trigger of map 0 holds with the hero at (7, 3).
      RpgGame.heroX = RpgGame.displayX = 7;
      assertEquals(true, call("meetsConditions", last));
      // heroY and displayY are each checked: moving either one away from 3 fails it.
      RpgGame.heroY = RpgGame.displayY = 1;
      assertEquals(false, call("meetsConditions", last));
      RpgGame.heroY = 3;
      assertEquals(false, call("meetsConditions", last));
   }

   @Test
   public void giftsCapAtNinetyNineAndOnlyOneShotTriggersDisable() throws Exception {
      RpgGame.currentScene = 0;
      TileMap scene = scene(0);
      inventory()[20] = 99;
      RpgGame.activeTrigger = 3;
      RpgGame.scriptStep = 0;
      // The chest's script leaves the 99 herbs at 99 but still pays its 200 gold.
      assertEquals(false, call("runScript", false));
      assertEquals(99, inventory()[20]);
      assertEquals(200, RpgGame.gold);
      // The next call finishes the script: runScript returns true, the trigger is marked -1 and
      // none stays active.
      assertEquals(true, call("runScript", true));
      assertEquals(-1, scene.triggerFlags[3]);
      assertEquals(-1, RpgGame.activeTrigger);
      RpgGame.activeTrigger = 6;
      RpgGame.scriptStep = 0;
      // Trigger 6's script opens the shop (uiMode 9) and stops there.
      assertEquals(false, call("runScript", false));
      assertEquals(9, RpgGame.uiMode);
      RpgGame.uiMode = 0;
      call("runScript", true);
      // Once it ends, its flag stays 1, so this trigger can run again, unlike the chest.
      assertEquals(true, call("runScript", true));
      assertEquals(1, scene.triggerFlags[6]);
   }

   @Test
   public void tileMapReadsPackedTilesOptionalArraysStringsAndEncounters() throws Exception {
      byte[] data = {3, 3, 0x12, 0x34, 0x56, 0x78, (byte)0x90,
            1, 2, 1, 7, 0,
            2, 1, 0, 2, 1, 5, 6, 3, 9, 8,
            3, 1, 2, 0, 16, 4, 7, 7, 2, 3, 1,
            1, 1, 1, 1, 2, 1, 2,
            3, 0, 10, 0, 'a', 0, 'b', 0, '|', 0, '|', 0, 'c',
            23, 1, 2, 3, 4, 5, 6};
      TileMap map = new TileMap();
      // load reads the grid size, the tiles, the optional condition and entity arrays, the
      // scripts, the strings and the encounters in that order from one stream.
      map.load(new DataInputStream(new ByteArrayInputStream(data)), (byte)0);
      assertEquals(2, map.tileGrid[1][0]);
      assertEquals(4, map.tileGrid[0][1]);
      assertEquals(9, map.tileGrid[2][2]);
      // isWalkable answers false both for a blocking tile at (2, 2) and for x 3, outside the 3 by
      // 3 grid.
      assertTrue(map.isWalkable(0, 0));
      assertFalse(map.isWalkable(2, 2));
      assertFalse(map.isWalkable(3, 0));
      assertEquals(7, map.eventSprite[0]);
      assertEquals(0, map.conditionArg[0]);
      assertEquals(5, map.conditionParam[0]);
      // An optional array holds only the entries the data gives, and has length 0 when the data
      // gives none.
      assertEquals(1, map.conditionParam.length);
      assertEquals(9, map.conditionArg[1]);
      assertEquals(8, map.conditionParam3[1]);
      assertEquals(0, map.entityArg[0]);
      assertEquals(4, map.entityText[0]);
      assertEquals(2, map.entityArg[1]);
      assertEquals(3, map.entityParam[1]);
      assertEquals(0, map.entityParam2.length);
      assertEquals(2, map.triggerScripts[0][1]);
      // Strings are split at '|' and stringEnd is the last index of a string, so substring needs
      // stringEnd + 1. Two bars in a row give an empty string.
      assertEquals("ab", map.text.substring(map.stringStart[0], map.stringEnd[0] + 1));
      assertEquals("", map.text.substring(map.stringStart[1], map.stringEnd[1] + 1));
      assertEquals("c", map.text.substring(map.stringStart[2], map.stringEnd[2] + 1));
      // The last bytes give the battle background, then each encounter's stage and sprite.
      assertEquals(2, map.battleBackground);
      assertEquals(3, map.encounterCount);
      assertEquals(3, map.encounterStage[2]);
      assertEquals(6, map.encounterSprite[2]);
   }

   @Test
   public void spriteSheetBuildsEachFrameAtItsSize() throws Exception {
      // The real ui.png resource is read once and fed to both sheets from the same bytes.
      byte[] data = Files.readAllBytes(Paths.get(getClass().getResource("/res/ui.png").toURI()));
      int length = data.length;
      // With 0 the sheet builds every frame at once; with 3, frame 17 stays null until it is first
      // drawn.
      SpriteSheet eager = new SpriteSheet(new DataInputStream(new ByteArrayInputStream(data, 0, length)), 0);
      SpriteSheet lazy = new SpriteSheet(new DataInputStream(new ByteArrayInputStream(data, 0, length)), 3);
      Field field = SpriteSheet.class.getDeclaredField("images");
      field.setAccessible(true);
      Image[] images = (Image[])field.get(eager);
      assertEquals(18, eager.frameCount);
      for(int i = 0; i < 18; ++i) {
         // Each frame's width and height are the unsigned bytes at 1 and 2 of its 12-byte record.
         assertEquals(data[1 + 12 * i] & 255, images[i].getWidth());
         assertEquals(data[2 + 12 * i] & 255, images[i].getHeight());
      }
      Image[] lazyImages = (Image[])field.get(lazy);
      assertNull(lazyImages[17]);
      // draw builds the missing frame and returns true; frame index 18 is past the last of 18
      // frames, so draw returns false.
      assertTrue(lazy.draw(Image.createImage(132, 176).getGraphics(), 17, 0, 0));
      assertEquals(180, lazyImages[17].getWidth());
      assertFalse(lazy.draw(Image.createImage(132, 176).getGraphics(), 18, 0, 0));
   }
}

/*
 * Plays the map side of the game through emulator keys: a new game with its loading phases and
 * arrival script, walking and scrolling, and scripted triggers such as the elder, a chest and an
 * exit. It also covers random and forced encounters and the chapter end with its autosave. Most
 * tests begin with Emulator.newGame, which leaves the hero at (1, 2) on map 0 with random
 * encounters off. Some tests edit scene tables such as tileGrid or encounterCount to reach a case
 * quickly. Scripts are followed through scriptKind.
 */
package rpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rpg.Emulator.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

/** J4 new game, J5 walk, J6 map scripts, J7 and J8 encounters, J14 chapter end. */
public class MapTest {
   /**
    * Gives the entity kind of the entry the active trigger has reached in the current scene. It is
    * only meaningful while activeTrigger is 0 or more, because it indexes triggerScripts with it.
    */
   private static int scriptKind() throws Exception {
      TileMap scene = scene();
      return scene.entityKind[scene.triggerScripts[RpgGame.activeTrigger][RpgGame.scriptStep]];
   }

   @Test
   public void newGameLoadsMapZeroAndRunsArrival() throws Exception {
      start();
      GameCanvas.scene = 11;
      RpgGame.titleCursor = 0;
      RpgGame.activeTrigger = -1;
      // waitFor polls the condition every 10 ms, so it also records each loadPhase seen while
      // scene 14 is on screen; the test needs phases 0, 1 and 2 all seen.
      final Set<Byte> phases = new HashSet<Byte>();
      RPGMidlet.canvas.keyPressed(SELECT);
      waitFor(new Condition() {
         public boolean holds() {
            if(GameCanvas.scene == 14) {
               phases.add(RpgGame.loadPhase);
            }
            return GameCanvas.scene == 1 && RpgGame.activeTrigger == 0;
         }
      });
      assertTrue(phases.containsAll(Arrays.asList((byte)0, (byte)1, (byte)2)));
      assertEquals(0, RpgGame.mapNumber);
      assertEquals(0, RpgGame.currentScene);
      assertEquals(1, RpgGame.heroX);
      assertEquals(2, RpgGame.heroY);
      // The arrival script of map 0 starts as trigger 0 on an entry of kind 8.
      assertEquals(8, scriptKind());
   }

   @Test
   public void arrivalScriptPagesDialogThenEnds() throws Exception {
      startNewGame();
      // The first SELECT runs past the kind-8 entry, sets unlockLevel and the quest title, and
      // stops at a kind-6 dialog.
      press(SELECT);
      assertEquals(1, RpgGame.unlockLevel);
      assertEquals("\u62dc\u89c1\u6751\u4e2d\u957f\u8001", RpgGame.questTitle);
      assertEquals(6, scriptKind());
      assertEquals(0, RpgGame.scrollOffset);
      // Each SELECT pages the dialog one step, taking scrollOffset from 0 to 1 to 2; the next
      // SELECT reaches a kind-7 entry.
      press(SELECT);
      assertEquals(1, RpgGame.scrollOffset);
      press(SELECT);
      assertEquals(2, RpgGame.scrollOffset);
      press(SELECT);
      assertEquals(7, scriptKind());
      // The last SELECT ends the script; triggerFlags[0] of -1 keeps it from running again.
      press(SELECT);
      assertEquals(-1, RpgGame.activeTrigger);
      assertEquals(4, RpgGame.moveDirection);
      assertEquals(-1, scene().triggerFlags[0]);
   }

   @Test
   public void walkingFollowsAxesAndStopsAtBlocks() throws Exception {
      newGame();
      // Each key moves one tile and sets moveDirection: KEY_1 gives 0, KEY_3 gives 2, KEY_9 gives
      // 4 and KEY_7 gives 6.
      press(KEY_9);
      assertArrayEquals(new byte[]{2, 2, 4}, new byte[]{RpgGame.heroX, RpgGame.heroY, RpgGame.moveDirection});
      assertEquals(2, scene().originX);
      press(KEY_1, KEY_1);
      assertArrayEquals(new byte[]{0, 2, 0}, new byte[]{RpgGame.heroX, RpgGame.heroY, RpgGame.moveDirection});
      // At x 0 a further KEY_1 changes nothing, so the map edge stops the hero.
      press(KEY_1);
      assertEquals(0, RpgGame.heroX);
      press(KEY_3, KEY_3);
      assertArrayEquals(new byte[]{0, 0, 2}, new byte[]{RpgGame.heroX, RpgGame.heroY, RpgGame.moveDirection});
      assertEquals(0, scene().originY);
      // From (0, 0), KEY_9 reaches x 1, 2 and 3, the fourth press is blocked, and KEY_7 then moves
      // down to (3, 1).
      press(KEY_9, KEY_9, KEY_9, KEY_9, KEY_7);
      // (4, 0) holds the chest on a blocking tile, so the hero stays on (3, 0)
      assertArrayEquals(new byte[]{3, 1, 6}, new byte[]{RpgGame.heroX, RpgGame.heroY, RpgGame.moveDirection});
      // Once the step is handled, the drawn position has caught up with the logical one.
      assertEquals(RpgGame.heroX, RpgGame.displayX);
   }

   @Test
   public void elderStartsScriptedBattleWhoseWinOpensTheGate() throws Exception {
      newGame();
      fixRandom(100000);
      // KEY_7 and KEY_9 bring the hero to (2, 3) facing +x, where SELECT starts the elder's
      // trigger 1.
      press(KEY_7, KEY_9, SELECT);
      assertEquals(1, RpgGame.activeTrigger);
      // The script enables event 2, sets flag 10 and moves the hero to (4, 2) facing +x.
      press(SELECT, SELECT);
      assertEquals(1, scene().eventActive[2]);
      assertTrue(RpgGame.eventFlags[10]);
      assertArrayEquals(new byte[]{4, 2, 4}, new byte[]{RpgGame.heroX, RpgGame.heroY, RpgGame.moveDirection});
      // Here the script starts the battle against stage 5, and trigger 1 is marked spent.
      press(SELECT);
      assertEquals(2, GameCanvas.scene);
      assertEquals(5, RpgGame.stageIndex);
      assertEquals(8, RpgGame.actionSpriteBase);
      assertEquals(-1, scene().triggerFlags[1]);
      // fixRandom's top draws win the battle; leaving the result screen chains into trigger 2,
      // which disables event 2 again.
      press(SELECT);
      assertEquals(4, RpgGame.screenState);
      press(SELECT);
      assertEquals(2, RpgGame.activeTrigger);
      assertEquals(0, scene().eventActive[2]);
      // The remaining script entries each wait for a key, so SELECT is pressed until no trigger is
      // active.
      while(RpgGame.activeTrigger >= 0) {
         press(SELECT);
      }
      short[] stats = stats();
      assertEquals(2, RpgGame.unlockLevel);
      // The second hero joins at the first hero's level, with the experience expTable gives for
      // that level.
      assertEquals(stats[0], stats[10]);
      assertEquals(RpgGame.expTable[stats[10]], stats[31]);
      assertEquals(128, stats[5]);
      assertEquals(1, RpgGame.skillUnlocked[5]);
      // The gate tile becomes 2; the exit tests set the same tile to 2 so they can walk out east.
      assertEquals(2, scene().tileGrid[6][2]);
      assertTrue(RpgGame.eventFlags[11]);
      assertEquals("\u51fa\u57ce\u4e1c\u95e8", RpgGame.questTitle);
   }

   @Test
   public void chestGivesItemAndMoneyOnce() throws Exception {
      newGame();
      // Three KEY_9 and KEY_3 bring the hero to (4, 1) facing the chest at (4, 0), which SELECT
      // opens.
      press(KEY_9, KEY_9, KEY_9, KEY_3, SELECT);
      assertEquals(1, inventory()[20]);
      assertEquals(200, RpgGame.gold);
      // The chest's sprite changes once it is opened.
      assertEquals(9, scene().eventSprite[1]);
      press(SELECT);
      assertEquals(-1, RpgGame.activeTrigger);
      // A SELECT on the spent chest starts nothing and gives nothing more.
      press(SELECT);
      assertEquals(-1, RpgGame.activeTrigger);
      assertEquals(1, inventory()[20]);
   }

   @Test
   public void steppingIntoExitMovesToOtherSceneAndBack() throws Exception {
      newGame();
      scene().tileGrid[6][2] = 2;
      // Five KEY_9 reach x 6 on the opened gate tile, and the sixth steps onto the exit, arriving
      // in scene 1 at (1, 2).
      press(KEY_9, KEY_9, KEY_9, KEY_9, KEY_9, KEY_9);
      assertEquals(1, RpgGame.currentScene);
      assertArrayEquals(new byte[]{1, 2, 4}, new byte[]{RpgGame.heroX, RpgGame.heroY, RpgGame.moveDirection});
      assertEquals(8, scriptKind());
      press(SELECT);
      // After the arrival script, one KEY_1 leads back to scene 0, onto the gate tile at (6, 2)
      // facing -x.
      press(KEY_1);
      assertEquals(0, RpgGame.currentScene);
      assertArrayEquals(new byte[]{6, 2, 0}, new byte[]{RpgGame.heroX, RpgGame.heroY, RpgGame.moveDirection});
   }

   @Test
   public void walkingMeetsOneOfTheScenesEnemies() throws Exception {
      newGame();
      scene().encounterCount = 2;
      // A seeded Random makes the walk repeatable; the hero paces right and left until an
      // encounter, at most 40 steps.
      GameCanvas.random = new Random(7);
      for(int step = 0; step < 40 && GameCanvas.scene != 2; ++step) {
         press(step % 2 == 0 ? KEY_9 : KEY_1);
      }
      assertEquals(2, GameCanvas.scene);
      // The enemy is one of the scene's two encounter stages, 1 or 3, and starts at full life
      // (index 22 equals its maximum at 21).
      assertTrue(RpgGame.stageIndex == 1 || RpgGame.stageIndex == 3);
      assertEquals(0, scene().battleBackground);
      assertEquals(stats()[21], stats()[22]);
   }

   @Test
   public void threeStarsForceTheFirstEnemy() throws Exception {
      newGame();
      scene().encounterCount = 2;
      fixRandom(100000);
      // Three STAR presses open uiMode 1; POUND then KEY_9 force the battle.
      press(STAR, STAR, STAR);
      assertEquals(1, RpgGame.uiMode);
      press(POUND, KEY_9);
      assertEquals(2, GameCanvas.scene);
      assertEquals(scene().encounterStage[0], RpgGame.stageIndex);
      // The forced count is used up by this one battle.
      assertEquals(0, GameCanvas.forcedEncounterCount);
      // the scene keeps both of its enemies for later random encounters
      assertEquals(2, scene().encounterCount);
   }

   @Test
   public void chapterEndAutosavesAndLoadsNextMap() throws Exception {
      newGame();
      // Opening the gate and setting flag 11 puts the hero on the path that ends the chapter.
      scene().tileGrid[6][2] = 2;
      RpgGame.eventFlags[11] = true;
      // After crossing into scene 1 and its arrival script, two KEY_9 and SELECT reach the
      // chapter-end trigger.
      press(KEY_9, KEY_9, KEY_9, KEY_9, KEY_9, KEY_9, SELECT, KEY_9, KEY_9, SELECT);
      assertEquals(6, scriptKind());
      // The next SELECT loads map 1 and autosaves as 101, 100 more than the new map number, as
      // slot 103 gives map 3 in MenuTest.
      press(SELECT);
      assertEquals(1, RpgGame.mapNumber);
      assertEquals(101, savedSlot());
      // The load and the arrival script of map 1 run on the game thread, so the test waits for
      // trigger 0 to start.
      waitFor(new Condition() {
         public boolean holds() {
            return RpgGame.activeTrigger == 0;
         }
      });
      assertEquals(8, scriptKind());
      press(SELECT);
      // With mapNumber 10, the walk onto map 1's chapter exit ends at the title, scene 11.
      RpgGame.mapNumber = 10;
      scene().encounterCount = 0;
      press(KEY_7, KEY_7, KEY_9, KEY_9, KEY_9, KEY_7);
      assertEquals(11, GameCanvas.scene);
   }
}

/*
 * Plays whole battles through the headless emulator. Each test calls Emulator.battle to start a
 * new game and force a battle against a chosen stage with one or two heroes. It then fixes the
 * random source with fixRandom, presses keys and checks what the game thread leaves behind.
 * Because press waits until each key is handled, every assertion sees the result of all earlier
 * keys, and each key sequence relies on the cursor positions those keys left. Fighter data comes
 * from stats(), ten shorts per fighter: the first hero from 0, the second from 10 and the enemy
 * from 20.
 */
package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rpg.Emulator.*;

import org.junit.Test;

/** J9: the battle's actions, the enemy's turn and the three endings. */
public class BattleTest {
   @Test
   public void attackWinsAndLogsRewardsAndLevelUp() throws Exception {
      battle(1, 1);
      // With a bound b every draw returns b - 1, the top of each range the game asks for, so the
      // hero's attack wins here.
      fixRandom(100000);
      // Index 30 is the first hero's experience; one point short of expTable[17], the win's reward
      // carries the hero to level 17 and adds a level-up line to the log.
      stats()[30] = (short)(RpgGame.expTable[17] - 1);
      press(SELECT);
      assertEquals(4, RpgGame.screenState);
      assertEquals(0, RpgGame.battleResult);
      assertEquals(3, RpgGame.logCount);
      assertEquals("\u83b7\u5f975\u70b9\u7ecf\u9a8c\u503c", RpgGame.battleLog[0]);
      assertEquals("\u6768\u7ee7\u5468\u5347\u7ea7", RpgGame.battleLog[1]);
      assertEquals(17, stats()[0]);
      assertEquals(152, RpgGame.gold);
      // A second SELECT leaves the result screen and returns to the map.
      press(SELECT);
      assertEquals(1, GameCanvas.scene);
   }

   @Test
   public void skillCostsSpiritAndUnaffordableSkillWaits() throws Exception {
      battle(30, 1);
      fixRandom(100000);
      // LEFT then SELECT opens the skill list on the first hero's skill 4.
      press(LEFT, SELECT);
      assertEquals(1, RpgGame.screenState);
      assertEquals(4, RpgGame.selectedSkill);
      // Spirit (offset 4) of 4 cannot pay the skill, so SELECT keeps the list open; from 100 the
      // paid skill leaves 95, a cost of 5.
      stats()[4] = 4;
      press(SELECT);
      assertEquals(1, RpgGame.screenState);
      stats()[4] = 100;
      short enemyLife = stats()[22];
      short heroLife = stats()[2];
      press(SELECT);
      assertEquals(95, stats()[4]);
      assertTrue(stats()[22] < enemyLife);
      // the enemy has answered on the hero
      assertTrue(stats()[2] < heroLife);
      assertEquals(0, RpgGame.screenState);
   }

   @Test
   public void healPicksHeroAndItemsShowDetailThenHeal() throws Exception {
      battle(30, 2);
      fixRandom(100000);
      inventory()[20] = 2;
      stats()[2] = 50;
      // The item list marks its choice as a negative number, so item 20 shows as -20.
      press(DOWN, SELECT);
      assertEquals(2, RpgGame.screenState);
      assertEquals(-20, RpgGame.selectedSkill);
      press(KEY_9);
      assertEquals(10, RpgGame.uiMode);
      assertEquals(20, RpgGame.pendingItem);
      press(SELECT);
      assertEquals(2, GameCanvas.scene);
      // Item 20 heals the first hero by 10, from 50 to 60, and uses up one of the two.
      press(SELECT, SELECT);
      assertEquals(1, inventory()[20]);
      assertEquals(60, stats()[2]);
      // the second hero's turn: skill 10 on the first hero
      assertEquals(1, RpgGame.activeHero);
      press(LEFT, SELECT, DOWN);
      assertEquals(10, RpgGame.selectedSkill);
      press(SELECT);
      assertEquals(3, RpgGame.screenState);
      // In lists KEY_3 moves up, taking subCursor to 1; LEFT brings it back to 0, the first hero.
      press(KEY_3);
      assertEquals(1, RpgGame.subCursor);
      press(LEFT);
      assertEquals(0, RpgGame.subCursor);
      short before = stats()[2];
      press(SELECT);
      // Index 14 is the second hero's spirit after paying for skill 10.
      assertEquals(120, stats()[14]);
      // the enemy then hits the second hero
      assertEquals(before + 25, stats()[2]);
      assertTrue(stats()[12] < 125);
      assertEquals(0, RpgGame.activeHero);
   }

   @Test
   public void lossReturnsToMapWithLifeOne() throws Exception {
      battle(30, 1);
      fixRandom(100000);
      // With life 1 the enemy's reply ends the battle as a loss, and the hero comes back to the
      // map still at life 1.
      stats()[2] = 1;
      press(SELECT);
      assertEquals(1, RpgGame.battleResult);
      assertEquals(1, GameCanvas.scene);
      assertEquals(1, stats()[2]);
   }

   @Test
   public void fleeReturnsToMap() throws Exception {
      battle(30, 1);
      // KEY_9 moves the battle menu to row 3, which gives battleResult 2 and the map.
      press(KEY_9);
      assertEquals(3, RpgGame.menuRow);
      press(SELECT);
      assertEquals(2, RpgGame.battleResult);
      assertEquals(1, GameCanvas.scene);
   }
}

/*
 * Drives the soft-key menus through emulator keys. The left soft key opens the system menu
 * (continue, save, title), and the right soft key opens the game menu (status, skills, items,
 * quest). The tests also cover a shop and pawnshop reached through a map script, and Continue from
 * the title for a manual save and an autosave. Each test starts from Emulator.newGame. Menus are
 * moved with KEY_7 down and KEY_9 right, and most steps are checked through uiMode and subMenu,
 * which the game thread leaves set between keys.
 */
package rpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rpg.Emulator.*;

import org.junit.Test;

/** J10 system menu, J11 game menu, J12 shop, J13 continue. */
public class MenuTest {
   @Test
   public void systemMenuContinuesSavesAndReturnsToTitle() throws Exception {
      newGame();
      // Removing any old save lets savedSlot read only what this test writes.
      deleteSave();
      press(LEFT_SOFT);
      assertEquals(1, RpgGame.uiMode);
      press(SELECT);
      assertEquals(0, RpgGame.uiMode);
      // The second system entry saves and sets subMenu to -2; a manual save begins with the map
      // number, here 0.
      press(LEFT_SOFT, KEY_7, SELECT);
      assertEquals(0, RpgGame.uiMode);
      assertEquals(-2, RpgGame.subMenu);
      assertEquals(0, savedSlot());
      // The third system entry returns to the title, scene 11.
      press(LEFT_SOFT, KEY_7, KEY_7, SELECT);
      assertEquals(11, GameCanvas.scene);
   }

   @Test
   public void statusPagesAndQuest() throws Exception {
      newGame();
      press(RIGHT_SOFT, SELECT);
      assertEquals(3, RpgGame.uiMode);
      // KEY_9 only moves to the second hero's page once unlockLevel is 2.
      press(KEY_9);
      assertEquals(0, RpgGame.subMenu);
      RpgGame.unlockLevel = 2;
      press(KEY_9);
      assertEquals(1, RpgGame.subMenu);
      // SELECT moves the status page to subMenu 3, and LEFT then KEY_3 bring it back to 0.
      press(SELECT);
      assertEquals(3, RpgGame.subMenu);
      press(LEFT, KEY_3);
      assertEquals(0, RpgGame.subMenu);
      // The fourth game-menu entry shows the quest in uiMode 8; SELECT returns to the game menu
      // with its cursor still on that entry.
      press(RIGHT_SOFT, KEY_7, KEY_7, KEY_7, SELECT);
      assertEquals(8, RpgGame.uiMode);
      press(SELECT);
      assertEquals(2, RpgGame.uiMode);
      assertEquals(3, RpgGame.subMenu);
   }

   @Test
   public void healingSkillOutsideBattlePaysSpirit() throws Exception {
      newGame();
      RpgGame.unlockLevel = 2;
      stats()[2] = 50;
      // The second game-menu entry lists skills in uiMode 6.
      press(RIGHT_SOFT, KEY_7, SELECT);
      assertEquals(6, RpgGame.uiMode);
      press(SELECT);
      // the first hero's skill 4 does not heal
      assertEquals(6, RpgGame.uiMode);
      // KEY_9 switches to the second hero, DOWN picks its healing skill, and SELECT asks for a
      // target (uiMode 7).
      press(KEY_9, DOWN, SELECT);
      assertEquals(7, RpgGame.uiMode);
      // Healing the first hero from 50 gives 75 and charges the second hero's spirit (index 14),
      // leaving 120.
      press(SELECT);
      assertEquals(75, stats()[2]);
      assertEquals(120, stats()[14]);
      assertEquals(6, RpgGame.uiMode);
   }

   @Test
   public void itemsEquipReturningTheOldOneAndHerbsHeal() throws Exception {
      newGame();
      byte[] inventory = inventory();
      inventory[2] = 1;
      inventory[3] = 1;
      inventory[20] = 1;
      stats()[2] = 50;
      // The third game-menu entry lists items in uiMode 4.
      press(RIGHT_SOFT, KEY_7, KEY_7, SELECT);
      assertEquals(4, RpgGame.uiMode);
      // Equipping item 2 takes it out of the inventory into slot 0.
      press(SELECT, SELECT);
      assertEquals(2, RpgGame.equipment[0]);
      assertEquals(0, inventory[2]);
      // Equipping item 3 into the same slot puts item 2 back into the inventory.
      press(SELECT, SELECT);
      assertEquals(3, RpgGame.equipment[0]);
      assertEquals(1, inventory[2]);
      // getStat adds the equipped item's bonus to the stored attack.
      assertEquals(135, RpgGame.getStat(5));
      // Three KEY_9 move to herb 20, which asks for a target (uiMode 5) and heals 10, from 50 to
      // 60.
      press(KEY_9, KEY_9, KEY_9, SELECT);
      assertEquals(5, RpgGame.uiMode);
      press(SELECT);
      assertEquals(60, stats()[2]);
      assertEquals(0, inventory[20]);
      assertEquals(4, RpgGame.uiMode);
   }

   @Test
   public void shopSellsWithinMoneyAndCountAndPawnshopBuysAtHalf() throws Exception {
      newGame();
      // KEY_1 and three KEY_7 walk to the shopkeeper, and two SELECTs open the shop, uiMode 9 with
      // subMenu 3.
      press(KEY_1, KEY_7, KEY_7, KEY_7, SELECT, SELECT);
      assertEquals(9, RpgGame.uiMode);
      assertEquals(3, RpgGame.subMenu);
      // Buying herb 20 takes gold from 200 to 130, a price of 70.
      press(SELECT);
      assertEquals(130, RpgGame.gold);
      assertEquals(1, inventory()[20]);
      // With 10 gold, or with 99 herbs already held, SELECT buys nothing.
      RpgGame.gold = 10;
      press(SELECT);
      assertEquals(1, inventory()[20]);
      RpgGame.gold = 150;
      inventory()[20] = 99;
      press(SELECT);
      assertEquals(150, RpgGame.gold);
      // KEY_9 shows the item's detail in uiMode 10, and SELECT returns to the list.
      press(KEY_9);
      assertEquals(10, RpgGame.uiMode);
      press(SELECT);
      assertEquals(9, RpgGame.uiMode);
      press(RIGHT_SOFT);
      // leaving resumes the script at its farewell message
      assertEquals(0, RpgGame.uiMode);
      assertTrue(RpgGame.activeTrigger >= 0);
      inventory()[21] = 1;
      // Back in the script, SELECT, KEY_9, KEY_7 and SELECT choose the pawnshop, subMenu 4.
      press(SELECT, KEY_9, KEY_7, SELECT);
      assertEquals(4, RpgGame.subMenu);
      // Selling one herb takes gold from 150 to 160 and leaves 98 herbs.
      press(SELECT);
      assertEquals(160, RpgGame.gold);
      assertEquals(98, inventory()[20]);
      // selling the last of the last listed item puts the cursor back on the shorter list
      press(KEY_7, SELECT);
      assertEquals(0, inventory()[21]);
      press(SELECT);
      assertEquals(97, inventory()[20]);
   }

   @Test
   public void continueRestoresManualSaveInNonSquareSceneData() throws Exception {
      newGame();
      scene(0).tileGrid[6][2] = 2;
      scene(0).tileGrid[7][5] = 14;
      scene(0).eventActive[2] = 1;
      // Six KEY_9 cross the opened gate into scene 1, and SELECT ends its arrival script before
      // the test changes state.
      press(KEY_9, KEY_9, KEY_9, KEY_9, KEY_9, KEY_9, SELECT);
      RpgGame.gold = 777;
      short[] stats = stats();
      stats[2] = 50;
      stats[5] = 130;
      stats[31] = 200;
      inventory()[21] = 3;
      RpgGame.equipment[1] = 10;
      RpgGame.skillUnlocked[6] = 1;
      RpgGame.eventFlags[3] = true;
      RpgGame.eventFlags[40] = true;
      // These keys save from the system menu, go back to the title, and take its second entry,
      // Continue.
      press(LEFT_SOFT, KEY_7, SELECT, LEFT_SOFT, KEY_7, KEY_7, SELECT, KEY_7, SELECT);
      assertEquals(1, RpgGame.currentScene);
      assertArrayEquals(new byte[]{1, 2}, new byte[]{RpgGame.heroX, RpgGame.heroY});
      assertEquals(777, RpgGame.gold);
      // Life comes back at its maximum (index 1), not the 50 set before saving; the other values
      // return as saved.
      assertEquals(stats[1], stats[2]);
      assertEquals(130, stats[5]);
      assertEquals(200, stats[31]);
      assertEquals(3, inventory()[21]);
      assertEquals(10, RpgGame.equipment[1]);
      assertEquals(1, RpgGame.skillUnlocked[6]);
      assertTrue(RpgGame.eventFlags[3] && RpgGame.eventFlags[40]);
      // The edited tiles of scene 0, including tileGrid[7][5] outside a square range, come back
      // along with the spent trigger flags of both scenes.
      assertEquals(2, scene(0).tileGrid[6][2]);
      assertEquals(14, scene(0).tileGrid[7][5]);
      assertEquals(1, scene(0).eventActive[2]);
      assertEquals(-1, scene(0).triggerFlags[0]);
      assertEquals(-1, scene(1).triggerFlags[0]);
   }

   @Test
   public void continueFromAutosaveOpensNextMapAtStart() throws Exception {
      newGame();
      RpgGame.eventFlags[3] = true;
      RpgGame.eventFlags[40] = true;
      RpgGame.heroX = 2;
      // saveGame is private, so it is reached by reflection; slot 103 marks an autosave for map 3.
      Emulator.call("saveGame", (byte)103);
      GameCanvas.scene = 11;
      RpgGame.titleCursor = 0;
      // From the title, KEY_7 and SELECT take Continue.
      press(KEY_7, SELECT);
      assertEquals(3, RpgGame.mapNumber);
      // An autosave starts the new map on scene 0 at (0, 0); the saved heroX of 2 is dropped.
      assertArrayEquals(new byte[]{0, 0, 0}, new byte[]{RpgGame.currentScene, RpgGame.heroX, RpgGame.heroY});
      assertTrue(RpgGame.eventFlags[3]);
      // Flag 3 survives the load, but flag 40 is cleared.
      assertFalse(RpgGame.eventFlags[40]);
   }
}

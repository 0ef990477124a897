/*
 * JUnit tests that boot the game through the emulator, press keys and check the static scene,
 * cursor and load fields. Each test starts with a fresh boot, no save store, and the scene and
 * cursor forced to known values, so test order doesn't matter. Save states are built directly
 * through the record store API.
 */
package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rpg.Emulator.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** J1 start, J2 title menu, J3 help, J15 load failure. */
public class TitleTest {
   @Before
   public void title() throws Exception {
      start();
      deleteSave();
      GameCanvas.scene = 11;
      RpgGame.titleCursor = 0;
   }

   @Test
   public void startShowsLogosThenRevealsTitle() throws Exception {
      assertTrue(sawFirstLogo);
      assertTrue(sawSecondLogo);
      assertTrue(sawReveal);
      assertEquals(11, GameCanvas.scene);
      // drawTitleMenu has painted: the splash step is parked past the reveal
      assertEquals(120, GameCanvas.splashStep);
      assertFalse(GameCanvas.hasRecordStore("xzcSave"));
   }

   @Test
   public void titleCursorSkipsContinueWithoutSave() throws Exception {
      // With no store, KEY_7 from 0 jumps to 2 and skips entry 1, and DOWN then stops at 3.
      press(KEY_7);
      assertEquals(2, RpgGame.titleCursor);
      press(DOWN);
      assertEquals(3, RpgGame.titleCursor);
      press(DOWN);
      assertEquals(3, RpgGame.titleCursor);
      // Two KEY_3 presses from 3 go 3 to 2 to 0, again skipping 1.
      press(KEY_3, KEY_3);
      assertEquals(0, RpgGame.titleCursor);
      // An empty store is enough, since KEY_7 from 0 now lands on 1.
      RecordStore.openRecordStore("xzcSave", true).closeRecordStore();
      press(KEY_7);
      assertEquals(1, RpgGame.titleCursor);
   }

   @Test
   public void helpHasThreeTabsThatScrollAndGoesBack() throws Exception {
      press(KEY_7, SELECT);
      assertEquals(13, GameCanvas.scene);
      press(DOWN, DOWN);
      assertEquals(2, RpgGame.itemCursor);
      // Switching tab resets itemCursor, and two more KEY_9 presses leave subMenu at 2, the last
      // tab.
      press(KEY_9);
      assertEquals(1, RpgGame.subMenu);
      assertEquals(0, RpgGame.itemCursor);
      press(KEY_9, KEY_9);
      assertEquals(2, RpgGame.subMenu);
      press(LEFT);
      assertEquals(1, RpgGame.subMenu);
      press(POUND);
      assertEquals(11, GameCanvas.scene);
   }

   @Test
   public void saveNamingMissingMapShowsFailureNotice() throws Exception {
      RecordStore store = RecordStore.openRecordStore("xzcSave", true);
      byte[] record = new byte[167];
      record[0] = 50;
      store.addRecord(record, 0, record.length);
      store.addRecord(new byte[2], 0, 2);
      store.closeRecordStore();
      // A store exists, so KEY_7 moves to 1 and SELECT tries to load the records added above.
      press(KEY_7, SELECT);
      assertEquals(15, GameCanvas.scene);
      assertEquals(-2, RpgGame.loadProgress);
      // RIGHT_SOFT and SELECT flip loadProgress between -2 and -1, and two RIGHT_SOFT presses from
      // -2 return to the title.
      press(RIGHT_SOFT);
      assertEquals(-1, RpgGame.loadProgress);
      press(SELECT);
      assertEquals(-2, RpgGame.loadProgress);
      press(RIGHT_SOFT, RIGHT_SOFT);
      assertEquals(11, GameCanvas.scene);
   }
}

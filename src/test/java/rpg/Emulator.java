package rpg;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts MicroEmulator headless in the test JVM (one per test class, see the pom) and drives the
 * game through its keys, as the emulator's default device delivers them.
 */
final class Emulator {
   static final int SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, DOWN = -2, LEFT = -3, STAR = 42, POUND = 35;
   /** 1 and 9 walk along -x and +x, 3 and 7 along -y and +y; in lists 3 is up and 9 is right. */
   static final int KEY_1 = 49, KEY_3 = 51, KEY_7 = 55, KEY_9 = 57;
   static boolean sawFirstLogo, sawSecondLogo, sawReveal;
   private static boolean started;

   interface Condition {
      boolean holds() throws Exception;
   }

   /** The first call also records the splash steps seen on the way to the title. */
   static synchronized void start() throws Exception {
      if(!started) {
         started = true;
         System.setProperty("java.awt.headless", "true");
         Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "rpg.RPGMidlet"});
         long end = System.currentTimeMillis() + 20000;
         // the title is painted once (which parks splashStep at 120) before any key is given
         while(GameCanvas.splashStep != 120 && System.currentTimeMillis() < end) {
            if(GameCanvas.scene == 12) {
               byte step = GameCanvas.splashStep;
               sawFirstLogo |= step < -5;
               sawSecondLogo |= step >= -5 && step < 0;
               sawReveal |= step >= 0 && step <= 23;
            }
            Thread.sleep(5);
         }
      }
   }

   /** Gives a key as the emulator does and waits until the game thread has handled it. */
   static void press(int... keyCodes) throws Exception {
      for(int code : keyCodes) {
         RPGMidlet.canvas.keyPressed(code);
         waitFor(new Condition() {
            public boolean holds() {
               return GameCanvas.lastKey == -1000;
            }
         });
         Thread.sleep(30);
      }
   }

   static void waitFor(Condition condition) throws Exception {
      long end = System.currentTimeMillis() + 30000;
      while(!condition.holds()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         Thread.sleep(10);
      }
   }

   /** random(bound) gives the values in turn, the last one from then on, each below bound. */
   static void fixRandom(final int... values) {
      GameCanvas.random = new Random() {
         private int next;

         public int nextInt(int bound) {
            return Math.min(values[Math.min(next++, values.length - 1)], bound - 1);
         }
      };
   }

   static Object get(String name) throws Exception {
      Field field = RpgGame.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
   }

   static void set(String name, Object value) throws Exception {
      Field field = RpgGame.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, value);
   }

   static Object call(String name, Object... args) throws Exception {
      for(Method method : RpgGame.class.getDeclaredMethods()) {
         if(method.getName().equals(name) && method.getParameterTypes().length == args.length) {
            method.setAccessible(true);
            return method.invoke(null, args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   static short[] stats() throws Exception {
      return (short[])get("stats");
   }

   static byte[] inventory() throws Exception {
      return (byte[])get("inventory");
   }

   static TileMap scene(int index) throws Exception {
      return ((TileMap[])get("scenes"))[index];
   }

   static TileMap scene() throws Exception {
      return scene(RpgGame.currentScene);
   }

   /** Byte 0 of the save: its map number, or 101 and up for an autosave. */
   static byte savedSlot() throws Exception {
      RecordStore store = RecordStore.openRecordStore("xzcSave", false);
      try {
         return store.getRecord(1)[0];
      } finally {
         store.closeRecordStore();
      }
   }

   static void deleteSave() {
      try {
         RecordStore.deleteRecordStore("xzcSave");
      } catch (Exception e) {
      }
   }

   /** Title entry 1 from whatever screen; waits for the arrival script of map 0 to start. */
   static void startNewGame() throws Exception {
      start();
      GameCanvas.scene = 11;
      GameCanvas.forcedEncounterCount = 0;
      RpgGame.titleCursor = 0;
      RpgGame.activeTrigger = -1;
      press(SELECT);
      waitFor(new Condition() {
         public boolean holds() {
            return GameCanvas.scene == 1 && RpgGame.activeTrigger == 0 && !RpgGame.initialized;
         }
      });
   }

   /** A new game past its arrival script, with no random encounters on map 0. */
   static void newGame() throws Exception {
      startNewGame();
      while(RpgGame.activeTrigger >= 0) {
         press(SELECT);
      }
      scene(0).encounterCount = 0;
      scene(1).encounterCount = 0;
   }

   /** A new game, then a battle of party (1 or 2 heroes) against stage, forced by '*'. */
   static void battle(int stage, int party) throws Exception {
      newGame();
      RpgGame.unlockLevel = (byte)party;
      scene(0).encounterCount = 2;
      scene(0).encounterStage[0] = (byte)stage;
      press(STAR, STAR, STAR, POUND, KEY_9);
      waitFor(new Condition() {
         public boolean holds() {
            return GameCanvas.scene == 2 && RpgGame.screenState == 0;
         }
      });
   }
}

/*
 * Runs the game loop on its own thread and routes both key input and painting by the shared scene
 * value. The key callbacks only store the newest code in lastKey under the canvas lock. run()
 * calls handleKey over and over: each pass turns the code into an action, passes it to the RpgGame
 * handler or to the title, help or notice logic for the current scene, forces a repaint with a
 * paced wait, and then clears lastKey unless another key arrived meanwhile. paint picks the
 * RpgGame drawing method by the same scene value, so a scene change made in handleKey shows on the
 * next frame.
 */
package rpg;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   /**
    * -1000 means no key is pending. run hands it to handleKey on every idle pass, and the scene
    * handlers receive it unchanged as an action.
    */
   static int lastKey = -1000;
   /**
    * Set when handleKey starts and cleared by every key event, so if it is still set after the
    * frame, no new key came during that pass.
    */
   static boolean keyPolled = false;
   static int screenHeight = 176;
   static int screenWidth = 132;
   static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   static RpgGame game;
   private static RPGMidlet midlet;
   static Random random;
   static byte forcedEncounterCount = 0;
   /**
    * Selects both the key branch in handleKey and the draw call in paint. Scene 14 is drawn but
    * has no key branch, so keys do nothing there.
    */
   static byte scene;
   static byte splashStep;

   public GameCanvas(RPGMidlet midlet) {
      this.setFullScreenMode(true);
      GameCanvas.midlet = midlet;
      random = new Random();
      random.setSeed(System.currentTimeMillis());
   }

   // maps raw key codes and game actions to the internal action codes
   private final int toAction(int keyCode) {
      // Fixed raw codes are tested before getGameAction, so raw -1 yields -6 and raw -4 yields -7
      // even where those codes are also arrows. Results are -1 up, -2 down, -3 left, -4 right and
      // -5 fire, and unmapped codes return unchanged.
      switch(keyCode) {
      case -12:
      case -4:
      case KEY_POUND:
         return -7;
      case -11:
      case -1:
      case KEY_STAR:
         return -6;
      case -1000:
         // No key is pending: getGameAction may reject a code that is not a key.
         return keyCode;
      default:
         switch(this.getGameAction(keyCode)) {
         case UP:
         case GAME_B:
            return -1;
         case LEFT:
         case GAME_A:
            return -3;
         case RIGHT:
         case GAME_D:
            return -4;
         case DOWN:
         case GAME_C:
            return -2;
         case FIRE:
            return -5;
         default:
            return keyCode;
         }
      }
   }

   private final void handleKey(int keyCode) {
      keyPolled = true;
      // With no key pending, the pass does nothing at all, not even a repaint, unless
      // RpgGame.initialized is set or splashStep is still at most 119.
      if(keyCode != -1000 || RpgGame.initialized || splashStep <= 119) {
         int action = this.toAction(keyCode);
         switch(scene) {
         case 1:
            try {
               RpgGame.onMenuKey(action);
            } catch (Exception e) {
            }
            break;
         case 2:
            try {
               RpgGame.onBattleKey(action);
            } catch (Exception e) {
            }
            break;
         case 11:
            switch(action) {
            case -6:
            case -5:
               try {
                  // Title entries are 0 new game, 1 load save, 2 help and 3 exit. An exception
                  // from these steps is swallowed, and the title stays current unless a step
                  // changed the scene.
                  switch(RpgGame.titleCursor) {
                  case 0:
                     this.startNewGame();
                     break;
                  case 1:
                     RpgGame.resetState();
                     RpgGame.loadSavedGame();
                     break;
                  case 2:
                     scene = 13;
                     RpgGame.subMenu = 0;
                     RpgGame.itemCursor = 0;
                     break;
                  case 3:
                     midlet.notifyDestroyed();
                  default:
                     break;
                  }
               } catch (Exception e) {
               }

               // This overwrites the -1 of a failed startNewGame, so in scene 15 the first back
               // press only steps loadProgress to -1 and a second press returns to the title.
               RpgGame.loadProgress = -2;
               break;
            case -2:
               if(RpgGame.titleCursor < 3) {
                  ++RpgGame.titleCursor;
               }

               // Entry 1 is skipped when no record store named xzcSave exists: pressing down from
               // 0 without a save lands on 2, and at 3 the cursor stays put. Going up from 2
               // likewise skips back to 0.
               if(RpgGame.titleCursor == 1 && !hasRecordStore("xzcSave")) {
                  ++RpgGame.titleCursor;
               }
               break;
            case -1:
               if(RpgGame.titleCursor > 0) {
                  --RpgGame.titleCursor;
               }

               if(RpgGame.titleCursor == 1 && !hasRecordStore("xzcSave")) {
                  --RpgGame.titleCursor;
               }
            }
            break;
         case 12:
            if(action != -1000) {
               scene = 11;
            }
            break;
         case 13:
            switch(action) {
            case -7:
               scene = 11;
               break;
            case -4:
               if(RpgGame.subMenu < 2) {
                  ++RpgGame.subMenu;
                  RpgGame.itemCursor = 0;
               }
               break;
            case -3:
               if(RpgGame.subMenu > 0) {
                  --RpgGame.subMenu;
                  RpgGame.itemCursor = 0;
               }
               break;
            case -2:
               ++RpgGame.itemCursor;
               break;
            case -1:
               --RpgGame.itemCursor;
            }
            break;
         case 15:
            switch(action) {
            case -7:
               if(RpgGame.loadProgress == -2) {
                  RpgGame.loadProgress = -1;
               } else {
                  scene = 11;
               }
               break;
            case -6:
            case -5:
               RpgGame.loadProgress = -2;
            }
            break;
         default:
            break;
         }

         // Every handled pass, idle ones included, draws one frame and lasts at least 200 ms,
         // which paces the whole loop.
         repaintAndWait(200);

         // Checked and reset under the lock keyPressed takes, so a key pressed in between is kept.
         synchronized(this) {
            if(keyPolled) {
               lastKey = -1000;
            }
         }

      }
   }

   static final int random(int bound) {
      return random.nextInt(bound);
   }

   /**
    * Compares each store name of the MIDlet suite exactly. listRecordStores returns null when the
    * suite has no stores, which gives false.
    */
   static final boolean hasRecordStore(String name) {
      String[] names;
      if((names = RecordStore.listRecordStores()) != null) {
         for(byte index = 0; index < names.length; ++index) {
            if(names[index].equals(name)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * repaint only queues a paint and serviceRepaints blocks until it has run, so the measured time
    * includes drawing. For example, a 60 ms paint with delay 200 sleeps 140 ms, and a paint longer
    * than the delay still sleeps 1 ms.
    */
   public static final void repaintAndWait(int delay) {
      try {
         long start = System.currentTimeMillis();
         RPGMidlet.canvas.repaint();
         RPGMidlet.canvas.serviceRepaints();
         long elapsed = System.currentTimeMillis() - start;
         if(elapsed < delay) {
            Thread.sleep(delay - elapsed);
         } else {
            Thread.sleep(1L);
         }
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
   }

   /**
    * Any exception from the reset or from loading map 0 switches to the notice scene with
    * loadProgress -1, and drops the key that was already handled.
    */
   private final void startNewGame() {
      RpgGame.resetState();

      try {
         RpgGame.loadMap((byte)0);
      } catch (Exception e) {
         scene = 15;
         RpgGame.loadProgress = -1;
         repaintAndWait(50);
         synchronized(this) {
            if(keyPolled) {
               lastKey = -1000;
            }
         }
      }

   }

   /**
    * Only records the key and the game thread consumes it. forcedEncounterCount counts '*' presses
    * (key code 42); three of them force an encounter on the map.
    */
   protected final synchronized void keyPressed(int keyCode) {
      // keyPolled is cleared first: the game thread may take lastKey as soon as it is written.
      keyPolled = false;
      lastKey = keyCode;
      if(keyCode == KEY_STAR) {
         ++forcedEncounterCount;
      }

   }

   protected final void keyReleased(int keyCode) {
   }

   /**
    * Held keys feed the loop like fresh presses, but they do not count '*' toward
    * forcedEncounterCount.
    */
   protected final synchronized void keyRepeated(int keyCode) {
      keyPolled = false;
      lastKey = keyCode;
   }

   /**
    * Holds the same lock as the key callbacks, so key events wait while a frame is drawn. A
    * drawing exception is swallowed and leaves a partly drawn frame.
    */
   protected final synchronized void paint(Graphics g) {
      g.setFont(font);

      try {
         switch(scene) {
         case 1:
            RpgGame.drawCurrentScreen(g);
            break;
         case 2:
            RpgGame.drawBattle(g);
            break;
         case 11:
            RpgGame.drawTitleMenu(g);
            break;
         case 12:
            RpgGame.drawSplash(g);
            break;
         case 13:
            RpgGame.drawHelpMenu(g);
            break;
         case 14:
            RpgGame.drawLoading(g);
            break;
         case 15:
            RpgGame.drawNetworkNotice(g);
         }

         if(RpgGame.fadeStep > 0) {
            RpgGame.drawScanlines(g);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Shows the splash for at least 500 ms and then loops forever. An exception that handleKey does
    * not swallow ends the loop and the thread.
    */
   public final void run() {
      try {
         game = new RpgGame();
         RpgGame.setCanvas(this);
         splashStep = -10;
         scene = 12;
         RpgGame.titleCursor = 0;
         repaintAndWait(500);

         while(true) {
            this.handleKey(lastKey);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}

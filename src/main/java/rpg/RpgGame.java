/*
 * Runs a tile-map role-playing game on a phone canvas, keeping every piece of state in static
 * fields: map and scene loading, walking, scripted scene triggers, turn-based battles, shops,
 * menus, saving and all screen drawing. Key presses come in through onBattleKey during battles and
 * onMenuKey everywhere else. These handlers change the fields and call GameCanvas.repaintAndWait
 * to show each animation step, and the draw methods read the same fields back. Several draw
 * methods also write state that the next key press depends on (menuIndex, selectedSkill,
 * selectedItem, visibleItems), so a screen must have been drawn before its keys are handled. The
 * three fighters share one stats array in blocks of ten, and getStat adds equipment bonuses
 * unpacked from itemStatBits. setCanvas must run before anything is drawn, and loadMap (called
 * directly or from loadSavedGame) must run before any code touches scenes.
 */
package rpg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class RpgGame {
   /**
    * Frame sheet read from the map's b resource by loadMap; drawBattle takes the scene's
    * battleBackground frame and the enemy frames from it.
    */
   static SpriteSheet battleSprites;
   /**
    * Either 1 or 2 in practice. startBattle derives partySize as unlockLevel - 1, and the menus
    * let the cursor move to the second hero only when this is 2.
    */
   static byte unlockLevel;
   /**
    * The tile in front of the hero when confirm was pressed on the map, or -1 for none. Condition
    * kind 3 in meetsConditions compares against it, and runTriggers resets it to -1 once a trigger
    * starts.
    */
   static byte targetX;
   static byte targetY;
   /**
    * Indexed by damageSlot % 3: 0xCC0000 for life lost, 0x00CC00 for life gained and 0x0000CC for
    * spirit gained.
    */
   private static final int[] damageColors = new int[]{13369344, 52224, 204};
   /**
    * Index into scenes. runScript kind 3 changes it, and loadSavedGame restores it for manual
    * saves.
    */
   static byte currentScene;
   /**
    * Indexed by stageIndex, like enemySkills, moneyReward, enemyNames, stageStats and stageDefs.
    */
   static final short[] expReward = new short[]{0, 5, 8, 12, 15, 18, 18, 25, 20, 30, 30, 35, 40, 40, 45, 45, 66, 77, 147, 88, 100, 222, 111, 365, 150, 666, 47, 88, 100, 120, 1000};
   /**
    * Set by startBattle. It picks this battle's row in every per-stage table, and it also changes
    * damage: above 26 physical hits are divided by 3, and at 30 magic hits are too.
    */
   static byte stageIndex;
   /**
    * Read by playTurn as the enemy's other move, a skill index; 0 means plain attacks only.
    */
   static final byte[] enemySkills = new byte[]{0, 0, 0, 14, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 27, 0, 0, 25, 22, 24, 24, 23, 26, 15, 17, 26, 26, 22};
   /**
    * Steps since the last encounter. Set to -1 on map load and to -5 after encounters, scene moves
    * and chapter ends. onMenuKey starts a random encounter only when random(6) is below it, so a
    * negative value guarantees a few quiet steps.
    */
   static byte moveCounter = 0;
   /**
    * Packed per stage: dividing by 320 gives the coins, and the remainder mod 32 gives the item
    * that may drop (0 for none).
    */
   private static final short[] moneyReward = new short[]{0, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228, 3862, 3200, 4800, 4800, 5760, 6400, 8000, 9600, 10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403, 12811, 19218, 25606, 32013};
   /**
    * drawActionMenu prints the entry for stageIndex at the top of the battle screen. Empty entries
    * print nothing.
    */
   static final String[] enemyNames = new String[]{"", "\u5b8b\u5175", "\u79e6\u5e9c\u5b88\u536b", "\u867e\u5175", "\u50e7\u4eba",
         "\u5b8b\u5175\u5934\u9886", "\u87f9\u5c06", "\u5b8b\u5175\u5c06\u9886", "\u79e6\u5e9c\u5b88\u5c06",
         "\u9ed1\u8863\u4eba", "\u5251\u5ba2", "\u86c7", "\u7070\u72fc", "\u4e4c\u9e26", "\u5c71\u9b48",
         "\u82cd\u72fc", "\u5929\u5175", "\u9ed1\u9f99", "", "\u5929\u5c06", "\u51e4\u51f0", "", "\u9752\u9f99", "",
         "\u6df7\u6c8c", "", "\u79e6\u4e49", "\u79e6\u4ec1", "\u79e6\u5fe0", "\u79e6\u5fe0", "\u79e6\u4ec1"};
   /**
    * The enemy's first frame in battleSprites, set by startBattle. actionState[2] is added to it
    * while an action plays.
    */
   static byte actionSpriteBase;
   /**
    * Four bytes per stage, from high to low: level, max life, max spirit and attack. startBattle
    * unpacks them into stats[20] to stats[25].
    */
   static final int[] stageStats = new int[]{0, 19401231, 36179737, 53945135, 72360754, 89795895, 107886406, 107944269, 125318992, 143863128, 159330902, 175975779, 194392676, 225323119, 244724347, 246037621, 245775495, 245064312, 264001683, 262822540, 264335234, 281573536, 280776881, 299003557, 299799466, 317367996, 127285052, 179587920, 248008851, 264786067, 351782844};
   /**
    * Four bytes per stage, from high to low: defence, magic attack, magic defence and agility.
    * startBattle unpacks them into stats[26] to stats[29].
    */
   static final int[] stageDefs = new int[]{0, 252316175, 336531225, 672736030, 672736035, 840510765, 1008285480, 1360612407, 1479365421, 1478710086, 1512265026, 1478710101, 1510954325, 1847814495, 2001433168, 1847814497, 2066576996, -2107671212, -2022931878, -1939568796, -1770614417, -1820357021, -2022735249, -1517510536, -1432967856, -1501060741, 1294813229, 1682005820, -1941862581, -79612085, -37160760};
   // Packed item bonuses, unpacked by getStat(byte, int)
   static final int[] itemStatBits = new int[]{0, 134217728, 335544320, 671088640, 1006632960, 1677721600, 2013270016, 1342197760, -1140850688, 6291456, 14680064, 27262976, 46137344, 63242240, 53452800, 4206592, 40960, 19267584, 1097728, 1765376, 640, 1280, 3200, 4032, 10, 20, 40, 63, 1950, 4095};
   /**
    * How many of each item index are held. Index 0 is the empty slot and is never saved.
    * Purchases, pickups and battle drops stop adding at 99.
    */
   private static byte[] inventory = new byte[32];
   /**
    * drawItemPanel wraps these descriptions at ten characters per line.
    */
   private static final String[] itemDescriptions = new String[]{"",
         "\u5929\u5e08\u753b\u7b26\u65f6\u6240\u4f7f\u7528\u7684\u6728\u5251\uff0c\u5177\u6709\u552c\u4eba\u529f\u6548\u3002\u653b\u51fb\u529b+2",
         "\u9752\u94dc\u6240\u5236\uff0c\u653b\u51fb\u529b\u4f4e\u3002\u653b\u51fb\u529b+5",
         "\u94c1\u5236\u5b9d\u5251\uff0c\u88c1\u8d77\u7eb8\u6765\u4e0d\u8d39\u5439\u7070\u4e4b\u529b\uff0c\u653b\u51fb\u529b+10",
         "\u7531\u4e8e\u6bd4\u9f99\u6cc9\u5251\u591a\u4e00\u4e2a\u91d1\u5b57\uff0c\u4fbf\u53ea\u662f\u5f88\u666e\u901a\u7684\u4e00\u628a\u5251\uff0c\u653b\u51fb\u529b+15",
         "\u5468\u7b80\u738b\u94f8\uff0c\u94ed\u66f0\u9a8f\uff0c\u5927\u7bc6\u4e66\uff0c\u4e09\u5c3a\u3002\u653b\u51fb\u529b+25",
         "\u91cd\u5251\u65e0\u950b\uff0c\u5927\u5de7\u4e0d\u5de5\uff0c\u8fd9\u628a\u5251\u7684\u7279\u70b9\u5c31\u662f\u2014\u2014\u91cd\u3002\u653b\u51fb\u529b+30\uff0c\u654f\u6377-3",
         "\u8d8a\u516b\u5251\u4e4b\u9996\uff0c\u524a\u94c1\u5982\u6ce5\u3002\u653b\u51fb\u529b+20\uff0c\u654f\u6377+5",
         "\u4e0a\u53e4\u795e\u5175\uff0c\u5439\u6bdb\u65ad\u53d1\u3002\u539f\u4e3a\u5cb3\u98de\u7684\u4f69\u5251\uff0c\u540e\u4e3a\u97e9\u4e16\u5fe0\u6240\u5f97\u3002\u653b\u51fb\u529b+47",
         "\u7a77\u4eba\u5bb6\u8863\u4e0d\u853d\u4f53\uff0c\u53ea\u6709\u8fd9\u4e48\u4e00\u88f9\uff0c\u9632\u5fa1\u529b\u53ef\u60f3\u800c\u77e5\u3002\u9632\u5fa1\u529b+3",
         "\u68c9\u5e03\u5236\u6210\u7684\u888d\u5b50\uff0c\u5177\u6709\u5c11\u8bb8\u7684\u9632\u5fa1\u4f5c\u7528\uff0c\u66f4\u5927\u4f5c\u7528\u662f\u5fa1\u5bd2\u3002\u9632\u5fa1\u529b+7",
         "\u201c\u6ee1\u57ce\u5c3d\u5e26\u9ec4\u91d1\u7532\u201d\uff0c\u8fd9\u4e48\u5927\u4f17\u7684\u4e1c\u897f\uff0c\u9632\u5fa1\u529b\u81ea\u7136\u4e0d\u4f1a\u592a\u9ad8\u3002\u9632\u5fa1\u529b+13",
         "\u91d1\u67aa\u624b\u5f90\u5b81\u7684\u5b9d\u7532\uff0c\u9632\u5fa1\u529b\u5f88\u4e0d\u9519\u3002\u9632\u5fa1\u529b+22",
         "\u201c\u529d\u541b\u83ab\u60dc\u91d1\u7f15\u8863\u201d\uff0c\u8bf4\u660e\u80af\u5b9a\u662f\u597d\u4e1c\u897f\u3002\u9632\u5fa1\u529b+30\uff0c\u4ed9\u9632+5",
         "\u767d\u72d0\u72f8\u76ae\u6240\u5236\u6210\u7684\u62ab\u98ce\u3002\u9632\u5fa1\u529b+25\uff0c\u4ed9\u9632+15\uff0c\u654f\u6377+10",
         "\u5c31\u662f\u5218\u5907\u7ec7\u7684\u8349\u978b\uff0c\u7a7f\u8d77\u6765\u4e0d\u78e8\u7834\u811a\u5c31\u662f\u4e07\u5e78\u4e86\u3002\u654f\u6377+3\uff0c\u9632\u5fa1\u529b+2",
         "\u8c22\u7075\u8fd0\u767b\u5c71\u65f6\u7a7f\u7684\u978b\u5b50\uff0c\u53ef\u89c1\u8fd8\u662f\u6709\u4e00\u5b9a\u529f\u6548\u3002\u654f\u6377+10",
         "\u201c\u8e0f\u7834\u94c1\u978b\u65e0\u89c5\u5904\u201d\uff0c\u8bf4\u660e\u81f3\u5c11\u5f88\u8010\u78e8\u3002\u9632\u5fa1\u529b+9\uff0c\u4ed9\u9632+6",
         "\u7a7f\u6b64\u978b\u8005\uff0c\u5e73\u6b65\u9752\u4e91\u3002\u654f\u6377+12\uff0c\u4ed9\u653b+6",
         "\u7a7f\u6b64\u978b\u8005\uff0c\u4e09\u754c\u4e4b\u4e2d\uff0c\u81ea\u7531\u6765\u53bb\u3002\u654f\u6377+15\uff0c\u4ed9\u653b+10\uff0c\u4ed9\u9632+10",
         "\u53ea\u5728\u665a\u4e0a\u5f00\u82b1\u7684\u5c0f\u8349\uff0c\u5177\u6709\u5c11\u8bb8\u7597\u4f24\u6548\u679c\u3002\u5355\u4eba\u751f\u547d\u503c+10",
         "\u5473\u82e6\uff0c\u5fae\u6e29\uff0c\u987e\u540d\u601d\u4e49\uff0c\u5177\u6709\u7eed\u65ad\u751f\u547d\u7684\u6548\u679c\u3002\u5355\u4eba\u751f\u547d\u503c+20",
         "\u85cf\u65cf\u4eba\u79f0\u4e4b\u4e3a\u201c\u82cf\u7f57\u739b\u5b9d\u201d\uff0c\u610f\u601d\u662f\u795e\u836f\u3002\u5176\u5b9e\u4e5f\u53ea\u662f\u4e00\u822c\u7684\u4f24\u836f\u3002\u5355\u4eba\u751f\u547d\u503c+50",
         "\u7d20\u6709\u201c\u4ed9\u8349\u201d\u4e4b\u8a89\uff0c\u6548\u679c\u81ea\u7136\u4e5f\u975e\u540c\u53cd\u54cd\u3002\u5355\u4eba\u751f\u547d\u503c\u5168\u6ee1",
         "\u767e\u5408\u79d1\u591a\u5e74\u751f\u8349\u672c\u690d\u7269\uff0c\u5177\u6709\u8865\u6c14\u4e4b\u529f\u6548\u3002\u5355\u4eba\u7075\u529b\u503c+10",
         "\u83ca\u79d1\u591a\u5e74\u751f\u8349\u672c\u690d\u7269\uff0c\u5177\u6709\u5c11\u8bb8\u4e4b\u8865\u6c14\u529f\u6548\u3002\u5355\u4eba\u7075\u529b\u503c+20",
         "\u9f99\u80c6\u79d1\u591a\u5e74\u751f\u8349\u672c\u690d\u7269\uff0c\u68b3\u809d\u7406\u6c14\u3002\u5355\u4eba\u7075\u529b\u503c+40",
         "\u751f\u957f\u4e8e\u4e1c\u5317\u7684\u5723\u836f\uff0c\u5f25\u8db3\u73cd\u8d35\u3002\u5355\u4eba\u7075\u529b\u503c\u5168\u6ee1",
         "\u836f\u5bc2\u5bc2\u65e0\u540d\uff0c\u6545\u4ee5\u65e0\u540d\u540d\u4e4b\u3002\u5355\u4eba\u751f\u547d\u503c+30\uff0c\u7075\u529b\u503c+30",
         "\u8fde\u9f50\u5929\u5927\u5723\u8fd9\u822c\u4eba\u7269\u90fd\u8981\u5077\u5403\u7684\u4e1c\u897f\u3002\u5355\u4eba\u751f\u547d\u503c\uff0c\u7075\u529b\u503c\u5168\u6ee1"};
   /**
    * Item indices shown in the current item list. drawItemMenu rebuilds it on every draw, and
    * onMenuKey indexes it with itemCursor, so it always reflects the last frame drawn.
    */
   static byte[] visibleItems;
   /**
    * Index 0 is the name drawn for an empty equipment slot.
    */
   private static final String[] itemNames = new String[]{"\u65e0", "\u753b\u7b26\u5251", "\u9752\u94dc\u5251", "\u88c1\u7eb8\u5251",
         "\u91d1\u9f99\u6cc9\u5251", "\u9a8f\u5251", "\u7384\u94c1\u5251", "\u63a9\u65e5\u5251",
         "\u6e5b\u5362\u5251", "\u4e00\u88f9\u7a77", "\u68c9\u5e03\u888d", "\u9ec4\u91d1\u7532",
         "\u9501\u5b50\u7532", "\u91d1\u7f15\u8863", "\u767d\u72d0\u62ab\u98ce", "\u7384\u5fb7\u5c65",
         "\u8c22\u516c\u5c50", "\u94c1\u978b", "\u6b65\u4e91\u978b", "\u6765\u53bb\u978b", "\u6708\u89c1\u8349",
         "\u7eed\u65ad", "\u666f\u5929", "\u7075\u829d", "\u9ec4\u7cbe", "\u767d\u672f", "\u9f99\u80c6",
         "\u4eba\u53c2", "\u65e0\u540d\u7cbe", "\u87e0\u6843"};
   /**
    * Slots 0 to 2 are the first hero's weapon, clothes and shoes, and slots 3 to 5 the second
    * hero's. Each holds an item index, with 0 for empty.
    */
   static byte[] equipment = new byte[6];
   /**
    * The shop buys at this price and the pawnshop pays half of it, the same half that drawItemMenu
    * displays.
    */
   private static final short[] itemPrices = new short[]{0, 35, 60, 150, 200, 600, 800, 1000, 3000, 50, 150, 240, 360, 800, 1200, 45, 90, 150, 400, 900, 20, 70, 200, 600, 30, 120, 250, 500, 300, 1600};
   /**
    * levelUpHero uses the ratio of consecutive entries at the new level (at most 20), so stat
    * gains shrink toward about 0.618 × the base per level.
    */
   static final short[] fibonacci = new short[]{1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765, 10946, 17711};
   /**
    * Set true by loadMap and by scene moves in runScript, and cleared after the next runTriggers
    * call from the map. Condition kind 1 therefore holds only on the first trigger check after
    * arriving.
    */
   static boolean initialized = false;
   /**
    * Set to -1 wherever a scene's look changes (loadMap, loadSceneTiles, startBattle, runScript
    * kinds 1, 10 and 11), so it acts as a stale marker for whatever is compared against it.
    */
   static byte cachedScene;
   static byte cachedOriginX;
   static byte cachedOriginY;
   /**
    * Index of the last hero who acts: 0 for one hero, 1 for two. playTurn hands the turn to the
    * enemy once activeHero passes it.
    */
   static byte partySize;
   /**
    * 1 means usable. Entries 1 to 6 belong to the first hero's lists and 7 to 13 to the second
    * hero's. resetState unlocks 4, 7 and 10, and checkLevelUps and script kind 20 unlock the
    * others.
    */
   static byte[] skillUnlocked = new byte[14];
   /**
    * Multiplier applied to magic attack in the magic damage formulas of resolveAttack. Moves 0 to
    * 3 and 10 to 13 never reach those formulas.
    */
   static final byte[] skillKinds = new byte[]{0, 0, 0, 0, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 3};
   /**
    * Spirit cost per skill index. Menus grey out skills that cost more than the hero's current
    * spirit, and resolveAttack deducts the cost before acting.
    */
   static final byte[] skillCosts = new byte[]{0, 10, 25, 45, 5, 20, 40, 10, 30, 50, 5, 25, 30, 50, 20, 25, 25, 30, 40, 60, 50, 80, 90, 70, 40, 50, 40, 45, 100};
   static final String[] skillNames = new String[]{"", "\u5fa1\u5251\u672f", "\u4e07\u5251\u8bc0", "\u5206\u5149\u5251\u6cd5",
         "\u70c8\u706b\u8bc0", "\u5929\u96f7\u7834", "\u7ffb\u6c5f\u5012\u6d77", "\u6d41\u4e91\u98de\u8896",
         "\u4e1c\u98ce\u7834", "\u9053\u4eea\u971e\u5149", "\u6c14\u7597\u672f", "\u6625\u98ce\u96e8\u9732",
         "\u4e91\u84b8\u971e\u851a", "\u9ad8\u5c71\u6d41\u6c34", "\u65e0\u6839\u6c34", "\u5bd2\u51b0\u8bc0",
         "\u5c0f\u65cb\u98ce", "\u65e5\u6708\u65e0\u5149", "\u6c34\u6df9\u4e03\u519b", "\u4e09\u6627\u771f\u706b",
         "\u6b8b\u91d1\u788e\u7389", "\u94c1\u6811\u5f00\u82b1", "\u5929\u5730\u65e0\u7528",
         "\u94c1\u6811\u5f00\u82b1", "\u91d1\u5149\u5203", "\u4e09\u6627\u771f\u706b", "\u6cf0\u5c71\u79fb",
         "\u843d\u82b1\u6d41\u6c34", "\u70c8\u7130\u5f20\u5929"};
   static SpriteSheet characterSprites;
   /**
    * Flags 0 to 9 survive map changes. loadMap clears 10 to 63, and resetState clears 0 to 9.
    */
   static boolean[] eventFlags = new boolean[64];
   static byte sceneCount;
   /**
    * Capped at 9999 when battle rewards or pawnshop sales add to it.
    */
   static short gold;
   /**
    * Copied into stats[0] to stats[19] by resetState, in the same block layout as stats.
    */
   static final byte[] baseStats = new byte[]{16, 125, 125, 120, 120, 125, 120, 115, 110, 125, 10, 125, 125, 125, 125, 120, 115, 125, 120, 120};
   // Blocks of ten per fighter (0: first hero, 10: second hero, 20: enemy):
   // level, max life, life, max spirit, spirit, attack, defence, magic attack, magic defence, agility.
   // 30 and 31 hold the heroes' experience.
   private static short[] stats = new short[32];
   /**
    * Index of the loaded map. runScript kind 1 loads mapNumber + 1, except on map 10, which
    * returns to the title scene.
    */
   static byte mapNumber;
   /**
    * Battle screen mode: 0 the four-way action menu, 1 the skill list, 2 the item list, 3 choosing
    * a hero, 4 the result, and -1 while an action is playing.
    */
   static byte screenState;
   /**
    * Cursor in the battle skill or item list. drawBattle clamps it and sets it to -1 when the list
    * is empty.
    */
   static byte menuIndex;
   /**
    * Written by drawBattle from the cursor: a skill index on the skill list, or minus the item
    * index on the item list. onBattleKey passes it to playTurn as the move.
    */
   static byte selectedSkill;
   /**
    * Whose turn it is: 0 or 1 for a hero, 2 for the enemy.
    */
   static byte activeHero;
   /**
    * Hero picked on the target screen, which is also where drawBattle puts the pointer. playTurn
    * sets it to the hero whose turn comes next.
    */
   static byte subCursor;
   static byte battleResult;
   /**
    * -1 or 1 while the enemy physically attacks hero 0 or 1. drawBattle then draws the enemy
    * beside that hero instead of at (10, 30).
    */
   static byte attackDirection;
   static byte effectIcon;
   static byte menuRow;
   /**
    * The number drawBattle shows at damageSlot. When it is 0 in a life-lost slot, drawBattle shows
    * fixed text instead.
    */
   private static short lastDamage;
   static byte damageSlot;
   /**
    * Pose per fighter: 0 idle, 1 physical attack (drawn at the opponent), 2 casting. drawBattle
    * adds it to the base frame while screenState is negative.
    */
   static byte[] actionState = new byte[]{0, 0, 0};
   /**
    * Target of the running action. drawBattle shows that hero's panel during the action, or
    * activeHero's when the enemy is the target.
    */
   static byte selectedMember;
   /**
    * Skill whose name drawBattle shows in a banner during the action; 0 shows none.
    */
   static byte skillUsed;
   /**
    * Width in pixels of drawLoading's bar, from 0 to 100. -1 marks a failed load, and
    * drawNetworkNotice then draws its short failure panel.
    */
   static byte loadProgress;
   /**
    * Picks drawLoading's caption: 0 for the map script, 1 for graphics, 2 for battle data, and -1
    * for none.
    */
   static byte loadPhase;
   /**
    * Map screen mode read by onMenuKey and drawCurrentScreen: 0 walking or script, 1 system menu,
    * 2 game menu, 3 status pages, 4 inventory, 5 choosing who gets an item, 6 skills, 7 skill
    * target, 8 quest, 9 shop, 10 item detail.
    */
   static byte uiMode;
   /**
    * True only during the pause before an autosave, while drawCurrentScreen shows the saving
    * message over the map.
    */
   private static boolean autoSaving;
   /**
    * An item index in the item modes, but a skill index in modes 6 and 7, where drawCharacterMenu
    * writes it from the cursor.
    */
   private static byte selectedItem;
   /**
    * Item shown by the detail panel in uiMode 10. pendingMode 1 means the panel was opened from a
    * shop and goes back there; 0 means it was opened from battle and returns to the battle scene.
    */
   static byte pendingItem;
   static byte itemCursor;
   static byte pendingMode;
   /**
    * Multipurpose cursor or parameter whose meaning depends on uiMode: menu row, status page, item
    * category, hero, shop kind, or -1 to -3 for the save progress messages.
    */
   static byte subMenu;
   /**
    * Pages already scrolled in a dialog step. In uiMode 5 it holds the hero (0 or 1) who will
    * receive the item.
    */
   static byte scrollOffset;
   /**
    * Hero picked in uiMode 7 for the single-target healing skills 10 and 11.
    */
   private static byte sideIndex;
   /**
    * Position in the active trigger's script. activeTrigger is -1 when no script is running, and
    * the map keys then move the hero instead of feeding the script.
    */
   static byte scriptStep;
   static byte activeTrigger;
   static byte titleCursor;
   /**
    * 0 for no fade, 1 to 4 for growing darkness. drawScanlines blacks out fadeStep × 2 lines of
    * every 8-pixel band.
    */
   static byte fadeStep = 0;
   /**
    * Text shown by the quest screen (uiMode 8). It is reset to fixed text on map load and save
    * load, and script kind 19 replaces it.
    */
   static String questTitle;
   /**
    * Total experience needed to reach the level equal to the index. Experience is capped at 14745
    * = expTable[20], so level 20 is reachable but no further threshold is.
    */
   static final short[] expTable = new short[]{0, 0, 21, 62, 124, 207, 312, 440, 593, 774, 988, 1243, 1552, 1936, 2429, 3086, 3996, 5303, 7240, 10184, 14745, 21910, 30000};
   /**
    * Stage of the battle just won, set when the result screen is dismissed. Condition kind 5
    * matches on it, and it returns to -1 once a trigger starts.
    */
   static byte pendingStage;
   /**
    * Lines for the victory box, built by settleBattle. logCount lines are drawn.
    */
   static String[] battleLog;
   static byte logCount;
   private static GameCanvas gameCanvas;
   /**
    * Facing and walk frame: 0 left, 2 up, 4 right, 6 down. The odd value after each is the
    * mid-step frame shown for 200 ms during a move.
    */
   static byte moveDirection;
   private static TileMap[] scenes;
   /**
    * Position last shown. It lags heroX/heroY during a step, and meetsConditions checks nothing
    * until the two are equal again.
    */
   static byte displayX;
   static byte displayY;
   private static SpriteSheet uiSprites;
   static byte heroX;
   static byte heroY;

   /**
    * All game state is static, so an instance carries nothing.
    */
   public RpgGame() throws Exception {
   }

   /**
    * Plays one action and applies it to stats. attacker is 0 or 1 for a hero or 2 for the enemy. A
    * move below 0 uses item -move; 0 to 3 is a physical attack; 10 to 13 are the healing skills;
    * anything else is magic. Each visible step sets actionState, damageSlot or lastDamage and then
    * calls GameCanvas.repaintAndWait, so the call blocks for the whole animation. It ends by
    * clearing every display field. playTurn calls it and then checks for a win or loss.
    */
   static final void resolveAttack(int attacker, int target, int move) {
      selectedMember = (byte)target;
      skillUsed = (byte)move;
      attackDirection = 0;
      // damageSlot is fighter * 3 plus 0 for life lost, 1 for life gained or 2 for spirit gained.
      // drawBattle takes the position from slot / 3 and the colour from slot % 3; -1 hides the
      // number.
      damageSlot = -1;
      if(move >= 0) {
         // Spirit is paid before the action plays. This includes physical skills 1 to 3, which
         // cost 10, 25 and 45; a plain attack (0) costs nothing.
         stats[4 + attacker * 10] -= skillCosts[move];
      }

      if(move < 0) {
         actionState[attacker] = 0;
         // Consumes one of the item. Kind 1 below reads life from bits 6 to 11 and kind 3 reads
         // spirit from bits 0 to 5; a field of 63 means 300. For example, item 23 packs 4032 = 63
         // << 6, which restores 300 life, and the clamps below then cut that to max life.
         inventory[-move]--;
         short oldHp = stats[2 + target * 10];
         short oldMp = stats[4 + target * 10];
         stats[2 + 10 * target] += getStat((byte)(-move), 1);
         stats[4 + 10 * target] += getStat((byte)(-move), 3);
         if(stats[2 + 10 * target] > stats[1 + 10 * target]) {
            stats[2 + 10 * target] = stats[1 + 10 * target];
         }

         if(stats[4 + 10 * target] > stats[3 + 10 * target]) {
            stats[4 + 10 * target] = stats[3 + 10 * target];
         }

         // Life and spirit gains are each shown as a separate number, and only when positive, so
         // an item used on a full hero shows nothing.
         short hpDiff = (short)(stats[2 + 10 * target] - oldHp);
         short mpDiff = (short)(stats[4 + 10 * target] - oldMp);
         if(hpDiff > 0) {
            lastDamage = hpDiff;
            damageSlot = (byte)(1 + target * 3);
            GameCanvas.repaintAndWait(500);
         }

         if(mpDiff > 0) {
            lastDamage = mpDiff;
            damageSlot = (byte)(2 + target * 3);
            GameCanvas.repaintAndWait(500);
         }
      } else if(move <= 3) {
         // Only a hero target sets a direction, which happens when the enemy attacks. drawBattle
         // then draws the enemy at that hero's spot: (85, 100) for hero 0 or (110, 75) for hero 1.
         if(target == 0) {
            attackDirection = -1;
         }

         if(target == 1) {
            attackDirection = 1;
         }

         actionState[attacker] = 1;
         GameCanvas.repaintAndWait(500);
         damageSlot = (byte)(target * 3);
         int damage;
         // Agility check. If random(attacker agility × (attacker level + 1) / target level) falls
         // below target agility / (attacker level + 1), the hit does 0 damage. Example: a level 16
         // hero with agility 125 against a level 1 enemy with agility 15 compares random(2125)
         // with 15 / 17 = 0.
         if(GameCanvas.random(getStat(9 + attacker * 10) * (stats[attacker * 10] + 1) / stats[target * 10]) < getStat(9 + target * 10) / (stats[attacker * 10] + 1)) {
            damage = 0;
         } else {
            // A small attack-over-defence margin uses attack² / (defence × 3); a margin of 10 or
            // more scales the margin by the level ratio. Example: attack 125 and level 16 against
            // defence 15 and level 1 gives (18 × 110) / 3 = 660, plus random(32).
            if(getStat(5 + attacker * 10) - getStat(6 + target * 10) < 10) {
               damage = getStat(5 + attacker * 10) * getStat(5 + attacker * 10) / (getStat(6 + target * 10) * 3) + GameCanvas.random(stats[attacker * 10] * 2);
            } else {
               damage = (stats[attacker * 10] + 2) * (getStat(5 + attacker * 10) - getStat(6 + target * 10)) / (stats[target * 10] + 2) + GameCanvas.random(stats[attacker * 10] * 2);
            }

            // Physical skills 1, 2 and 3 scale the base by 4/3, 8/5 and 23/10. Integer division
            // truncates after the multiply, so 660 becomes 880, 1056 or 1518.
            if(move == 1) {
               damage = damage * 4 / 3;
            }

            if(move == 2) {
               damage = damage * 8 / 5;
            }

            if(move == 3) {
               damage = damage * 23 / 10;
            }

            // A plain attack doubles when random(999) falls below the attacker's agility, so
            // higher agility means more doubled hits.
            if(move == 0 && GameCanvas.random(999) < getStat(9 + attacker * 10)) {
               damage *= 2;
            }

            // The floor of 1 is applied before the defence cap and the stage divisor. Stages above
            // 26 can therefore turn a 1 or 2 into 0, which drawBattle shows as fixed text instead
            // of a number.
            if(damage < 1) {
               damage = 1;
            }

            // Targets whose defence with equipment exceeds 250 take exactly 1, whatever the
            // formula gave.
            if(getStat(6 + target * 10) > 250) {
               damage = 1;
            }

            if(stageIndex > 26) {
               damage /= 3;
            }
         }

         // Stored before the pause so drawBattle can show the number before it is subtracted. The
         // short cast keeps only the low 16 bits of the int.
         lastDamage = (short)damage;
         GameCanvas.repaintAndWait(500);
         // Life never stays below 0. playTurn and settleBattle test for 0 or less to end the
         // battle.
         stats[2 + 10 * target] -= lastDamage;
         if(stats[2 + 10 * target] < 0) {
            stats[2 + 10 * target] = 0;
         }
      } else if(move > 9 && move <= 13) {
         actionState[attacker] = 2;
         GameCanvas.repaintAndWait(500);
         // Despite the names, oldHp and oldMp hold the two heroes' life (stats[2] and stats[12]),
         // because these skills restore life only.
         short oldHp = stats[2];
         short oldMp = stats[12];
         // Skills 10 and 11 heal the chosen hero by max life × 1/5 or × 5/5. For example, 125 max
         // life gives 25 or 125. Skills 12 and 13 heal both heroes by 7/20 or 12/20 of their own
         // max life.
         if(move <= 11) {
            stats[2 + 10 * target] += stats[1 + 10 * target] * (1 + (move - 10) * 4) / 5;
         } else {
            stats[2] += stats[1] * (7 + (move - 12) * 5) / 20;
            stats[12] += stats[11] * (7 + (move - 12) * 5) / 20;
         }

         if(stats[2] > stats[1]) {
            stats[2] = stats[1];
         }

         if(stats[12] > stats[11]) {
            stats[12] = stats[11];
         }

         short hpDiff = (short)(stats[2] - oldHp);
         short mpDiff = (short)(stats[12] - oldMp);
         // Slot 1 shows hero 0's life gain and slot 4 (fighter 1 × 3 + 1) shows hero 1's, each in
         // the life-gained colour.
         if(hpDiff > 0) {
            lastDamage = hpDiff;
            damageSlot = 1;
            GameCanvas.repaintAndWait(500);
         }

         if(mpDiff > 0) {
            lastDamage = mpDiff;
            damageSlot = 4;
            GameCanvas.repaintAndWait(500);
         }
      } else {
         // Magic. It covers skills 4 to 9 and every skill index above 13, the enemies' skills
         // included.
         int damage;
         if(move > 13) {
            attackDirection = 0;
         }

         // Skills 4-9 show an effect (characterSprites 15-19) at the enemy's spot (10, 30), cleared
         // before the damage appears.
         if(move <= 13) {
            switch(move) {
            case 4:
               effectIcon = 15;
               break;
            case 5:
               effectIcon = 16;
               break;
            case 6:
            case 7:
               effectIcon = 17;
               break;
            case 8:
               effectIcon = 18;
               break;
            case 9:
               effectIcon = 19;
               break;
            default:
               break;
            }
         }

         actionState[attacker] = 2;
         GameCanvas.repaintAndWait(500);
         effectIcon = 0;
         // Magic attack is multiplied by skillKinds[move] before magic defence is taken off.
         // Example: magic attack 125, kind 1, magic defence 10 gives a margin of 115, and then 125
         // × 115 × 2 / 50 = 575, plus random(level × 2). Margins under 10 use the squared form
         // instead.
         if(getStat(7 + attacker * 10) * skillKinds[move] - getStat(8 + target * 10) < 10) {
            damage = getStat(7 + attacker * 10) * skillKinds[move] * getStat(7 + attacker * 10) / (getStat(8 + target * 10) * 3) + GameCanvas.random(stats[attacker * 10] * 2);
         } else {
            damage = getStat(7 + attacker * 10) * (getStat(7 + attacker * 10) * skillKinds[move] - getStat(8 + target * 10)) * 2 / (getStat(8 + target * 10) * 5) + GameCanvas.random(stats[attacker * 10] * 2);
         }

         // Only stage 30 weakens magic. Unlike the physical path, there is no floor of 1 here.
         if(stageIndex == 30) {
            damage /= 3;
         }

         lastDamage = (short)damage;
         damageSlot = (byte)(target * 3);
         GameCanvas.repaintAndWait(500);
         stats[2 + 10 * target] -= lastDamage;
         if(stats[2 + 10 * target] < 0) {
            stats[2 + 10 * target] = 0;
         }

         // These skills also hit the other party member
         if(move > 22) {
            // The second hit goes to fighter 1 - target, so with target 0 or 1 it lands on the
            // other hero. Its damage is computed against that hero's own magic defence.
            damageSlot = (byte)((1 - target) * 3);
            if(getStat(7 + attacker * 10) * skillKinds[move] - getStat(8 + (1 - target) * 10) < 10) {
               damage = getStat(7 + attacker * 10) * skillKinds[move] * getStat(7 + attacker * 10) / (getStat(8 + (1 - target) * 10) * 3) + GameCanvas.random(stats[attacker * 10] * 2);
            } else {
               damage = getStat(7 + attacker * 10) * (getStat(7 + attacker * 10) * skillKinds[move] - getStat(8 + (1 - target) * 10)) * 2 / (getStat(8 + (1 - target) * 10) * 5) + GameCanvas.random(stats[attacker * 10] * 2);
            }

            if(stageIndex == 30) {
               damage /= 3;
            }

            lastDamage = (short)damage;
            GameCanvas.repaintAndWait(500);
            stats[2 + 10 * (1 - target)] -= lastDamage;
            if(stats[2 + 10 * (1 - target)] < 0) {
               stats[2 + 10 * (1 - target)] = 0;
            }
         }
      }

      // Clearing the display fields and repainting returns the screen to the idle battle view
      // before playTurn continues.
      actionState[attacker] = 0;
      attackDirection = 0;
      damageSlot = -1;
      skillUsed = 0;
      GameCanvas.repaintAndWait(500);
   }

   /**
    * Loads the images a scene needs into TileMap.tileSet. Tile frames 0 to 6 are loaded when any
    * grid cell uses them (cell value mod 8). Frames used as event sprites are loaded after that,
    * most used first. Images are released first and System.gc is called before the event sprites
    * load, so memory is freed before new images arrive. loadMap, loadSavedGame and scene moves in
    * runScript call it.
    */
   static final void loadSceneTiles(int sceneIndex) throws Exception {
      byte[] counts = new byte[TileMap.tileSet.frameCount];
      byte[] order = new byte[TileMap.tileSet.frameCount];
      // Marks the cached scene as stale, so any comparison against it after this reload fails.
      cachedScene = -1;

      byte row;
      byte col;
      // Each frame except the last is released, and its count and identity order are reset for the
      // sort below.
      for(row = 0; row < counts.length - 1; ++row) {
         counts[row] = 0;
         order[row] = row;
         TileMap.tileSet.releaseImage(row);
      }

      boolean[] used = new boolean[8];

      for(row = 0; row <= 7; ++row) {
         used[row] = false;
      }

      for(row = 0; row < scenes[sceneIndex].height; ++row) {
         for(col = 0; col < scenes[sceneIndex].width; ++col) {
            // Grid cells choose a tile frame by their value mod 8. For example, cell values 3 and
            // 11 both mark frame 3.
            used[scenes[sceneIndex].tileGrid[col][row] % 8] = true;
         }
      }

      // Only frames 0 to 6 are loaded, so a grid that uses frame 7 marks it in used without
      // loading it here.
      for(row = 0; row <= 6; ++row) {
         if(used[row]) {
            TileMap.tileSet.loadImage(row);
         }
      }

      for(row = 0; row < scenes[sceneIndex].eventCount; ++row) {
         // Event sprites at or beyond frameCount are ignored, which keeps counts from going out of
         // range.
         if(scenes[sceneIndex].eventSprite[row] < counts.length) {
            ++counts[scenes[sceneIndex].eventSprite[row]];
         }
      }

      // Load the most used sprites first
      for(row = 0; row < counts.length - 1; ++row) {
         // Exchange sort on counts, carrying order along with it. After it runs, order[0] is the
         // frame used by the most events. Example: counts {0, 3, 1} becomes {3, 1, 0} with order
         // {1, 2, 0}.
         for(col = (byte)(row + 1); col < counts.length - 1; ++col) {
            if(counts[row] < counts[col]) {
               byte temp = counts[row];
               counts[row] = counts[col];
               counts[col] = temp;
               temp = order[row];
               order[row] = order[col];
               order[col] = temp;
            }
         }
      }

      System.gc();

      // Frames no event uses (count 0) stay unloaded.
      for(row = 0; row < counts.length; ++row) {
         if(counts[row] >= 1) {
            TileMap.tileSet.loadImage(order[row]);
         }
      }

   }

   /**
    * Returns whether every condition listed in trigger group group holds in the current scene; a
    * group with no conditions passes. The checks run only while the hero stands still (display
    * position equals hero position), so no trigger fires mid-step. Condition kinds: 1 first check
    * after arriving, 2 hero inside a rectangle, 3 faced tile, 4 event flag, 5 last stage won.
    * Unknown kinds pass.
    */
   private static final boolean meetsConditions(byte group) throws Exception {
      if(displayX == heroX && displayY == heroY) {
         for(byte i = 0; i < scenes[currentScene].triggerConditions[group].length; ++i) {
            byte cond = scenes[currentScene].triggerConditions[group][i];
            switch(scenes[currentScene].conditionKind[cond]) {
            case 1:
               // initialized holds only on the first runTriggers pass after loadMap or a scene
               // move, so kind 1 marks arrival events.
               if(!initialized) {
                  return false;
               }
               break;
            case 2:
               // The rectangle is inclusive: x from conditionArg to conditionParam2, y from
               // conditionParam to conditionParam3.
               if(heroX <= scenes[currentScene].conditionParam2[cond] && heroX >= scenes[currentScene].conditionArg[cond] && heroY <= scenes[currentScene].conditionParam3[cond] && heroY >= scenes[currentScene].conditionParam[cond]) {
                  break;
               }

               return false;
            case 3:
               // targetX and targetY are set when confirm is pressed on the map, so kind 3 fires
               // when the player faces the tile (conditionArg, conditionParam) and presses the
               // key.
               if(targetX != scenes[currentScene].conditionArg[cond]) {
                  return false;
               }

               if(targetY != scenes[currentScene].conditionParam[cond]) {
                  return false;
               }
               break;
            case 4:
               // conditionParam above 0 requires the flag set; 0 or below requires it clear.
               if(eventFlags[scenes[currentScene].conditionArg[cond]] != scenes[currentScene].conditionParam[cond] > 0) {
                  return false;
               }
               break;
            case 5:
               // pendingStage is set in onBattleKey's result screen, so kind 5 reacts to winning
               // the battle whose stage index is conditionArg.
               if(pendingStage != scenes[currentScene].conditionArg[cond]) {
                  return false;
               }
               break;
            default:
               break;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Starts each enabled trigger whose conditions hold, by index; a negative triggerFlags entry
    * disables a trigger. A script that waits for input returns false and ends the loop, and the
    * remaining triggers are checked on the next pass.
    */
   private static final void runTriggers() throws Exception {
      // Nothing new starts while a script is running or waiting for input.
      if(activeTrigger >= 0) {
         return;
      }

      byte triggerCount = scenes[currentScene].triggerCount;

      for(byte i = 0; i < triggerCount; ++i) {
         if(scenes[currentScene].triggerFlags[i] >= 0 && meetsConditions(i)) {
            activeTrigger = i;
            // The faced tile and the stage just won are used up by the first trigger that starts,
            // so later triggers in the same pass never see them.
            scriptStep = 0;
            targetX = -1;
            targetY = -1;
            pendingStage = -1;
            if(!runScript(false)) {
               return;
            }
         }
      }

   }

   /**
    * Raises each hero by at most one level when their experience reaches the next threshold. The
    * result has bit 1 set for the first hero and bit 2 for the second (1, 2 or 3). The first hero
    * gains skills 1 and 2 at levels 4 and 11. The second hero gains skills 8, 9 and 13 at levels
    * 8, 15 and 16.
    */
   private static final byte checkLevelUps() {
      byte levelUps = 0;
      // Example: the first hero at level 16 needs stats[30] of at least expTable[17] = 5303.
      if(stats[30] >= expTable[stats[0] + 1]) {
         levelUpHero((byte)0);
         levelUps = 1;
         if(stats[0] >= 4) {
            skillUnlocked[1] = 1;
         }

         if(stats[0] >= 11) {
            skillUnlocked[2] = 1;
         }
      }

      if(stats[31] >= expTable[stats[10] + 1]) {
         levelUpHero((byte)1);
         levelUps += 2;
         if(stats[10] >= 8) {
            skillUnlocked[8] = 1;
         }

         if(stats[10] >= 15) {
            skillUnlocked[9] = 1;
         }

         if(stats[10] >= 16) {
            skillUnlocked[13] = 1;
         }
      }

      return levelUps;
   }

   /**
    * result 0 is a win, 1 a loss and 2 a flight, which is also how drawBattle picks the banner.
    * Only a win gives rewards; the other two return to the map after a short pause.
    */
   private static final void settleBattle(int result) throws Exception {
      battleResult = (byte)result;
      screenState = 4;
      // Loss or flight. Any hero left at 0 life is set back to 1 before the map scene returns, so
      // the party never walks the map dead.
      if(result > 0) {
         GameCanvas.repaintAndWait(500);
         GameCanvas.scene = 1;
         if(stats[2] == 0) {
            stats[2] = 1;
         }

         if(stats[12] == 0) {
            stats[12] = 1;
         }

         GameCanvas.repaintAndWait(200);
      } else {
         // Victory: the log is built here, and screenState 4 keeps the result screen up until
         // onBattleKey sees confirm.
         activeHero = 0;
         subCursor = 0;
         battleLog = new String[10];
         logCount = 0;
         battleLog[0] = new StringBuffer().append("\u83b7\u5f97").append(expReward[stageIndex]).append("\u70b9\u7ecf\u9a8c\u503c").toString();
         stats[30] += expReward[stageIndex];
         // Experience is capped at 14745, the level 20 threshold in expTable, so a saved value
         // stays within two base-125 digits.
         if(stats[30] > 14745) {
            stats[30] = 14745;
         }

         // The second hero shares the experience only when present (partySize 1).
         if(partySize == 1) {
            stats[31] += expReward[stageIndex];
         }

         if(stats[31] > 14745) {
            stats[31] = 14745;
         }

         byte levelUps;
         // Bit 1 of the result means the first hero levelled up and 2 or more means the second
         // did, each giving one log line.
         if((levelUps = checkLevelUps()) % 2 == 1) {
            ++logCount;
            battleLog[logCount] = "\u6768\u7ee7\u5468\u5347\u7ea7";
         }

         if(levelUps >= 2) {
            ++logCount;
            battleLog[logCount] = "\u5b97\u745b\u5347\u7ea7";
         }

         // The reward packs the money (divided by 320) and the dropped item (lowest five bits)
         gold += moneyReward[stageIndex] / 320;
         if(gold > 9999) {
            gold = 9999;
         }

         ++logCount;
         battleLog[logCount] = new StringBuffer().append("\u83b7\u5f97").append(moneyReward[stageIndex] / 320).append("\u6587\u94b1").toString();
         // The item drops when the low five bits are non-zero: always above stage 18, and
         // otherwise when random(10) is below 4. Example: stage 1 pays 660: 660 / 320 = 2 coins
         // and 660 % 32 = item 20. Stage 6 pays 3200, which gives 10 coins and no item.
         if(moneyReward[stageIndex] % 32 > 0 && (stageIndex > 18 || GameCanvas.random(10) < 4)) {
            inventory[moneyReward[stageIndex] % 32]++;
            if(inventory[moneyReward[stageIndex] % 32] > 99) {
               inventory[moneyReward[stageIndex] % 32] = 99;
            }

            ++logCount;
            battleLog[logCount] = new StringBuffer().append("\u83b7\u5f97").append(itemNames[moneyReward[stageIndex] % 32]).toString();
         }

         // logCount held the index of the last line; after this it is the line count that
         // drawBattle loops over.
         ++logCount;
      }

   }

   public static final InputStream openResource(String path) throws Exception {
      InputConnection connection = null;
      InputStream input;
      try {
         connection = (InputConnection)Connector.open((new StringBuffer()).append("file://res/").append(path).toString());
         input = connection.openInputStream();
      } catch (IOException e) {
         if(connection != null) {
            connection.close();
         }

         throw e;
      }

      int count = 0;
      byte[] buf = new byte[2048];
      int read;
      // The buffer grows by 2048 bytes whenever it fills, so the next read always has room.
      // Example: a 5000-byte file grows the buffer from 2048 to 4096 to 6144 and ends with count
      // 5000.
      while((read = input.read(buf, count, buf.length - count)) != -1) {
         if((count += read) == buf.length) {
            byte[] bigger = new byte[buf.length + 2048];
            System.arraycopy(buf, 0, bigger, 0, count);
            buf = bigger;
         }
      }

      // Copying to an exact-length array keeps trailing unused capacity out of the returned
      // stream.
      byte[] exact = new byte[count];
      System.arraycopy(buf, 0, exact, 0, count);
      ByteArrayInputStream result = new ByteArrayInputStream(exact);
      input.close();
      if(connection != null) {
         connection.close();
      }

      return result;
   }

   /**
    * Unpacks one bonus of item itemIndex from itemStatBits. statKind 1 and 2 read life from bits 6
    * to 11; 3 and 4 read spirit from bits 0 to 5; 5 attack from bits 26 to 31; 6 defence from bits
    * 21 to 25; 7 magic attack; 8 magic defence from bits 16 to 19; 9 agility from bits 12 to 15.
    * Any other kind returns 0. Example: item 1 packs 134217728 = 1 << 27, so kind 5 gives 2.
    */
   static final short getStat(byte itemIndex, int statKind) {
      short value;
      switch(statKind) {
      case 1:
      case 2:
         // A full six-bit field (63) stands for 300, which the callers' max-value clamps turn into
         // a full restore.
         return (value = (short)(itemStatBits[itemIndex] >> 6 & 63)) == 63?300:value;
      case 3:
      case 4:
         return (value = (short)(itemStatBits[itemIndex] & 63)) == 63?300:value;
      case 5:
         value = (short)(itemStatBits[itemIndex] >> 26 & 63);
         break;
      case 6:
         value = (short)(itemStatBits[itemIndex] >> 21 & 31);
         break;
      case 7:
         value = (short)(itemStatBits[itemIndex] >> 20 & 1);
         // Magic attack has a single bit, worth 6. Item 19 gets 4 more whether or not the bit is
         // set.
         value = (short)(value * 6 + (itemIndex != 19?0:4));
         break;
      case 8:
         value = (short)(itemStatBits[itemIndex] >> 16 & 15);
         break;
      case 9:
         value = (short)(itemStatBits[itemIndex] >> 12 & 15);
         // An agility field of 1 means -3, which lets an item lower agility.
         if(value == 1) {
            value = -3;
         }
         break;
      default:
         return 0;
      }

      return value;
   }

   /**
    * Effective stat for stats index index. Indices 0 to 9 add the bonuses of equipment slots 0 to
    * 2, 10 to 19 add slots 3 to 5, and index % 10 picks the bonus kind. Indices above 19 (enemy
    * and experience) are returned as stored. Example: getStat(15) is the second hero's attack plus
    * the attack bonus of slots 3, 4 and 5.
    */
   static final short getStat(int index) {
      return index > 19?stats[index]:(short)(stats[index] + getStat(equipment[0 + (index < 10?0:3)], index % 10) + getStat(equipment[1 + (index < 10?0:3)], index % 10) + getStat(equipment[2 + (index < 10?0:3)], index % 10));
   }

   /**
    * Stores the canvas and loads the character and interface sprite sheets from the jar. Every
    * draw method and the resource lookups in loadMap depend on these fields, so this must run
    * first.
    */
   static final void setCanvas(GameCanvas canvas) throws Exception {
      gameCanvas = canvas;
      characterSprites = new SpriteSheet(new DataInputStream(gameCanvas.getClass().getResourceAsStream("/res/man.png")), 0);
      uiSprites = new SpriteSheet(new DataInputStream(gameCanvas.getClass().getResourceAsStream("/res/ui.png")), 0);
   }

   /**
    * Sets up a new game: two heroes enabled, three starting skills, empty inventory and equipment,
    * 150 gold, both heroes at baseStats, and no experience. Map-local flags are left for loadMap
    * to clear.
    */
   static final void resetState() {
      unlockLevel = 2;

      int idx;
      for(idx = 0; idx <= 13; ++idx) {
         skillUnlocked[idx] = 0;
      }

      // The starting skills: 4 for the first hero and 7 and 10 for the second.
      skillUnlocked[4] = 1;
      skillUnlocked[7] = 1;
      skillUnlocked[10] = 1;

      for(idx = 0; idx <= 9; ++idx) {
         eventFlags[idx] = false;
      }

      for(idx = 0; idx <= 31; ++idx) {
         inventory[idx] = 0;
      }

      for(idx = 0; idx <= 5; ++idx) {
         equipment[idx] = 0;
      }

      gold = 150;

      // The twenty base values fill both hero blocks, levels included, so the first hero starts at
      // level 16 and the second at level 10.
      for(idx = 0; idx <= 19; ++idx) {
         stats[idx] = (short)baseStats[idx];
      }

      stats[30] = 0;
      stats[31] = 0;
   }

   /**
    * Loads map mapIndex and shows progress on the loading scene (14). It reads the m resource
    * (scene count, each TileMap, hero start), then the p resource into TileMap.tileSet, then the b
    * resource into battleSprites. It then loads scene 0's images and switches to the map scene (1)
    * with all script, menu and encounter state reset. Non-negative indices come from the jar;
    * negative ones come through openResource.
    */
   static final void loadMap(byte mapIndex) throws Exception {
      mapNumber = mapIndex;
      GameCanvas.scene = 14;
      cachedScene = -1;
      // Dropping the old tile sheet before loading lets its images be collected while the new map
      // is read.
      TileMap.tileSet = null;
      loadProgress = 0;
      loadPhase = 0;
      autoSaving = false;
      GameCanvas.repaintAndWait(20);
      DataInputStream mapStream;
      if(mapIndex >= 0) {
         mapStream = new DataInputStream(gameCanvas.getClass().getResourceAsStream((new StringBuffer()).append("/res/m").append(String.valueOf(mapIndex)).append(".png").toString()));
      } else {
         mapStream = new DataInputStream(openResource((new StringBuffer()).append("m").append(String.valueOf(mapIndex)).append(".png").toString()));
      }

      loadProgress = 15;
      loadPhase = 0;
      GameCanvas.repaintAndWait(50);
      // The first two bytes of the map resource are skipped. The byte after them is the scene
      // count.
      mapStream.readByte();
      mapStream.readByte();
      sceneCount = mapStream.readByte();
      targetX = -1;
      targetY = -1;
      pendingStage = -1;
      questTitle = "\u672a\u77e5\u4efb\u52a1";
      scenes = new TileMap[sceneCount];

      for(byte idx = 0; idx < sceneCount; ++idx) {
         scenes[idx] = new TileMap();
         scenes[idx].load(mapStream, idx);
      }

      heroX = mapStream.readByte();
      heroY = mapStream.readByte();
      mapStream.close();
      displayX = heroX;
      displayY = heroY;
      moveDirection = 0;
      // The start position becomes scene 0's origin, as every later position change also updates
      // the scene's origin.
      scenes[0].originX = heroX;
      scenes[0].originY = heroY;
      System.gc();
      loadProgress = 25;
      loadPhase = 1;
      GameCanvas.repaintAndWait(25);
      DataInputStream tileStream;
      if(mapIndex >= 0) {
         tileStream = new DataInputStream(gameCanvas.getClass().getResourceAsStream((new StringBuffer()).append("/res/p").append(String.valueOf(mapIndex)).append(".png").toString()));
      } else {
         tileStream = new DataInputStream(openResource((new StringBuffer()).append("p").append(String.valueOf(mapIndex)).append(".png").toString()));
      }

      loadProgress = 50;
      loadPhase = 1;
      GameCanvas.repaintAndWait(50);
      currentScene = 0;
      TileMap.tileSet = new SpriteSheet(tileStream, 3);

      // Flags 10 and up belong to a single map and start cleared on each map. Flags 0 to 9 carry
      // over.
      for(int idx = 10; idx <= 63; ++idx) {
         eventFlags[idx] = false;
      }

      loadProgress = 65;
      loadPhase = 2;
      GameCanvas.repaintAndWait(50);
      DataInputStream battleStream;
      if(mapIndex >= 0) {
         battleStream = new DataInputStream(gameCanvas.getClass().getResourceAsStream((new StringBuffer()).append("/res/b").append(String.valueOf(mapIndex)).append(".png").toString()));
      } else {
         battleStream = new DataInputStream(openResource((new StringBuffer()).append("b").append(String.valueOf(mapIndex)).append(".png").toString()));
      }

      loadProgress = 95;
      loadPhase = 2;
      GameCanvas.repaintAndWait(25);
      battleSprites = new SpriteSheet(battleStream, 0);
      loadProgress = 100;
      loadPhase = -1;
      GameCanvas.repaintAndWait(50);
      System.gc();
      // The hero always starts in scene 0, so only scene 0's images are loaded now. Scene moves
      // load the others.
      loadSceneTiles(0);
      GameCanvas.scene = 1;
      subMenu = 0;
      itemCursor = 0;
      uiMode = 0;
      // No trigger running and no dialog page, so the first map key press walks or opens a menu.
      activeTrigger = -1;
      scriptStep = -1;
      scrollOffset = -1;
      cachedOriginX = -1;
      cachedOriginY = -1;
      cachedScene = -1;
      // Starting at -1 guarantees the first steps after a load cannot meet an encounter, since
      // random(6) must fall below this counter.
      moveCounter = -1;
      // Lets kind-1 arrival conditions pass on the first trigger check of the new map.
      initialized = true;
   }

   /**
    * Battle key handler. Keys are ignored while an action plays (negative screenState). In the
    * code, -1 to -4 move up, down, left and right, -5 and -6 confirm, and -7 goes back. Confirm on
    * the action menu, skill list, item list or target screen ends in playTurn. Confirm on the
    * result screen returns to the map.
    */
   static final void onBattleKey(int key) throws Exception {
      if(screenState < 0) {
         return;
      }

      switch(screenState) {
      case 0:
         switch(key) {
         // Confirm acts on the highlighted direction: up (row 0) attacks the enemy, left (1) opens
         // skills, down (2) opens items, right (3) flees.
         case -6:
         case -5:
            switch(menuRow) {
            case 0:
               playTurn(activeHero, (byte)2, (byte)0);
               return;
            case 1:
               screenState = 1;
               menuIndex = 0;
               return;
            case 2:
               screenState = 2;
               menuIndex = 0;
               return;
            case 3:
               settleBattle(2);
               return;
            default:
               return;
            }
         case -4:
            // Each arrow selects a row directly. The rows match the layout drawActionMenu draws:
            // up, left, down and right of the centre.
            menuRow = 3;
            return;
         case -3:
            menuRow = 1;
            return;
         case -2:
            menuRow = 2;
            return;
         case -1:
            menuRow = 0;
            return;
         default:
            return;
         }
      case 1:
         switch(key) {
         case -7:
            screenState = 0;
            return;
         case -6:
         case -5:
            // Skills the hero cannot pay for do nothing. drawBattle has already greyed them out.
            if(skillCosts[selectedSkill] > stats[4 + activeHero * 10]) {
               return;
            }

            // Healing skills 10 to 13 ask which hero to target. All other skills go straight at
            // the enemy (fighter 2).
            if(selectedSkill >= 10 && selectedSkill <= 13) {
               screenState = 3;
               subCursor = 0;
               return;
            }

            playTurn(activeHero, (byte)2, selectedSkill);
            return;
         case -2:
            ++menuIndex;
            return;
         case -1:
            --menuIndex;
            return;
         default:
            return;
         }
      case 2:
         switch(key) {
         case -7:
            screenState = 0;
            return;
         case -6:
         case -5:
            // drawBattle sets menuIndex to -1 when the list is empty.
            if(menuIndex == -1) {
               return;
            }

            // With two heroes, the player picks who gets the item. With one hero, hero 0 is the
            // target without asking.
            if(partySize == 1) {
               screenState = 3;
               subCursor = 0;
               return;
            }

            playTurn(activeHero, (byte)0, selectedSkill);
            return;
         // Right opens the item's detail panel on the map scene. Its back or confirm keys return
         // to battle because pendingMode is 0.
         case -4:
            GameCanvas.scene = 1;
            uiMode = 10;
            pendingMode = 0;
            pendingItem = (byte)(-selectedSkill);
            return;
         case -2:
            ++menuIndex;
            return;
         case -1:
            --menuIndex;
            return;
         default:
            return;
         }
      case 3:
         switch(key) {
         case -7:
            // A positive selectedSkill came from the skill list and a negative one from the item
            // list, so back returns to the list it came from.
            if(selectedSkill > 0) {
               screenState = 1;
            } else {
               screenState = 2;
            }

            return;
         case -6:
         case -5:
            playTurn(activeHero, subCursor, selectedSkill);
            return;
         case -4:
         // Up and right pick hero 1 only when two heroes fight. Left and down always pick hero 0.
         // drawBattle moves its pointer to match.
         case -1:
            if(partySize == 1) {
               subCursor = 1;
            }

            return;
         case -3:
         case -2:
            subCursor = 0;
            return;
         default:
            return;
         }
      case 4:
         switch(key) {
         case -6:
         case -5:
            GameCanvas.scene = 1;
            // Records the won stage and checks triggers once, so kind-5 conditions can start a
            // script right after the battle.
            pendingStage = stageIndex;
            runTriggers();
            GameCanvas.repaintAndWait(200);
            return;
         default:
            return;
         }
      default:
         break;
      }
   }

   /**
    * Key handler for the map and every map menu, switched on uiMode. In walking mode it moves the
    * hero, rolls encounters and runs triggers. While a script waits, it advances dialog and
    * confirmation steps. The other modes move menu cursors, equip and use items, cast healing
    * skills, trade, or save. Several modes read state written by the last draw, such as
    * visibleItems and the selectedItem set by drawCharacterMenu.
    */
   static final void onMenuKey(int key) throws Exception {
      switch(uiMode) {
      case 0:
         // With no trigger active the keys control the hero. Otherwise they answer the step the
         // script is waiting on.
         if(activeTrigger < 0) {
            int moved = 0;
            switch(key) {
            case -7:
               uiMode = 2;
               subMenu = 0;
               break;
            case -6:
               uiMode = 1;
               subMenu = 0;
               break;
            case -5:
               // The faced tile is one step in the facing direction. Example: at x 5 facing right
               // (4) it is x 6, and at y 3 facing up (2) it is y 2.
               targetX = (byte)(heroX + (moveDirection != 0?0:-1) + (moveDirection != 4?0:1));
               targetY = (byte)(heroY + (moveDirection != 2?0:-1) + (moveDirection != 6?0:1));
               break;
            case -4:
               // A blocked step still turns the hero and plays the pause, but it does not advance
               // the encounter counter.
               if(scenes[currentScene].isWalkable(heroX + 1, heroY)) {
                  ++heroX;
                  ++moveCounter;
                  moved = 1;
               }

               // The odd mid-step frame is drawn with the new origin during the 200 ms pause. The
               // even standing frame is set after it, and only then does the display position
               // catch up.
               moveDirection = 5;
               scenes[currentScene].originX = heroX;
               scenes[currentScene].originY = heroY;
               GameCanvas.repaintAndWait(200);
               moveDirection = 4;
               displayX = heroX;
               break;
            case -3:
               if(scenes[currentScene].isWalkable(heroX - 1, heroY)) {
                  --heroX;
                  ++moveCounter;
                  moved = 1;
               }

               moveDirection = 1;
               scenes[currentScene].originX = heroX;
               scenes[currentScene].originY = heroY;
               GameCanvas.repaintAndWait(200);
               moveDirection = 0;
               displayX = heroX;
               break;
            case -2:
               if(scenes[currentScene].isWalkable(heroX, heroY + 1)) {
                  ++heroY;
                  ++moveCounter;
                  moved = 1;
               }

               moveDirection = 7;
               scenes[currentScene].originX = heroX;
               scenes[currentScene].originY = heroY;
               GameCanvas.repaintAndWait(200);
               moveDirection = 6;
               displayY = heroY;
               break;
            case -1:
               if(scenes[currentScene].isWalkable(heroX, heroY - 1)) {
                  --heroY;
                  ++moveCounter;
                  moved = 1;
               }

               moveDirection = 3;
               scenes[currentScene].originX = heroX;
               scenes[currentScene].originY = heroY;
               GameCanvas.repaintAndWait(200);
               moveDirection = 2;
               displayY = heroY;
               break;
            default:
               break;
            }

            // Random encounter after enough steps, or a forced one
            if(GameCanvas.forcedEncounterCount >= 3 || GameCanvas.random(6) < moveCounter && moved != 0) {
               // Resetting to -5 keeps encounters away for the next few steps after this one.
               moveCounter = -5;
               byte encounterCount = scenes[currentScene].encounterCount;
               if(GameCanvas.forcedEncounterCount >= 3) {
                  // With '*' as the last key, a forced encounter is skipped.
                  if(GameCanvas.lastKey == GameCanvas.KEY_STAR) {
                     return;
                  }

                  // A forced encounter draws from the first encounter entry only, and clears the
                  // force counter.
                  encounterCount = 1;
                  GameCanvas.forcedEncounterCount = 0;
               }

               if(encounterCount > 0) {
                  byte encounter = (byte)GameCanvas.random(encounterCount);
                  startBattle(scenes[currentScene].encounterStage[encounter], scenes[currentScene].encounterSprite[encounter]);
                  return;
               }
            }

            // The arrival flag lives through exactly one trigger pass after a load or scene move,
            // then falls back to false.
            if(initialized) {
               runTriggers();
               initialized = false;
            } else {
               runTriggers();
            }

            return;
         } else {
            // The step waiting for input is the entity at the current scriptStep of the active
            // trigger. Its kind decides which keys continue the script.
            switch(scenes[currentScene].entityKind[scenes[currentScene].triggerScripts[activeTrigger][scriptStep]]) {
            case 6: {
               if(key != -5 && key != -6) {
                  return;
               }

               byte textIndex = scenes[currentScene].entityText[scenes[currentScene].triggerScripts[activeTrigger][scriptStep]];
               // stringEnd is inclusive, hence the + 1 in substring.
               String text = scenes[currentScene].text.substring(scenes[currentScene].stringStart[textIndex], scenes[currentScene].stringEnd[textIndex] + 1);
               // entityArg 1 or 2 puts a fixed speaker label before the line. Other values show
               // the text alone.
               if(scenes[currentScene].entityArg[scenes[currentScene].triggerScripts[activeTrigger][scriptStep]] == 1) {
                  text = (new StringBuffer(text)).insert(0, "\u6768\u7ee7\u5468\uff1a").toString();
               }

               if(scenes[currentScene].entityArg[scenes[currentScene].triggerScripts[activeTrigger][scriptStep]] == 2) {
                  text = (new StringBuffer(text)).insert(0, "\u5b97\u745b\uff1a").toString();
               }

               // One scroll position per 18 characters after the first. Example: a 40-character
               // text gives (40 - 1) / 18 = 2, so two presses scroll and the third moves to the
               // next step.
               byte lines = (byte)((text.length() - 1) / 18);
               // lastKey -11 skips straight to the next step whatever page is showing.
               if(GameCanvas.lastKey == -11 || scrollOffset >= lines) {
                  runScript(true);
                  return;
               }

               ++scrollOffset;
               return;
            }
            case 7:
               if(key != -5 && key != -6) {
                  return;
               }

               runScript(true);
               return;
            case 8:
               if(key != -5 && key != -6) {
                  return;
               }

               runScript(true);
               return;
            default:
               return;
            }
         }
      case 1:
         switch(key) {
         case -7:
            if(subMenu >= 0) {
               uiMode = 0;
            }

            return;
         case -6:
         case -5:
            if(subMenu == 0) {
               uiMode = 0;
            }

            // Save row: message -1 shows while saving, then -2 on success or -3 on failure. After
            // the final pause the menu closes.
            if(subMenu == 1) {
               subMenu = -1;
               GameCanvas.repaintAndWait(100);
               subMenu = (byte)(saveGame(mapNumber)?-2:-3);
               GameCanvas.repaintAndWait(200);
               uiMode = 0;
            }

            // Leaves for scene 11, the scene drawSplash hands over to once it finishes.
            if(subMenu == 2) {
               cachedScene = -1;
               titleCursor = 0;
               GameCanvas.scene = 11;
            }

            return;
         case -2:
            if(subMenu < 2 && subMenu >= 0) {
               ++subMenu;
            }

            return;
         case -1:
            if(subMenu > 0) {
               --subMenu;
            }

            return;
         default:
            return;
         }
      case 2:
         switch(key) {
         case -7:
            uiMode = 0;
            return;
         case -6:
         case -5:
            // Rows 0 to 3 open status (uiMode 3), skills (6), items (4) and quest (8). Skills and
            // items also reset their list cursor.
            if(subMenu == 0) {
               uiMode = 3;
               subMenu = 0;
            }

            if(subMenu == 1) {
               uiMode = 6;
               subMenu = 0;
               itemCursor = 0;
            }

            if(subMenu == 2) {
               uiMode = 4;
               subMenu = 0;
               itemCursor = 0;
            }

            if(subMenu == 3) {
               uiMode = 8;
            }

            return;
         case -2:
            if(subMenu < 3) {
               ++subMenu;
            }

            return;
         case -1:
            if(subMenu > 0) {
               --subMenu;
            }

            return;
         default:
            return;
         }
      case 3:
         switch(key) {
         case -7:
            uiMode = 2;
            subMenu = 0;
            return;
         case -6:
         case -5:
            // The status pages form a 2 × 2 grid: even pages hold stats and odd pages hold the
            // second hero. Confirm swaps stats and equipment for the same hero: 0 ↔ 2 and 1 ↔ 3.
            subMenu = (byte)(subMenu % 2 != 0?4 - subMenu:2 - subMenu);
            return;
         case -4:
            // Moving to the second hero's pages needs both heroes enabled.
            if(subMenu == 0 && unlockLevel == 2) {
               subMenu = 1;
            }

            if(subMenu == 2 && unlockLevel == 2) {
               subMenu = 3;
            }

            return;
         case -3:
            if(subMenu == 1) {
               subMenu = 0;
            }

            if(subMenu == 3) {
               subMenu = 2;
            }

            return;
         case -2:
            if(subMenu == 0) {
               subMenu = 2;
            }

            if(subMenu == 1) {
               subMenu = 3;
            }

            return;
         case -1:
            if(subMenu == 2) {
               subMenu = 0;
            }

            if(subMenu == 3) {
               subMenu = 1;
            }

            return;
         default:
            return;
         }
      case 4:
         switch(key) {
         case -7:
            uiMode = 2;
            subMenu = 2;
            return;
         case -6:
         case -5:
            // subMenu is the category tab here. With items in the list, confirm opens the give-to
            // panel for the highlighted one, with the first hero preselected.
            if(visibleItems.length != 0) {
               uiMode = 5;
               scrollOffset = 0;
               selectedItem = visibleItems[itemCursor];
            }

            return;
         case -4:
            if(subMenu < 3) {
               ++subMenu;
               itemCursor = 0;
            }

            return;
         case -3:
            if(subMenu > 0) {
               --subMenu;
               itemCursor = 0;
            }

            return;
         case -2:
            if(itemCursor < visibleItems.length - 1) {
               ++itemCursor;
            }

            return;
         case -1:
            if(itemCursor > 0) {
               --itemCursor;
            }

            return;
         default:
            return;
         }
      case 5:
         switch(key) {
         case -7:
            uiMode = 4;
            return;
         case -6:
         case -5:
            // Category 3 (medicine) adds the item's life and spirit to the chosen hero, clamped to
            // their max.
            if(subMenu == 3) {
               stats[2 + 10 * scrollOffset] += getStat(selectedItem, 1);
               stats[4 + 10 * scrollOffset] += getStat(selectedItem, 3);
               if(stats[2 + 10 * scrollOffset] > stats[1 + 10 * scrollOffset]) {
                  stats[2 + 10 * scrollOffset] = stats[1 + 10 * scrollOffset];
               }

               if(stats[4 + 10 * scrollOffset] > stats[3 + 10 * scrollOffset]) {
                  stats[4 + 10 * scrollOffset] = stats[3 + 10 * scrollOffset];
               }
            } else {
               // Equipment swaps into the chosen hero's slot for this category. The previous item,
               // or item 0 for an empty slot, goes back to the inventory.
               byte slot = (byte)(subMenu + 3 * scrollOffset);
               inventory[equipment[slot]]++;
               equipment[slot] = selectedItem;
            }

            // One is used either way. When the count reaches 0 the list is shown again, with the
            // cursor reset because the item has left it.
            inventory[selectedItem]--;
            if(inventory[selectedItem] == 0) {
               uiMode = 4;
               itemCursor = 0;
            }

            return;
         case -2:
            // The second hero can be chosen for clothes, shoes and medicine. Weapons (category 0)
            // always go to the first hero, matching drawItemPanel's single-name box for weapons.
            if(scrollOffset == 0 && subMenu > 0 && unlockLevel == 2) {
               ++scrollOffset;
            }

            return;
         case -1:
            if(scrollOffset > 0) {
               --scrollOffset;
            }

            return;
         default:
            return;
         }
      case 6:
         switch(key) {
         case -7:
            uiMode = 2;
            subMenu = 1;
            return;
         case -5:
            // Only healing skills 10 to 13 can be cast from this menu, and only when hero subMenu
            // has the spirit for them. selectedItem is the skill under the cursor, set by
            // drawCharacterMenu.
            if(selectedItem >= 10 && selectedItem <= 13 && skillCosts[selectedItem] <= stats[4 + subMenu * 10]) {
               uiMode = 7;
               sideIndex = 0;
            }

            return;
         case -4:
            // subMenu selects whose skills are listed. The second hero's list is available only
            // when both heroes are enabled.
            if(unlockLevel == 2) {
               subMenu = 1;
               itemCursor = 0;
            }

            return;
         case -3:
            subMenu = 0;
            itemCursor = 0;
            return;
         case -2:
            // No bounds here. drawCharacterMenu clamps itemCursor to the list on the next draw.
            ++itemCursor;
            return;
         case -1:
            --itemCursor;
            return;
         default:
            return;
         }
      case 7:
         switch(key) {
         case -7:
            uiMode = 6;
            return;
         case -5: {
            int healTwentieths = 0;
            if(selectedItem == 10) {
               healTwentieths = 4;
            }

            if(selectedItem == 11) {
               healTwentieths = 16;
            }

            if(selectedItem == 12) {
               healTwentieths = 7;
            }

            if(selectedItem == 13) {
               healTwentieths = 12;
            }

            // Outside battle it heals max life × healTwentieths / 20: 4/20 for 10, 16/20 for 11, and
            // for both heroes 7/20 for 12 and 12/20 for 13. drawSkillDetail previews the same
            // numbers and must stay in step.
            short hp1 = (short)(stats[2] + stats[1] * healTwentieths / 20);
            short hp2 = (short)(stats[12] + stats[11] * healTwentieths / 20);
            if(hp1 > stats[1]) {
               hp1 = stats[1];
            }

            if(hp2 > stats[11]) {
               hp2 = stats[11];
            }

            // Skills 10 and 11 heal the picked hero. Skills 12 and 13 heal both.
            if(selectedItem <= 11) {
               if(sideIndex == 0) {
                  stats[2] = hp1;
               } else {
                  stats[12] = hp2;
               }
            } else {
               stats[2] = hp1;
               stats[12] = hp2;
            }

            // The cost comes out of the second hero's spirit, and that hero's skill list is where
            // 10 to 13 appear.
            stats[14] -= skillCosts[selectedItem];
            uiMode = 6;
            return;
         }
         case -2:
            sideIndex = 1;
            return;
         case -1:
            sideIndex = 0;
            return;
         default:
            return;
         }
      case 8:
         switch(key) {
         case -7:
            uiMode = 2;
            subMenu = 3;
            return;
         case -5:
            uiMode = 2;
            subMenu = 3;
            return;
         default:
            return;
         }
      case 9:
         switch(key) {
         // Leaving a shop continues the script that opened it, since script kind 14 stopped to
         // wait for the shop.
         case -7:
            uiMode = 0;
            runScript(true);
            return;
         case -6:
         case -5:
            if(visibleItems.length == 0) {
               return;
            }

            selectedItem = visibleItems[itemCursor];
            if(subMenu == 4) {
               // subMenu 4 is the pawnshop, which buys one of the highlighted item at half price,
               // capped at 9999 gold.
               gold += itemPrices[selectedItem] / 2;
               if(gold > 9999) {
                  gold = 9999;
               }

               inventory[selectedItem]--;
               // When the last one is sold, the list shrinks and the cursor is reset.
               if(inventory[selectedItem] == 0) {
                  itemCursor = 0;
               }

               return;
            }

            // Buying needs enough gold and fewer than 99 held. Otherwise the key does nothing.
            if(itemPrices[selectedItem] <= gold && inventory[selectedItem] < 99) {
               gold -= itemPrices[selectedItem];
               inventory[selectedItem]++;
            }

            return;
         // Right shows the highlighted item's details. Its keys lead back to the shop because
         // pendingMode is 1.
         case -4:
            uiMode = 10;
            pendingMode = 1;
            pendingItem = visibleItems[itemCursor];
            return;
         case -2:
            if(itemCursor < visibleItems.length - 1) {
               ++itemCursor;
            }

            return;
         case -1:
            if(itemCursor > 0) {
               --itemCursor;
            }

            return;
         default:
            return;
         }
      case 10:
         switch(key) {
         case -7:
         case -6:
         case -5:
            // From a shop the panel returns to the shop. From battle it switches back to the
            // battle scene.
            if(pendingMode == 1) {
               uiMode = 9;
               return;
            }

            GameCanvas.scene = 2;
            uiMode = 0;
            return;
         default:
            return;
         }
      default:
         break;
      }
   }

   /**
    * Restores the save in the "xzcSave" store. Record 1's first byte mod 100 chooses the map,
    * which loadMap reads fresh. Party, inventory, skills and flags are then overlaid from record
    * 1. Saves below 100 also restore scene, position and the full flag set, and replace every
    * scene's grid and event arrays from record 3. Life and spirit come back full. Load failures
    * show the failure panel (scene 15). A missing record 2 or 3 returns early with the fresh map
    * state.
    */
   static final void loadSavedGame() {
      if(!GameCanvas.hasRecordStore("xzcSave")) {
         return;
      }

      RecordStore store = null;

      byte[] record;
      try {
         store = RecordStore.openRecordStore("xzcSave", false);
         record = store.getRecord(1);
         // Autosaves store mapNumber + 101, so mod 100 gives the next map. Example: finishing map
         // 3 saves 104 and loads map 4. Manual saves store mapNumber itself.
         loadMap((byte)(record[0] % 100));
      } catch (Exception e) {
         e.printStackTrace();
         // Scene 15 with loadProgress -1 is the failure panel drawn by drawNetworkNotice.
         GameCanvas.scene = 15;
         loadProgress = -1;
         GameCanvas.repaintAndWait(50);

         try {
            store.closeRecordStore();
         } catch (Exception closeError) {
         }

         synchronized(gameCanvas) {
            if(GameCanvas.keyPolled) {
               GameCanvas.lastKey = -1000;
            }
         }

         return;
      }

      // Records below 100 also keep the position and the map state
      if(record[0] < 100) {
         currentScene = record[1];
         heroX = record[2];
         heroY = record[3];

         for(int idx = 0; idx < 64; ++idx) {
            eventFlags[idx] = record[103 + idx] == 1;
         }
      } else {
         // Autosaves restore only flags 0 to 8 and keep the fresh map's position and scene.
         for(int idx = 0; idx < 9; ++idx) {
            eventFlags[idx] = record[103 + idx] == 1;
         }
      }

      unlockLevel = record[4];
      // Each number is hi × 125 + lo from two bytes. Example: gold 150 was saved as 1 and 25,
      // giving 1 × 125 + 25 = 150.
      gold = (short)(record[6] * 125 + record[7]);

      for(int idx = 0; idx < 20; ++idx) {
         stats[idx] = (short)(record[8 + idx * 2] * 125 + record[8 + idx * 2 + 1]);
      }

      stats[30] = (short)(record[48] * 125 + record[49]);
      stats[31] = (short)(record[50] * 125 + record[51]);
      // Current life and spirit are not taken from the save; both heroes come back at their max
      // values.
      stats[2] = stats[1];
      stats[4] = stats[3];
      stats[12] = stats[11];
      stats[14] = stats[13];

      // Item 0 is "none" and is not kept: byte 51 is the low digit of stats[31].
      for(int idx = 1; idx < 32; ++idx) {
         inventory[idx] = record[51 + idx];
      }

      for(int idx = 0; idx < 6; ++idx) {
         equipment[idx] = record[83 + idx];
      }

      for(int idx = 0; idx < 14; ++idx) {
         skillUnlocked[idx] = record[89 + idx];
      }

      try {
         // getRecord throws when record 2 is missing, which ends the load through the catch below.
         store.getRecord(2);
         questTitle = "\u672a\u77e5\u4efb\u52a1";
         if(record[0] < 100) {
            byte[] sceneData = store.getRecord(3);
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(sceneData);
            DataInputStream dataIn = new DataInputStream(bytesIn);

            // Must read in the same order saveGame writes: per scene, the grid row by row, then
            // the three event arrays. sceneCount comes from the loadMap call above, so the map
            // must match the one saved.
            for(int idx = 0; idx < sceneCount; ++idx) {
               for(byte row = 0; row < scenes[idx].height; ++row) {
                  for(byte col = 0; col < scenes[idx].width; ++col) {
                     scenes[idx].tileGrid[col][row] = dataIn.readByte();
                  }
               }

               dataIn.readFully(scenes[idx].eventSprite);
               dataIn.readFully(scenes[idx].eventActive);
               dataIn.readFully(scenes[idx].triggerFlags);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();

         try {
            store.closeRecordStore();
         } catch (Exception closeError) {
         }

         return;
      }

      // The display position and the scene origin must match the restored position, or
      // meetsConditions would treat the hero as mid-step.
      displayX = heroX;
      displayY = heroY;
      moveDirection = 4;
      scenes[currentScene].originX = heroX;
      scenes[currentScene].originY = heroY;

      try {
         loadSceneTiles(currentScene);
      } catch (Exception e) {
      }

      try {
         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Runs one hero action and then, once every hero has acted, the enemy's reply. The battle ends
    * through settleBattle when the enemy's life reaches 0 (a win) or either hero's life does (a
    * loss). Otherwise the menu comes back for the next hero.
    */
   static final void playTurn(byte attacker, byte target, byte move) throws Exception {
      // A negative screenState makes onBattleKey ignore keys while the action plays.
      screenState = -1;
      resolveAttack(attacker, target, move);
      menuRow = 0;
      // The enemy's death is checked right after each hero action, so a killed enemy never gets
      // its turn.
      if(stats[22] <= 0) {
         settleBattle(0);
         return;
      }

      // activeHero runs 0, then 1 when a second hero is present, then 2 for the enemy. Example:
      // with one hero, 0 becomes 1, which passes partySize 0, so the enemy moves next.
      ++activeHero;
      if(activeHero > partySize) {
         activeHero = 2;
      } else {
         subCursor = activeHero;
      }

      // The enemy's turn
      if(activeHero == 2) {
         // The enemy targets a random hero. Depending on random(2), it either makes a plain attack
         // or uses the skill index stored in enemySkills for this stage; an entry of 0 is the plain
         // attack as well.
         resolveAttack(2, GameCanvas.random(partySize + 1), GameCanvas.random(2) != 0?0:enemySkills[stageIndex]);
         // Either hero at 0 life loses the battle, checked only after the enemy's move.
         if(stats[12] <= 0 || stats[2] <= 0) {
            settleBattle(1);
            return;
         }

         activeHero = 0;
         subCursor = 0;
      }

      screenState = 0;
   }

   /**
    * Lists the item indices from from to to inclusive, in ascending order. With includeEmpty false
    * it keeps only items held; with true it keeps every index. It counts first so the array has
    * exactly the right length. Example: counts 2, 0 and 1 for items 20, 21 and 22 give {20, 22}.
    */
   static final byte[] getOwnedItems(int from, int to, boolean includeEmpty) {
      byte count = 0;

      int idx;
      for(idx = from; idx <= to; ++idx) {
         if(inventory[idx] > 0 || includeEmpty) {
            ++count;
         }
      }

      byte[] owned = new byte[count];
      byte pos = 0;

      for(idx = from; idx <= to; ++idx) {
         if(inventory[idx] > 0 || includeEmpty) {
            owned[pos] = (byte)idx;
            ++pos;
         }
      }

      return owned;
   }

   /**
    * Runs the active trigger's script from scriptStep, first moving past the current step when
    * advance is true. Each step is an entity index whose entityKind says what to do. Instant kinds
    * run and the loop goes on. Dialog, shop and halt kinds, the end of a chapter, and scene moves
    * return early and leave the script where it is. Returns false when the script stops to wait or
    * the game leaves the map. Returns true when the trigger has ended, including a scene move.
    */
   private static final boolean runScript(boolean advance) throws Exception {
      if(advance) {
         ++scriptStep;
      }

      while(scriptStep < scenes[currentScene].triggerScripts[activeTrigger].length) {
         byte entry = scenes[currentScene].triggerScripts[activeTrigger][scriptStep];
         // A dialog step always starts on its first page.
         scrollOffset = 0;
         switch(scenes[currentScene].entityKind[entry]) {
         case 1:
            // End of chapter: autosave and load the next map
            if(mapNumber == 10) {
               cachedScene = -1;
               titleCursor = 0;
               GameCanvas.scene = 11;
               return false;
            }

            // Kind 1 ends the chapter: autosave as mapNumber + 101, fade out, show the loading
            // screen while fading the darkness back, then load the next map. A failed load shows
            // the failure panel.
            moveCounter = -5;
            autoSaving = true;
            GameCanvas.repaintAndWait(300);
            saveGame((byte)(mapNumber + 101));
            autoSaving = false;
            fadeStep = 1;

            // fadeStep 1 to 4 darkens the screen in four 100 ms frames, reaching full black at 4.
            while(fadeStep <= 4) {
               GameCanvas.repaintAndWait(100);
               ++fadeStep;
            }

            fadeStep = 0;
            cachedScene = -1;

            try {
               loadProgress = 0;
               loadPhase = 0;
               GameCanvas.scene = 14;
               cachedScene = -1;
               TileMap.tileSet = null;
               fadeStep = 4;

               // Counting back from 4 to 0 on the loading scene lifts the darkness over it.
               while(fadeStep >= 0) {
                  GameCanvas.repaintAndWait(100);
                  --fadeStep;
               }

               loadMap((byte)(mapNumber + 1));
            } catch (Exception e) {
               GameCanvas.scene = 15;
               loadProgress = -1;
               GameCanvas.repaintAndWait(50);
            }

            GameCanvas.repaintAndWait(10);
            return false;
         case 2:
            // Kind 2 sets flag entityArg when entityParam is non-zero and clears it otherwise.
            eventFlags[scenes[currentScene].entityArg[entry]] = scenes[currentScene].entityParam[entry] != 0;
            break;
         case 3: {
            moveCounter = -5;
            byte prevScene = currentScene;
            // Moves the hero to scene entityArg at (entityParam, entityParam2), facing entityText.
            // These fields belong to the old scene, hence prevScene.
            currentScene = scenes[prevScene].entityArg[entry];
            heroX = scenes[prevScene].entityParam[entry];
            heroY = scenes[prevScene].entityParam2[entry];
            displayX = heroX;
            displayY = heroY;
            moveDirection = scenes[prevScene].entityText[entry];
            // Scene arrival counts as arriving for kind-1 conditions, and the new scene's images
            // are loaded before anything is drawn.
            initialized = true;
            loadSceneTiles(currentScene);
            scenes[scenes[prevScene].entityArg[entry]].originX = heroX;
            scenes[scenes[prevScene].entityArg[entry]].originY = heroY;
            activeTrigger = -1;
            // Moving within the same scene does not check that scene's triggers again.
            if(prevScene != currentScene) {
               runTriggers();
            }

            GameCanvas.repaintAndWait(200);
            return true;
         }
         case 4: {
            byte targetXValue = scenes[currentScene].entityArg[entry];
            byte targetYValue = scenes[currentScene].entityParam[entry];
            GameCanvas.repaintAndWait(200);

            // Kind 4 walks the hero to (entityArg, entityParam), first along x and then along y,
            // one tile per 400 ms with a mid-step frame. The step is +1 or -1 from dividing the
            // distance by its absolute value.
            while(heroX != targetXValue) {
               moveDirection = (byte)(heroX <= targetXValue?5:1);
               heroX += (targetXValue - heroX) / Math.abs(targetXValue - heroX);
               scenes[currentScene].originX = heroX;
               scenes[currentScene].originY = heroY;
               GameCanvas.repaintAndWait(200);
               moveDirection = (byte)(moveDirection != 1?4:0);
               displayX = heroX;
               GameCanvas.repaintAndWait(200);
            }

            while(heroY != targetYValue) {
               moveDirection = (byte)(heroY <= targetYValue?7:3);
               heroY += (targetYValue - heroY) / Math.abs(targetYValue - heroY);
               scenes[currentScene].originX = heroX;
               scenes[currentScene].originY = heroY;
               GameCanvas.repaintAndWait(200);
               moveDirection = (byte)(moveDirection != 3?6:2);
               displayY = heroY;
               GameCanvas.repaintAndWait(200);
            }
            break;
         }
         // Kinds 6, 7 and 8 wait for confirm. onMenuKey reads the same step and calls
         // runScript(true) to continue.
         case 6:
            scrollOffset = 0;
            GameCanvas.repaintAndWait(200);
            return false;
         case 7:
            scrollOffset = 0;
            GameCanvas.repaintAndWait(200);
            return false;
         case 8:
            scrollOffset = 0;
            GameCanvas.repaintAndWait(200);
            return false;
         case 9:
            // Kind 9 sets grid cell (entityArg, entityParam) to entityParam2.
            scenes[currentScene].tileGrid[scenes[currentScene].entityArg[entry]][scenes[currentScene].entityParam[entry]] = scenes[currentScene].entityParam2[entry];
            GameCanvas.repaintAndWait(200);
            break;
         case 10:
            // Kinds 10 and 11 change an event's sprite or its active value. The scene is marked
            // stale so the change appears.
            scenes[currentScene].eventSprite[scenes[currentScene].entityArg[entry]] = scenes[currentScene].entityParam[entry];
            cachedScene = -1;
            GameCanvas.repaintAndWait(200);
            break;
         case 11:
            scenes[currentScene].eventActive[scenes[currentScene].entityArg[entry]] = scenes[currentScene].entityParam[entry];
            cachedScene = -1;
            // When entity entry + 1 is also kind 11, the repaint is skipped, so a run of such
            // changes is drawn once.
            if(scenes[currentScene].triggerScripts[activeTrigger].length == entry + 1) {
               GameCanvas.repaintAndWait(200);
               break;
            }

            if(scenes[currentScene].entityKind[entry + 1] != 11) {
               GameCanvas.repaintAndWait(200);
            }
            break;
         case 12:
            // Arguments from 40 up give money, the others an item
            if(scenes[currentScene].entityArg[entry] >= 40) {
               // Example: entityArg 45 gives (45 - 40) × 10 = 50 gold. Lower values add one of
               // item entityArg, up to 99.
               gold += (scenes[currentScene].entityArg[entry] - 40) * 10;
               break;
            }

            if(inventory[scenes[currentScene].entityArg[entry]] < 99) {
               inventory[scenes[currentScene].entityArg[entry]]++;
            }
            break;
         case 13:
            // The battle starts and the script continues at once. Its end is handled through the
            // result screen and kind-5 conditions.
            startBattle(scenes[currentScene].entityArg[entry], scenes[currentScene].entityParam[entry]);
            break;
         case 14:
            // Kind 14 opens shop entityArg (0 to 3 sell a category, 4 is the pawnshop) and waits.
            // Leaving the shop continues the script.
            uiMode = 9;
            subMenu = scenes[currentScene].entityArg[entry];
            itemCursor = 0;
            return false;
         case 15:
            return false;
         case 17:
            // 99 brings the second hero up to the first hero's level
            if(scenes[currentScene].entityArg[entry] == 99) {
               // Each levelUpHero call raises the second hero one level, until the first hero's
               // level is reached. The experience then matches the new level's threshold.
               while(stats[10] < stats[0]) {
                  levelUpHero((byte)1);
               }

               stats[31] = expTable[stats[10]];
               break;
            }

            // Other values add entityParam straight into stats[entityArg].
            stats[scenes[currentScene].entityArg[entry]] += scenes[currentScene].entityParam[entry];
            break;
         case 18:
            moveDirection = scenes[currentScene].entityArg[entry];
            break;
         case 19:
            questTitle = scenes[currentScene].text.substring(scenes[currentScene].stringStart[scenes[currentScene].entityArg[entry]], scenes[currentScene].stringEnd[scenes[currentScene].entityArg[entry]] + 1);
            break;
         case 20:
            skillUnlocked[scenes[currentScene].entityArg[entry]] = 1;
            break;
         case 21:
            unlockLevel = scenes[currentScene].entityArg[entry];
            break;
         default:
            break;
         }

         ++scriptStep;
      }

      // triggerFlags 0 makes a trigger one-shot, and it is disabled here once its script completes.
      if(scenes[currentScene].triggerFlags[activeTrigger] == 0) {
         scenes[currentScene].triggerFlags[activeTrigger] = -1;
      }

      // A finished script frees the map keys and lets runTriggers start the next trigger.
      activeTrigger = -1;
      return true;
   }

   /**
    * Replaces the whole "xzcSave" store with one save. Record 1 holds 167 bytes of state. Record 2
    * holds two zero bytes, and the loader checks that it exists. Record 3, written only for slots
    * below 100, holds the grid and event arrays of every scene. loadSavedGame reads these back as
    * records 1, 2 and 3, which is the numbering a freshly created store hands out. Returns whether
    * every record was written.
    */
   private static final boolean saveGame(byte slot) {
      RecordStore store = null;
      boolean saved = false;

      try {
         // Deleting the store first means the records added below get ids 1, 2 and 3. A failed
         // delete, such as when no store exists yet, is only printed.
         RecordStore.deleteRecordStore("xzcSave");
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         store = RecordStore.openRecordStore("xzcSave", true);
         // Numbers are stored as two base-125 digits
         byte[] record = new byte[167];
         // Layout: 0 slot, 1 scene, 2 and 3 position, 4 unlockLevel, 5 the byte length of
         // questTitle, 6 and 7 gold, 8 to 47 stats 0 to 19, 48 to 51 both heroes' experience, 52
         // to 82 items 1 to 31, 83 to 88 equipment, 89 to 102 skills, 103 to 166 the 64 flags.
         record[0] = slot;
         record[1] = currentScene;
         record[2] = heroX;
         record[3] = heroY;
         record[4] = unlockLevel;
         record[5] = (byte)questTitle.getBytes().length;
         record[6] = (byte)(gold / 125);
         record[7] = (byte)(gold % 125);

         for(int idx = 0; idx < 20; ++idx) {
            // Two base-125 digits in signed bytes hold values up to 127 × 125 + 124. Example: gold
            // 9999 is stored as 79 and 124.
            record[8 + idx * 2] = (byte)(stats[idx] / 125);
            record[8 + idx * 2 + 1] = (byte)(stats[idx] % 125);
         }

         record[48] = (byte)(stats[30] / 125);
         record[49] = (byte)(stats[30] % 125);
         record[50] = (byte)(stats[31] / 125);
         record[51] = (byte)(stats[31] % 125);

         for(int idx = 1; idx < 32; ++idx) {
            record[51 + idx] = inventory[idx];
         }

         for(int idx = 0; idx < 6; ++idx) {
            record[83 + idx] = equipment[idx];
         }

         for(int idx = 0; idx < 14; ++idx) {
            record[89 + idx] = skillUnlocked[idx];
         }

         for(int idx = 0; idx < 64; ++idx) {
            record[103 + idx] = (byte)(eventFlags[idx]?1:0);
         }

         store.addRecord(record, 0, record.length);
         byte[] marker = new byte[]{0, 0};
         store.addRecord(marker, 0, marker.length);
         // Autosaves (100 and up) skip the scene data, since loading them starts the next map
         // fresh.
         if(slot < 100) {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);

            // This order must match the reading loop in loadSavedGame byte for byte: per scene,
            // the grid row by row, then eventSprite, eventActive and triggerFlags.
            for(int idx = 0; idx < sceneCount; ++idx) {
               for(byte row = 0; row < scenes[idx].height; ++row) {
                  for(byte col = 0; col < scenes[idx].width; ++col) {
                     dataOut.writeByte(scenes[idx].tileGrid[col][row]);
                  }
               }

               dataOut.write(scenes[idx].eventSprite);
               dataOut.write(scenes[idx].eventActive);
               dataOut.write(scenes[idx].triggerFlags);
            }

            byte[] sceneData = bytesOut.toByteArray();
            store.addRecord(sceneData, 0, sceneData.length);
         }

         // Reached only when every record was added. Any exception leaves saved false, and the
         // store is still closed in finally.
         saved = true;
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            store.closeRecordStore();
            RecordStore.openRecordStore("xzcSave", false).closeRecordStore();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      System.gc();
      return saved;
   }

   /**
    * Fades out, then fills fighter 2 from the per-stage tables. enemySprite is the enemy's first
    * battleSprites frame; actionState is added to it while the enemy acts.
    */
   private static final void startBattle(byte stage, byte enemySprite) throws Exception {
      fadeStep = 1;

      while(fadeStep <= 4) {
         GameCanvas.repaintAndWait(100);
         ++fadeStep;
      }

      fadeStep = 0;
      // The party for this battle follows unlockLevel.
      partySize = (byte)(unlockLevel - 1);
      stageIndex = stage;
      actionSpriteBase = enemySprite;
      // Example: stage 1 packs 19401231, which unpacks to level 1, life 40, spirit 10 and attack
      // 15. Its stageDefs entry 252316175 gives defence 15, magic attack 10, magic defence 10 and
      // agility 15. Life and spirit start full.
      stats[20] = (short)(stageStats[stage] >> 24 & 255);
      stats[21] = (short)(stageStats[stage] >> 16 & 255);
      stats[22] = stats[21];
      stats[23] = (short)(stageStats[stage] >> 8 & 255);
      stats[24] = stats[23];
      stats[25] = (short)(stageStats[stage] & 255);
      stats[26] = (short)(stageDefs[stage] >> 24 & 255);
      stats[27] = (short)(stageDefs[stage] >> 16 & 255);
      stats[28] = (short)(stageDefs[stage] >> 8 & 255);
      stats[29] = (short)(stageDefs[stage] & 255);
      cachedScene = -1;
      GameCanvas.scene = 2;
      // Every battle opens on the action menu with the first hero to act and no effect showing.
      screenState = 0;
      menuRow = 0;
      effectIcon = 0;
      activeHero = 0;
      subCursor = 0;
   }

   /**
    * Raises hero 0 or 1 by one level and grows the stats; heroes at level 20 are left unchanged.
    * Max life and max spirit grow from the larger of the paired stats, scaled by fibonacci[L - 1]
    * / fibonacci[L] and divided by the new level L. Life and spirit refill. Attack and defence
    * then grow from the new max life, and magic from the new max spirit.
    */
   private static final void levelUpHero(byte hero) {
      if(stats[hero * 10] >= 20) {
         return;
      }

      ++stats[hero * 10];
      if(hero == 0) {
         // The first hero's max life gains max(attack, defence) × 1.3 × the ratio / L. Example:
         // level 16 to 17 with attack 125 gives 1597 × 125 × 13 / (2584 × 17 × 10) = 5. Spirit
         // gains max(magic attack, magic defence) × 1.5 × the ratio / L, which gives 6 here.
         stats[hero * 10 + 1] += fibonacci[stats[hero * 10] - 1] * Math.max(stats[hero * 10 + 5], stats[hero * 10 + 6]) * 13 / (fibonacci[stats[hero * 10]] * stats[hero * 10] * 10);
         stats[hero * 10 + 3] += fibonacci[stats[hero * 10] - 1] * Math.max(stats[hero * 10 + 7], stats[hero * 10 + 8]) * 3 / (fibonacci[stats[hero * 10]] * stats[hero * 10] * 2);
      } else {
         // The second hero's weights are 1.5 for life and 1.2 for spirit.
         stats[hero * 10 + 1] += fibonacci[stats[hero * 10] - 1] * Math.max(stats[hero * 10 + 5], stats[hero * 10 + 6]) * 3 / (fibonacci[stats[hero * 10]] * stats[hero * 10] * 2);
         stats[hero * 10 + 3] += fibonacci[stats[hero * 10] - 1] * Math.max(stats[hero * 10 + 7], stats[hero * 10 + 8]) * 6 / (fibonacci[stats[hero * 10]] * stats[hero * 10] * 5);
      }

      stats[hero * 10 + 2] = stats[hero * 10 + 1];
      stats[hero * 10 + 4] = stats[hero * 10 + 3];
      // Computed after max life has grown. Example: new max life 130 at level 17 adds 130 × 1597 ×
      // 4 / (2584 × 17 × 3) = 6 each to attack and defence.
      stats[hero * 10 + 5] += stats[hero * 10 + 1] * fibonacci[stats[hero * 10] - 1] * 4 / (fibonacci[stats[hero * 10]] * stats[hero * 10] * 3);
      stats[hero * 10 + 6] += stats[hero * 10 + 1] * fibonacci[stats[hero * 10] - 1] * 4 / (fibonacci[stats[hero * 10]] * stats[hero * 10] * 3);
      // Magic attack and magic defence each gain max spirit / L, and agility gains the new level
      // itself.
      stats[hero * 10 + 7] += stats[hero * 10 + 3] / stats[hero * 10];
      stats[hero * 10 + 8] += stats[hero * 10 + 3] / stats[hero * 10];
      stats[hero * 10 + 9] += stats[hero * 10];
   }

   /**
    * Scroll bar. The height is shared among rowsAbove rows above the view, rowsVisible visible
    * rows and rowsBelow rows below. Height 64 with 2, 4 and 4 gives a 25-pixel thumb at offset 13.
    * The total must not be 0.
    */
   static final void drawScrollBar(Graphics graphics, int x, int y, int width, int height, int rowsAbove, int rowsBelow, int rowsVisible) throws Exception {
      int thumbHeight = height * rowsVisible / (rowsAbove + rowsBelow + rowsVisible);
      graphics.setColor(16750899);
      graphics.fillRect(x, y, width, height);
      // The thumb moves through the space left over, in proportion to the rows above. rowsAbove +
      // rowsBelow must not be 0, so the callers draw the bar only when there are more rows than
      // fit.
      int thumbOffset = (height - thumbHeight) * rowsAbove / (rowsAbove + rowsBelow);
      graphics.setColor(13395456);
      graphics.fillRect(x, y + thumbOffset, width, thumbHeight);
      graphics.setColor(6697728);
      graphics.drawLine(x, y + thumbOffset, x + width - 1, y + thumbOffset);
      graphics.drawLine(x, y + thumbOffset + thumbHeight - 1, x + width - 1, y + thumbOffset + thumbHeight - 1);
   }

   /**
    * Draws the battle screen from the shared battle fields. The order is background, enemy (behind
    * the heroes unless it is casting), spell effect, heroes, and then one overlay picked by
    * screenState: the result banner and victory log, the action's name and number while it plays,
    * the action menu, or the skill or item list. The list branch also writes menuIndex and
    * selectedSkill, which onBattleKey reads on the next key.
    */
   static final void drawBattle(Graphics graphics) throws Exception {
      battleSprites.draw(graphics, scenes[currentScene].battleBackground, 0, 0);
      // A dead enemy is not drawn. A casting enemy (actionState 2) is drawn later so it appears
      // above the heroes.
      if(stats[22] > 0 && actionState[2] < 2) {
         battleSprites.draw(graphics, actionSpriteBase + (screenState < 0?actionState[2]:0), attackDirection != 0?(attackDirection != 1?85:110):10, attackDirection != 0?(attackDirection != 1?100:75):30);
      }

      if(effectIcon > 0) {
         characterSprites.draw(graphics, effectIcon, 10, 30);
      }

      // The second hero is drawn only when present. Each hero moves to the enemy's spot (10, 30)
      // while making a physical attack.
      if(partySize == 1) {
         characterSprites.draw(graphics, (screenState < 0?actionState[1]:0) + 12, screenState < 0 && actionState[1] == 1?10:110, screenState < 0 && actionState[1] == 1?30:75);
      }

      characterSprites.draw(graphics, (screenState < 0?actionState[0]:0) + 9, screenState < 0 && actionState[0] == 1?10:85, screenState < 0 && actionState[0] == 1?30:100);
      if(stats[22] > 0 && actionState[2] == 2) {
         battleSprites.draw(graphics, actionSpriteBase + (screenState < 0?actionState[2]:0), 10, 30);
      }

      if(screenState == 4) {
         graphics.setColor(16764057);
         graphics.fillRect(0, GameCanvas.screenHeight - (GameCanvas.font.getHeight() + 4), GameCanvas.screenWidth + 1, GameCanvas.font.getHeight() + 4 + 1);
         graphics.setColor(13395456);
         graphics.drawLine(0, GameCanvas.screenHeight - (GameCanvas.font.getHeight() + 4), GameCanvas.screenWidth, GameCanvas.screenHeight - (GameCanvas.font.getHeight() + 4));
         graphics.drawLine(GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - (GameCanvas.font.getHeight() + 4));
         graphics.drawLine(0, GameCanvas.screenHeight - (GameCanvas.font.getHeight() + 4), 0, GameCanvas.screenHeight - 1);
         graphics.drawLine(0, GameCanvas.screenHeight - 1, GameCanvas.screenWidth, GameCanvas.screenHeight - 1);
         graphics.setColor(13369344);
         // battleResult 0, 1 and 2 choose the victory, defeat or flight banner.
         graphics.drawString(battleResult != 0?(battleResult != 1?"\u8131\u79bb\u6218\u6597":"\u6218\u6597\u5931\u8d25"):"\u6218\u6597\u80dc\u5229", GameCanvas.screenWidth / 2, GameCanvas.screenHeight - (GameCanvas.font.getHeight() + 4) + 2, 17);
         if(battleResult == 0) {
            int maxLen = 0;

            for(byte idx = 0; idx < logCount; ++idx) {
               if(battleLog[idx].length() > maxLen) {
                  maxLen = battleLog[idx].length();
               }
            }

            // The box allows 12 pixels per character, centred at (66, 88) with 16 pixels per line.
            // Example: 3 lines of at most 6 characters give a box from (25, 59) to (107, 117).
            int boxWidth = maxLen * 12 + 10;
            drawPanel(graphics, 66 - boxWidth / 2, 88 - 16 * logCount / 2 - 5, 66 + boxWidth / 2, 88 + 16 * logCount / 2 + 5, true);
            graphics.setColor(6697728);

            for(byte lineIdx = 0; lineIdx < logCount; ++lineIdx) {
               graphics.drawString(battleLog[lineIdx], 66, 88 - 16 * logCount / 2 + 3 + lineIdx * 16, 17);
            }
         }

         return;
      }

      // Outside actions the pointer marks the target: hero 0 at (92, 92), hero 1 at (117, 67) and
      // the enemy at (17, 22).
      if(subCursor >= 0 && screenState >= 0) {
         drawActionMenu(graphics, subCursor, (byte)-1);
         int cursorX;
         int cursorY;
         if(subCursor == 0) {
            cursorX = 92;
            cursorY = 92;
         } else if(subCursor == 1) {
            cursorX = 117;
            cursorY = 67;
         } else {
            cursorX = 17;
            cursorY = 22;
         }

         uiSprites.draw(graphics, 9, cursorX, cursorY);
      }

      if(screenState < 0) {
         if(selectedMember < 2) {
            drawActionMenu(graphics, selectedMember, (byte)-1);
         } else {
            drawActionMenu(graphics, activeHero, (byte)-1);
         }

         if(skillUsed > 0) {
            drawPanel(graphics, GameCanvas.screenWidth / 2 - 4 - skillNames[skillUsed].length() * 7, 4, GameCanvas.screenWidth / 2 + 4 + skillNames[skillUsed].length() * 7, 23, true);
            graphics.setColor(6697728);
            graphics.drawString(skillNames[skillUsed], GameCanvas.screenWidth / 2, 8, 17);
         }

         if(damageSlot >= 0) {
            int damageX;
            int damageY;
            // damageSlot / 3 chooses the spot: fighter 0 at (99, 95), fighter 1 at (124, 70),
            // fighter 2 at (24, 25).
            if(damageSlot < 3) {
               damageX = 99;
               damageY = 95;
            } else if(damageSlot < 6) {
               damageX = 124;
               damageY = 70;
            } else {
               damageX = 24;
               damageY = 25;
            }

            graphics.setColor(255, 255, 255);
            String damageText;
            if(lastDamage == 0 && damageSlot % 3 == 0) {
               damageText = "\u5931\u8bef";
            } else {
               damageText = String.valueOf(lastDamage);
            }

            // Four white copies offset by one pixel outline the coloured number drawn on top.
            graphics.drawString(damageText, damageX - 1, damageY, 17);
            graphics.drawString(damageText, damageX, damageY - 1, 17);
            graphics.drawString(damageText, damageX + 1, damageY, 17);
            graphics.drawString(damageText, damageX, damageY + 1, 17);
            graphics.setColor(damageColors[damageSlot % 3]);
            graphics.drawString(damageText, damageX, damageY, 17);
         }

         return;
      }

      if(screenState == 0) {
         drawActionMenu(graphics, activeHero, menuRow);
         return;
      }

      if(screenState == 1 || screenState == 2) {
         byte listLen = 0;
         byte[] indices;
         byte count;
         String[] labels;
         byte[] values;
         if(screenState == 1) {
            // Skill lists come from each hero's own range: 1 to 6 for the first hero and 7 to 13
            // for the second. The item list holds the medicines (20 to 29) the party owns.
            if(activeHero == 0) {
               for(byte skill = 1; skill <= 6; ++skill) {
                  if(skillUnlocked[skill] == 1) {
                     ++listLen;
                  }
               }

               indices = new byte[listLen];
               count = 0;

               for(byte skill = 1; skill <= 6; ++skill) {
                  if(skillUnlocked[skill] == 1) {
                     indices[count] = skill;
                     ++count;
                  }
               }
            } else {
               for(byte skill = 7; skill <= 13; ++skill) {
                  if(skillUnlocked[skill] == 1) {
                     ++listLen;
                  }
               }

               indices = new byte[listLen];
               count = 0;

               for(byte skill = 7; skill <= 13; ++skill) {
                  if(skillUnlocked[skill] == 1) {
                     indices[count] = skill;
                     ++count;
                  }
               }
            }

            labels = new String[count];
            values = new byte[count];

            for(byte i = 0; i < count; ++i) {
               labels[i] = skillNames[indices[i]];
               values[i] = skillCosts[indices[i]];
            }
         } else {
            indices = getOwnedItems(20, 29, false);
            count = (byte)indices.length;
            labels = new String[count];
            values = new byte[count];

            for(byte i = 0; i < count; ++i) {
               labels[i] = itemNames[indices[i]];
               values[i] = inventory[indices[i]];
            }
         }

         drawPanel(graphics, 19, 68, 114, 144, true);
         // An empty list shows fixed text and sets menuIndex to -1, which tells onBattleKey to
         // ignore confirm.
         if(count == 0) {
            graphics.setColor(6697728);
            graphics.drawString("\u65e0", 62, 78, 17);
            menuIndex = -1;
            return;
         }

         // The cursor is clamped on each draw, so onBattleKey may move it freely.
         if(menuIndex < 0) {
            menuIndex = 0;
         }

         if(menuIndex >= count) {
            menuIndex = (byte)(count - 1);
         }

         // Items are passed to the battle as negative moves
         selectedSkill = indices[menuIndex];
         if(screenState == 2) {
            selectedSkill = (byte)(-selectedSkill);
         }

         byte first;
         // The window shows four rows with one row above the cursor where possible. Example: 6
         // entries with the cursor on 5 gives first = min(4, 2) = 2, showing rows 2 to 5.
         if((first = (byte)(menuIndex - 1)) > count - 4) {
            first = (byte)(count - 4);
         }

         if(first < 0) {
            first = 0;
         }

         drawFrame(graphics, 24, 40 + (menuIndex - first) * 16 + 34, 105, 40 + (menuIndex - first) * 16 + 34 + 16);

         for(byte row = 0; row <= 3 && first + row < count; ++row) {
            graphics.setColor(first + row != menuIndex?6697728:13369344);
            // Skills costing more than the acting hero's spirit are greyed out, just as
            // onBattleKey refuses them.
            if(screenState == 1 && skillCosts[indices[first + row]] > stats[4 + activeHero * 10]) {
               graphics.setColor(10066329);
            }

            graphics.drawString(labels[first + row], 27, 40 + row * 16 + 36, 20);
            graphics.drawString(String.valueOf(values[first + row]), 98, 40 + row * 16 + 36, 24);
            // The small arrow by the selected item shows that right opens its details.
            if(screenState == 2 && first + row == menuIndex) {
               graphics.drawLine(100, 40 + row * 16 + 36 + 4, 100, 40 + row * 16 + 36 + 8);
               graphics.drawLine(101, 40 + row * 16 + 36 + 5, 101, 40 + row * 16 + 36 + 7);
               graphics.drawLine(102, 40 + row * 16 + 36 + 6, 102, 40 + row * 16 + 36 + 6);
            }
         }

         if(count > 4) {
            drawScrollBar(graphics, 107, 74, 3, 64, menuIndex, count - first - 4, 4);
         }
      }

   }

   /**
    * Draws the panel for hero hero (life and spirit), the enemy's name and life bar, and, when
    * slot is 0 or more, the four-way action menu with row slot highlighted. A negative slot draws
    * only the status parts.
    */
   private static final void drawActionMenu(Graphics graphics, byte hero, byte slot) throws Exception {
      int panelY = GameCanvas.screenHeight - 51;
      uiSprites.draw(graphics, 17, 76, -16);
      uiSprites.draw(graphics, 17, -104, panelY);
      graphics.setColor(13395456);
      graphics.drawString(hero != 0?"\u5b97\u3000\u745b":"\u6768\u7ee7\u5468", 5, panelY + 7, 20);
      graphics.setColor(13369344);
      graphics.drawString("\u547d:", 6, panelY + 20, 20);
      graphics.drawString("\u7075:", 6, panelY + 36, 20);
      graphics.setColor(6697728);
      graphics.drawString((new StringBuffer()).append("").append(stats[hero * 10 + 2]).append('/').append(stats[hero * 10 + 1]).toString(), 25, panelY + 20, 20);
      graphics.drawString((new StringBuffer()).append("").append(stats[hero * 10 + 4]).append('/').append(stats[hero * 10 + 3]).toString(), 25, panelY + 36, 20);
      graphics.setColor(13395456);
      graphics.drawString(hero != 0?"\u5b97\u3000\u745b":"\u6768\u7ee7\u5468", 5, panelY + 7, 20);
      graphics.drawString(enemyNames[stageIndex], 104, 5, 17);
      graphics.setColor(0);
      graphics.drawRect(86, 21, 37, 6);
      graphics.setColor(255, 0, 0);
      // Bar width is current life × 35 / max life. Example: 20 of 40 gives 17 pixels.
      graphics.fillRect(87, 22, stats[22] * 35 / stats[21], 5);
      if(slot < 0) {
         return;
      }

      graphics.setColor(13369344);
      graphics.drawString(slot >= 2?(slot != 2?"\u9003\u8dd1":"\u9053\u5177"):(slot != 0?"\u6280\u80fd":"\u653b\u51fb"), 44, panelY + 7, 20);
      // Up, left, down and right of a centre icon, matching menuRow 0 to 3. The highlighted icon
      // is the frame 7 further on.
      int[][] offsets = new int[][]{{23, 0}, {0, 23}, {23, 44}, {44, 23}, {23, 23}};

      for(byte i = 0; i < 4; ++i) {
         uiSprites.draw(graphics, 5 + i + (slot != i?0:7), offsets[i][0] + GameCanvas.screenWidth / 2 - 33, offsets[i][1] + GameCanvas.screenHeight / 2 - 63);
      }

      uiSprites.draw(graphics, 16, offsets[4][0] + GameCanvas.screenWidth / 2 - 33, offsets[4][1] + GameCanvas.screenHeight / 2 - 63);
   }

   /**
    * Draws a filled panel from (x1, y1) to (x2, y2) with a double border and small corner squares.
    * With shadow, a darker copy offset by 2 pixels is drawn first.
    */
   static final void drawPanel(Graphics graphics, int x1, int y1, int x2, int y2, boolean shadow) {
      if(shadow) {
         graphics.setColor(6697728);
         graphics.fillRect(x1 + 2, y1 + 2, x2 - x1, y2 - y1);
      }

      graphics.setColor(16764057);
      graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
      graphics.setColor(13395456);
      graphics.drawRect(x1, y1, x2 - x1, y2 - y1);
      graphics.drawRect(x1 + 2, y1 + 2, x2 - x1 - 4, y2 - y1 - 4);
      graphics.drawRect(x1, y1, 5, 5);
      graphics.drawRect(x1, y2 - 5, 5, 5);
      graphics.drawRect(x2 - 5, y1, 5, 5);
      graphics.drawRect(x2 - 5, y2 - 5, 5, 5);
   }

   /**
    * Full-screen notice over the background image. loadProgress -1 (a failed load, set by
    * loadSavedGame and runScript) draws a short two-line panel. Any other value draws the longer
    * seven-line text.
    */
   static final void drawNetworkNotice(Graphics graphics) throws Exception {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      graphics.drawImage(Image.createImage("/res/m.png"), 0, 0, 20);
      if(loadProgress == -1) {
         drawPanel(graphics, 34, 68, 141, 118, true);
         characterSprites.draw(graphics, 8, 33, 97);
         graphics.setColor(6697728);
         graphics.drawString("\u7f51\u7edc\u8fde\u63a5\u6545\u969c", 63, 80, 20);
         graphics.drawString("\u8d44\u6e90\u4e0b\u8f7d\u5931\u8d25", 63, 96, 20);
         graphics.setColor(13369344);
         graphics.drawString("\u8be6\u60c5", 2, GameCanvas.screenHeight - 2, 36);
      } else {
         drawPanel(graphics, 25, 42, 150, 149, true);
         graphics.setColor(6697728);
         String[] lines = new String[]{"\u672c\u6e38\u620f\u9700\u8981\u901a\u8fc7GPRS",
               "\u7f51\u7edc\u4e0b\u8f7d\u8d44\u6e90\u3002\u5982\u679c",
               "\u8d44\u6e90\u4e0b\u8f7d\u5931\u8d25\uff0c\u5219\u53ef",
               "\u80fd\u662f\u7531\u4e8e\u60a8\u7684\u7f51\u7edc", "\u5fd9\u9020\u6210\u7684\u3002\u60a8\u53ef",
               "\u4ee5\u91cd\u65b0\u5c1d\u8bd5\u6216\u5728", "\u7f51\u7edc\u901a\u7545\u65f6\u518d\u8bd5"};

         for(int idx = 0; idx < lines.length; ++idx) {
            graphics.drawString(lines[idx], 33, 50 + idx * 13, 20);
         }

         characterSprites.draw(graphics, 9, 121, 93);
      }

      graphics.setColor(13369344);
      graphics.drawString("\u8fd4\u56de", GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, 40);
   }

   /**
    * Draws an item list. A negative category is the inventory, with four tabs chosen by subMenu. A
    * category of 0 to 4 is a shop (0 to 3) or the pawnshop (4), titled and showing gold. Either
    * way it rebuilds visibleItems and shows five rows around itemCursor, which onMenuKey then
    * indexes.
    */
   private static final void drawItemMenu(Graphics graphics, byte category) throws Exception {
      drawPanel(graphics, 2, 24, 129, 151, false);
      graphics.setColor(13395456);
      graphics.drawLine(3, 45, 128, 45);
      char[] typeLetters = new char[]{'\u6b66', '\u8863', '\u978b', '\u836f'};
      // Index ranges per category: weapons 1 to 8, clothes 9 to 14, shoes 15 to 19, medicine 20 to
      // 29, and every item for the pawnshop.
      byte[] firstIdx = new byte[]{1, 9, 15, 20, 1};
      byte[] lastIdx = new byte[]{8, 14, 19, 29, 30};
      if(category < 0) {
         for(int tab = 0; tab < 4; ++tab) {
            graphics.drawLine(15 + 23 * tab, 28, 32 + 23 * tab, 28);
            graphics.drawLine(15 + 23 * tab, 43, 32 + 23 * tab, 43);
            graphics.drawLine(14 + 23 * tab, 29, 14 + 23 * tab, 42);
            graphics.drawLine(33 + 23 * tab, 29, 33 + 23 * tab, 42);
         }

         graphics.setColor(16764006);
         graphics.fillRect(15 + 23 * subMenu, 29, 18, 14);
         graphics.setColor(13369344);

         for(int tab = 0; tab <= 3; ++tab) {
            if(subMenu == tab) {
               graphics.drawString(String.valueOf(typeLetters[tab]), 18 + tab * 23, 30, 20);
            } else {
               uiSprites.draw(graphics, tab + 1, 18 + tab * 23, 30);
            }
         }

         visibleItems = getOwnedItems(firstIdx[subMenu], lastIdx[subMenu], false);
      } else {
         // Shops list every item of their kind, the pawnshop only owned ones
         visibleItems = getOwnedItems(firstIdx[category], lastIdx[category] - 1, category < 4);
         String[] titles = new String[]{"\u8d2d\u4e70\u6b66\u5668", "\u8d2d\u4e70\u8863\u670d", "\u8d2d\u4e70\u978b",
               "\u8d2d\u4e70\u836f\u8349", "\u5f53\u94fa"};
         graphics.setColor(6697728);
         graphics.drawString(titles[category], 16, 30, 20);
         String goldText = String.valueOf(gold);
         uiSprites.draw(graphics, 0, 109 - goldText.length() * 6, 30);
         graphics.drawString(goldText, 124 - goldText.length() * 6, 30, 20);
      }

      if(visibleItems.length == 0) {
         graphics.setColor(6697728);
         graphics.drawString("\u65e0", 66, 74, 17);
         return;
      }

      int first;
      // The window keeps one row above the cursor and never runs past the end. Example: 8 entries
      // with the cursor on 7 start at 3.
      if((first = itemCursor - 1) + 5 > visibleItems.length) {
         first = visibleItems.length - 5;
      }

      if(first < 0) {
         first = 0;
      }

      for(int row = 0; row <= 4 && first + row < visibleItems.length; ++row) {
         if(first + row == itemCursor) {
            drawFrame(graphics, 9, 53 + row * 18, 116, 70 + row * 18);
         }

         graphics.setColor(first + row != itemCursor?6697728:13369344);
         if(first + row == itemCursor && category >= 0) {
            graphics.drawLine(110, 56 + row * 18 + 4, 110, 56 + row * 18 + 8);
            graphics.drawLine(111, 56 + row * 18 + 5, 111, 56 + row * 18 + 7);
            graphics.drawLine(112, 56 + row * 18 + 6, 112, 56 + row * 18 + 6);
         }

         // Shop items costing more than the gold held are greyed out.
         if(category >= 0 && category < 4 && itemPrices[visibleItems[first + row]] > gold) {
            graphics.setColor(10066329);
         }

         if(category < 0) {
            graphics.drawString(itemNames[visibleItems[first + row]], 16, 56 + row * 18, 20);
            graphics.drawString(String.valueOf(inventory[visibleItems[first + row]]), 92, 56 + row * 18, 20);
         } else {
            graphics.drawString((new StringBuffer()).append(itemNames[visibleItems[first + row]]).append(" (").append(inventory[visibleItems[first + row]]).append(")").toString(), 16, 56 + row * 18, 20);
            // The pawnshop shows half the price, the amount onMenuKey pays.
            graphics.drawString(String.valueOf(itemPrices[visibleItems[first + row]] / (category != 4?1:2)), 107, 56 + row * 18, 24);
         }
      }

      if(visibleItems.length > 5) {
         drawScrollBar(graphics, 122, 56, 3, 85, first, visibleItems.length - first - 5, 5);
      }
   }

   /**
    * Draws an item's icon, name, count, price and description. With showCounts it adds a box for
    * choosing which hero gets the item, highlighted by scrollOffset. Mode -1 picks the category
    * from the item index: below 9 weapon, below 15 clothes, below 20 shoes, otherwise medicine.
    */
   private static final void drawItemPanel(Graphics graphics, boolean showCounts, byte itemId, byte mode) throws Exception {
      if(mode == -1) {
         if(itemId < 9) {
            mode = 0;
         } else if(itemId < 15) {
            mode = 1;
         } else if(itemId < 20) {
            mode = 2;
         } else {
            mode = 3;
         }
      }

      drawPanel(graphics, 2, 24, 129, 151, false);
      if(showCounts) {
         // The box lists both heroes except for weapons, or when only one hero is enabled.
         if(mode != 0 && unlockLevel != 1) {
            graphics.setColor(13395456);
            graphics.drawRect(70, 32, 54, 52);
            graphics.drawRect(70, 32, 54, 15);
            graphics.drawString(mode != 3?"\u88c5 \u5907":"\u4f7f \u7528", 98, 34, 17);
            drawFrame(graphics, 72, 49 + scrollOffset * 16, 122, 66 + scrollOffset * 16);
            graphics.setColor(scrollOffset != 0?6697728:13369344);
            graphics.drawString("\u6768\u7ee7\u5468", 98, 52, 17);
            graphics.setColor(scrollOffset != 1?6697728:13369344);
            graphics.drawString("\u5b97\u3000\u745b", 98, 68, 17);
         } else {
            graphics.setColor(13395456);
            graphics.drawRect(70, 32, 54, 36);
            graphics.drawRect(70, 32, 54, 15);
            graphics.drawString(mode != 3?"\u88c5 \u5907":"\u4f7f \u7528", 98, 34, 17);
            drawFrame(graphics, 72, 49 + scrollOffset * 16, 122, 66 + scrollOffset * 16);
            graphics.setColor(13369344);
            graphics.drawString("\u6768\u7ee7\u5468", 98, 52, 17);
         }
      }

      graphics.setColor(13369344);
      uiSprites.draw(graphics, mode + 1, 8, 34);
      graphics.drawString(itemNames[itemId], 20, 34, 20);
      graphics.setColor(6697728);
      graphics.drawString((new StringBuffer()).append(showCounts?"\u6570\u91cf:":"\u62e5\u6709\u6570\u91cf:").append(String.valueOf(inventory[itemId])).toString(), 13, 50, 20);
      graphics.drawString((new StringBuffer()).append(showCounts?"\u4ef7\u683c:":"\u8d2d\u4e70\u4ef7\u683c:").append(String.valueOf(itemPrices[itemId])).toString(), 13, 66, 20);
      int lineCount = (itemDescriptions[itemId].length() - 1) / 10;

      for(int idx = 0; idx < lineCount; ++idx) {
         graphics.drawString(itemDescriptions[itemId].substring(idx * 10, idx * 10 + 10), 7, 90 + idx * 13, 20);
      }

      graphics.drawString(itemDescriptions[itemId].substring(lineCount * 10), 7, 90 + lineCount * 13, 20);
   }

   /**
    * Help screen with three tabs chosen by subMenu. Five rows of the chosen text are shown from
    * itemCursor, clamped so the window never runs past the end, with a scroll bar when the text is
    * longer.
    */
   static final void drawHelpMenu(Graphics graphics) throws Exception {
      graphics.drawImage(Image.createImage("/res/m.png"), 0, 0, 20);
      drawPanel(graphics, 2, 24, 129, 151, false);
      graphics.setColor(13395456);
      graphics.drawLine(3, 45, 128, 45);
      String[] tabs = new String[]{"\u7b80\u4ecb", "\u64cd\u4f5c", "\u5173\u4e8e"};

      int idx;
      for(idx = 0; idx <= 2; ++idx) {
         graphics.drawLine(15 + 33 * idx, 28, 42 + 33 * idx, 28);
         graphics.drawLine(15 + 33 * idx, 43, 42 + 33 * idx, 43);
         graphics.drawLine(14 + 33 * idx, 29, 14 + 33 * idx, 42);
         graphics.drawLine(43 + 33 * idx, 29, 43 + 33 * idx, 42);
      }

      graphics.setColor(16764006);
      graphics.fillRect(15 + 33 * subMenu, 29, 28, 14);

      for(idx = 0; idx < 3; ++idx) {
         graphics.setColor(subMenu != idx?6697728:13369344);
         graphics.drawString(tabs[idx], 18 + idx * 33, 30, 20);
      }

      String[] pages = new String[0];
      switch(subMenu) {
      case 0:
         pages = new String[]{"\u5357\u5b8b\u7ecd\u5174\u5341\u4e00\u5e74\uff0c\u5b8b",
               "\u9ad8\u5b97\u8d75\u6784\u4e0e\u592a\u5e08\u79e6\u6867",
               "\u5411\u91d1\u56fd\u6c42\u548c\uff0c\u5341\u4e8c\u9053",
               "\u91d1\u724c\u53ec\u56de\u5cb3\u98de\uff0c\u8bec\u4ee5",
               "\u5c6f\u7cae\u8c0b\u53cd\u4e4b\u7f6a\u4e0b\u72f1\u3002",
               "\u5341\u4e00\u6708\uff0c\u5b8b\u91d1\u4e24\u56fd\u7b7e",
               "\u5b9a\u548c\u8bae\uff0c\u5b8b\u79f0\u81e3\u5949\u8868",
               "\u4e8e\u91d1\u3002\u540c\u5e74\u9664\u5915\uff0c\u98ce",
               "\u96ea\u4ea4\u52a0\uff0c\u4ee5\u83ab\u987b\u6709\u4e4b",
               "\u7f6a\u540d\u5bc6\u6740\u5cb3\u98de\u4e8e\u98ce\u6ce2", "\u4ead\u5185\u3002",
               "\u6545\u4e8b\u4ece\u6b21\u5e74\u6625\u5929\u7684\u4e34",
               "\u5b89\u57ce\u5916\u5f00\u59cb\uff0e\uff0e\uff0e"};
         break;
      case 1:
         pages = new String[]{"\u3000\uff3b\u6309\u952e\u8bf4\u660e\uff3d",
               "\u65b9\u5411\u952e\u548c\uff11\uff0d\uff19\u952e\uff1a",
               "\u3000\u3000\u63a7\u5236\u4e3b\u89d2\u79fb\u52a8\u65b9",
               "\u5411\u4ee5\u53ca\u83dc\u5355\u7684\u6eda\u52a8\u3002",
               "\u5de6\u8f6f\u952e\u3001\u7eff\u952e\u548c\uff0a\uff1a",
               "\u3000\u3000\u786e\u8ba4\u952e\u3002\u6e38\u620f\u4e2d",
               "\u5728\u4e3b\u89d2\u81ea\u7531\u884c\u52a8\u65f6\uff0c",
               "\u5f39\u51fa\u6e38\u620f\u7cfb\u7edf\u83dc\u5355\u3002",
               "\u5176\u4e2d\u7eff\u952e\u53ef\u4ee5\u5feb\u901f\u7ffb",
               "\u9605\u89d2\u8272\u5bf9\u767d\u3002",
               "\u53f3\u8f6f\u952e\u3001\u7ea2\u952e\u548c\uff03\uff1a",
               "\u3000\u3000\u8fd4\u56de\u952e\u3002\u6e38\u620f\u91cc",
               "\u5728\u4e3b\u89d2\u81ea\u7531\u884c\u52a8\u65f6\uff0c",
               "\u5f39\u51fa\u6e38\u620f\u5267\u60c5\u83dc\u5355\u3002",
               "\u786e\u5b9a\u952e\u548c\uff15\u952e\uff1a",
               "\u3000\u3000\u786e\u8ba4\u952e\u3002\u6e38\u620f\u4e2d",
               "\u5728\u4e3b\u89d2\u81ea\u7531\u884c\u52a8\u65f6\uff0c",
               "\u89e6\u53d1\u5bf9\u8bdd\u5267\u60c5\u3002", "\u3000\uff3b\u8054\u7f51\u8bf4\u660e\uff3d",
               "\u6e38\u620f\u9700\u8981\u901a\u8fc7GPRS",
               "\u4e0b\u8f7d\u90e8\u5206\u8d44\u6e90\uff0c\u5982\u679c",
               "\u60a8\u4f7f\u7528\u7684\u662f7610\uff0c", "\u8bf7\u60a8\u5728\u9009\u62e9\u7f51\u7edc\u7684",
               "\u65f6\u5019\u9009\u62e9CMNET\u8fdb", "\u884c\u8fde\u63a5;\u5982\u679c\u60a8\u4f7f\u7528",
               "\u7684\u662f6600\uff0c\u8bf7\u60a8\u5728",
               "\u9009\u62e9\u7f51\u7edc\u7684\u65f6\u5019\u9009\u62e9",
               "\u9009\u62e9\u201c\u901a\u8fc7GPRS\u8fde", "\u63a5\u4e92\u8054\u7f51\u201d\u3002"};
         break;
      case 2:
         pages = new String[]{"\u3000\u4fa0\u3000\u5f71\u3000\u4ed9\u3000\u8e2a",
               "\u897f\u95e8\u5b50\uff33\uff16\uff15\u5355\u673a\u7248",
               "\u3000甲一\u3001乙二\u4fee\u6539", "\u3000\u66f4\u591a\u6e38\u620f\uff1a",
               "   wap.game.example", "\u3000\u5ba2\u670d\u7535\u8bdd:", "\u3000010-00000000",
               "\u3000\u3000service@", "  mail.example", "\u5236\u4f5c\u7fa4\uff1a",
               "\u3000\u539f\u8457\uff1a丙三", "\u3000\u6539\u7f16\uff1a丁四",
               "\u3000\u7b56\u5212\uff1a戊五\u3000丁四",
               "\u3000\u7a0b\u5e8f\uff1a丙三",
               "\u3000\u7f8e\u5de5\uff1a己六\u3000庚七",
               "\u3000\u3000\u3000\u3000辛八\u3000壬九",
               "\u3000\u3000\u3000\u3000癸十",
               "\u3000\u6d4b\u8bd5\uff1a子一\u3000丑二"};
         break;
      default:
         break;
      }

      int first;
      if((first = itemCursor) + 5 > pages.length) {
         first = pages.length - 5;
      }

      if(first < 0) {
         first = 0;
      }

      for(int row = 0; row <= 4 && first + row < pages.length; ++row) {
         graphics.setColor(6697728);
         graphics.drawString(pages[first + row], 10, 56 + row * 18, 20);
      }

      if(pages.length > 5) {
         drawScrollBar(graphics, 122, 56, 3, 85, first, pages.length - first - 5, 5);
      }

   }

   /**
    * Advances the opening sequence one frame per call. Negative splashStep shows one of two logo
    * images on white and counts up toward 0. From 0 the title graphic is revealed 40 pixels more
    * per frame through a growing clip, and once splashStep passes 23 the game moves to scene 11.
    */
   static final void drawSplash(Graphics graphics) throws Exception {
      if(GameCanvas.splashStep < 0) {
         graphics.setColor(255, 255, 255);
         graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         // Steps below -5 show logo 0 and steps from -5 up show logo 1.
         Image image = Image.createImage((new StringBuffer()).append("/res/l").append(GameCanvas.splashStep >= -5?1:0).append(".png").toString());
         graphics.drawImage(image, (GameCanvas.screenWidth - image.getWidth()) / 2, (GameCanvas.screenHeight - image.getHeight()) / 2, 20);
         ++GameCanvas.splashStep;
         return;
      }

      graphics.drawImage(Image.createImage("/res/m.png"), 0, 0, 20);
      // Example: steps 0, 5, 10, 15 and 20 clip to heights 0, 40, 80, 120 and 160, and the step
      // after 20 is 25, which ends the sequence.
      graphics.setClip(85, 9, 42, GameCanvas.splashStep * 8);
      graphics.drawImage(Image.createImage("/res/t.png"), 85, 9, 20);
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      GameCanvas.splashStep += 5;
      if(GameCanvas.splashStep > 23) {
         GameCanvas.scene = 11;
      }
   }

   /**
    * Skill page for hero subMenu, listing the unlocked skills of that hero's range with their
    * costs. It clamps itemCursor to the list and sets selectedItem to the highlighted skill, which
    * onMenuKey's uiMode 6 relies on.
    */
   private static final void drawCharacterMenu(Graphics graphics) throws Exception {
      drawPanel(graphics, 2, 24, 129, 151, false);
      characterSprites.draw(graphics, 4, 7, 51);
      if(unlockLevel == 2) {
         characterSprites.draw(graphics, 8, 26, 51);
      }

      graphics.setColor(6697728);
      graphics.drawString((new StringBuffer()).append("\u7075\uff1a").append(stats[subMenu * 10 + 4]).append('/').append(stats[subMenu * 10 + 3]).toString(), 61, 52, 20);
      graphics.setColor(13369344);
      graphics.drawRect(10 + subMenu * 23, 31, 22, 33);
      graphics.drawString(subMenu != 0?"\u5b97\u745b":"\u6768\u7ee7\u5468", 61, 34, 20);
      byte listLen = 0;
      byte[] indices;
      byte count;
      if(subMenu == 0) {
         for(byte skill = 1; skill <= 6; ++skill) {
            if(skillUnlocked[skill] == 1) {
               ++listLen;
            }
         }

         indices = new byte[listLen];
         count = 0;

         for(byte skill = 1; skill <= 6; ++skill) {
            if(skillUnlocked[skill] == 1) {
               indices[count] = skill;
               ++count;
            }
         }
      } else {
         for(byte skill = 7; skill <= 13; ++skill) {
            if(skillUnlocked[skill] == 1) {
               ++listLen;
            }
         }

         indices = new byte[listLen];
         count = 0;

         for(byte skill = 7; skill <= 13; ++skill) {
            if(skillUnlocked[skill] == 1) {
               indices[count] = skill;
               ++count;
            }
         }
      }

      if(itemCursor < 0) {
         itemCursor = 0;
      }

      if(itemCursor >= count) {
         itemCursor = (byte)(count - 1);
      }

      // An empty list leaves itemCursor at -1 after the clamps, so the list must hold at least one
      // skill. The starting skills 4 and 7 give each hero one.
      selectedItem = indices[itemCursor];
      byte first;
      if((first = (byte)(itemCursor - 1)) > count - 4) {
         first = (byte)(count - 4);
      }

      if(first < 0) {
         first = 0;
      }

      drawFrame(graphics, 12, (itemCursor - first) * 16 + 77, 115, (itemCursor - first) * 16 + 94);

      for(byte row = 0; row <= 3 && first + row < count; ++row) {
         graphics.setColor(first + row != itemCursor?6697728:13369344);
         if(skillCosts[indices[first + row]] > stats[4 + subMenu * 10]) {
            graphics.setColor(10066329);
         }

         graphics.drawString(skillNames[indices[first + row]], 16, 80 + row * 16, 20);
         graphics.drawString(String.valueOf(skillCosts[indices[first + row]]), 110, 80 + row * 16, 24);
      }

      if(count > 4) {
         drawScrollBar(graphics, 119, 78, 3, 64, itemCursor, count - first - 4, 4);
      }

   }

   /**
    * Confirmation box for casting healing skill selectedItem outside battle. It shows each hero's
    * life before and after with the same twentieths and clamps onMenuKey's uiMode 7 applies. For
    * skills 10 and 11 the picked hero, sideIndex, is highlighted; for 12 and 13 both heroes are
    * listed.
    */
   private static final void drawSkillDetail(Graphics graphics) throws Exception {
      drawPanel(graphics, 5, 54, 126, 121, true);
      graphics.setColor(6697728);
      graphics.drawString("\u6280\u80fd", 17, 64, 20);
      graphics.setColor(13369344);
      graphics.drawString(skillNames[selectedItem], 62, 64, 20);
      int healTwentieths = 0;
      if(selectedItem == 10) {
         healTwentieths = 4;
      }

      if(selectedItem == 11) {
         healTwentieths = 16;
      }

      if(selectedItem == 12) {
         healTwentieths = 7;
      }

      if(selectedItem == 13) {
         healTwentieths = 12;
      }

      short hp1 = (short)(stats[2] + stats[1] * healTwentieths / 20);
      short hp2 = (short)(stats[12] + stats[11] * healTwentieths / 20);
      if(hp1 > stats[1]) {
         hp1 = stats[1];
      }

      if(hp2 > stats[11]) {
         hp2 = stats[11];
      }

      if(selectedItem <= 11) {
         drawFrame(graphics, 10, 79 + sideIndex * 16, 121, 96 + sideIndex * 16);
         graphics.setColor(sideIndex != 0?6697728:13369344);
         graphics.drawString((new StringBuffer()).append("\u6768\u7ee7\u5468 \u547d: ").append(stats[2]).append("->").append(hp1).toString(), 14, 82, 20);
         graphics.setColor(sideIndex != 1?6697728:13369344);
         graphics.drawString((new StringBuffer()).append("\u5b97\u745b\u3000 \u547d: ").append(stats[12]).append("->").append(hp2).toString(), 14, 98, 20);
         return;
      }

      drawFrame(graphics, 10, 79, 97, 72);
      graphics.setColor(13369344);
      graphics.drawString((new StringBuffer()).append("\u6768\u7ee7\u5468 \u547d:").append(stats[2]).append("->").append(hp1).toString(), 14, 82, 20);
      graphics.drawString((new StringBuffer()).append("\u5b97\u745b\u3000 \u547d:").append(stats[12]).append("->").append(hp2).toString(), 14, 98, 20);
   }

   /**
    * Draws the map screen for the current uiMode. Walking, the system menu, the game menu and
    * shops draw the scene underneath and a menu or message over it. Status, items, skills, the
    * quest and item details draw full panels.
    */
   static final void drawCurrentScreen(Graphics graphics) throws Exception {
      switch(uiMode) {
      case 0:
         scenes[currentScene].drawScene(graphics);
         if(autoSaving) {
            drawMessageBox(graphics, "\u81ea\u52a8\u5b58\u76d8\u4e2d...");
            return;
         }
         break;
      case 1:
         scenes[currentScene].drawScene(graphics);
         // -1, -2 and -3 are the saving, saved and failed messages that onMenuKey sets around
         // saveGame.
         if(subMenu == -1) {
            drawMessageBox(graphics, "\u5b58\u76d8\u4e2d\u8bf7\u7a0d\u5019");
            return;
         }

         if(subMenu == -2) {
            drawMessageBox(graphics, "\u5b58\u76d8\u5b8c\u6bd5");
            return;
         }

         if(subMenu == -3) {
            drawMessageBox(graphics, "\u5b58\u76d8\u5931\u8d25");
            return;
         }

         drawMenuList(graphics, new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u8fdb\u5ea6", "\u8fd4\u56de\u4e3b\u83dc\u5355"}, subMenu, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, true);
         return;
      case 2: {
         scenes[currentScene].drawScene(graphics);
         drawMenuList(graphics, new String[]{"\u5c5e\u6027", "\u6280\u80fd", "\u9053\u5177", "\u4efb\u52a1"}, subMenu, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, true);
         String goldText = String.valueOf(gold);
         uiSprites.draw(graphics, 0, GameCanvas.screenWidth - goldText.length() * 6 - 15 - 3, 3);
         graphics.setColor(192, 192, 0);
         graphics.drawString(goldText, GameCanvas.screenWidth - goldText.length() * 6 - 3 - 1, 3, 20);
         graphics.drawString(goldText, GameCanvas.screenWidth - goldText.length() * 6 - 3 + 1, 3, 20);
         graphics.drawString(goldText, GameCanvas.screenWidth - goldText.length() * 6 - 3, 2, 20);
         graphics.drawString(goldText, GameCanvas.screenWidth - goldText.length() * 6 - 3, 4, 20);
         graphics.setColor(255, 255, 255);
         graphics.drawString(goldText, GameCanvas.screenWidth - goldText.length() * 6 - 3, 3, 20);
         return;
      }
      case 3:
         drawCharacterStats(graphics);
         return;
      case 4:
         drawItemMenu(graphics, (byte)-1);
         return;
      case 5:
         drawItemPanel(graphics, true, selectedItem, subMenu);
         return;
      case 6:
         drawCharacterMenu(graphics);
         return;
      case 7:
         drawCharacterMenu(graphics);
         drawSkillDetail(graphics);
         return;
      case 8:
         drawMessageBox(graphics, questTitle);
         return;
      case 9:
         scenes[currentScene].drawScene(graphics);
         drawItemMenu(graphics, subMenu);
         return;
      // From a shop (pendingMode 1) the detail panel picks its category from the item. From battle
      // it is always shown as medicine.
      case 10:
         drawItemPanel(graphics, false, pendingItem, (byte)(pendingMode != 1?3:-1));
         break;
      default:
         break;
      }
   }

   /**
    * Title screen with the four-entry menu at titleCursor. When no save exists, the second entry
    * is drawn over in grey.
    */
   static final void drawTitleMenu(Graphics graphics) throws Exception {
      GameCanvas.splashStep = 120;
      graphics.drawImage(Image.createImage("/res/m.png"), 0, 0, 20);
      graphics.drawImage(Image.createImage("/res/t.png"), 85, 9, 20);
      drawMenuList(graphics, new String[]{"\u65b0\u7684\u5192\u9669", "\u65e7\u7684\u56de\u5fc6", "\u6e38\u620f\u624b\u518c", "\u9000\u9690\u6c5f\u6e56"}, titleCursor, 39, 95, true);
      if(GameCanvas.hasRecordStore("xzcSave")) {
         return;
      }

      // Grey out "continue" when there is no save
      graphics.setColor(10066329);
      graphics.drawString("\u65e7\u7684\u56de\u5fc6", 16, 82, 20);
   }

   /**
    * Draws items as a centred menu at 16 pixels per row, with a highlight frame on row selected.
    * Width allows 12 pixels per character of the longest item. Example: four items of up to 4
    * characters centred at (66, 88) get a panel from (31, 46) to (100, 130).
    */
   static final void drawMenuList(Graphics graphics, String[] items, int selected, int centerX, int centerY, boolean shadow) throws Exception {
      int maxLen = 0;

      for(byte i = 0; i < items.length; ++i) {
         if(items[i].length() > maxLen) {
            maxLen = items[i].length();
         }
      }

      int boxWidth = maxLen * 12;
      if(shadow) {
         drawPanel(graphics, centerX - boxWidth / 2 - 11, centerY - 16 * items.length / 2 - 10, centerX + boxWidth / 2 + 10, centerY + 16 * items.length / 2 + 10, true);
      }

      drawFrame(graphics, centerX - boxWidth / 2 - 6, centerY - 16 * items.length / 2 - 10 + selected * 16 + 10, centerX + boxWidth / 2 + 5, centerY - 16 * items.length / 2 - 10 + selected * 16 + 27);

      for(byte i = 0; i < items.length; ++i) {
         graphics.setColor(i != selected?6697728:13369344);
         graphics.drawString(items[i], centerX, centerY - 16 * items.length / 2 - 10 + i * 16 + 13, 17);
      }

   }

   static final void drawScanlines(Graphics graphics) {
      graphics.setColor(0);

      for(byte row = 0; row < GameCanvas.screenHeight / 8 + 1; ++row) {
         for(byte line = 0; line <= fadeStep * 2 - 1; ++line) {
            graphics.drawLine(0, row * 8 + line, GameCanvas.screenWidth, row * 8 + line);
         }
      }

   }

   /**
    * Loading screen: a 100-pixel progress bar filled to loadProgress, a caption chosen by
    * loadPhase, and a marker that travels with the bar's end. loadMap and runScript set these
    * fields before each repaint.
    */
   static final void drawLoading(Graphics graphics) throws Exception {
      graphics.drawImage(Image.createImage("/res/m.png"), 0, 0, 20);
      drawPanel(graphics, 8, 59, 123, 114, true);
      graphics.setColor(6697728);
      graphics.drawRect(15, 84, 101, 11);
      graphics.setColor(13369344);
      graphics.fillRect(16, 85, loadProgress, 10);
      graphics.setColor(6697728);
      String stepText = "";
      switch(loadPhase) {
      case 0:
         stepText = "\u8f7d\u5165\u5730\u56fe\u811a\u672c\u2026\u2026";
         break;
      case 1:
         stepText = "\u8f7d\u5165\u56fe\u5f62\u8d44\u6e90\u2026\u2026";
         break;
      case 2:
         stepText = "\u8f7d\u5165\u6218\u6597\u8d44\u6e90\u2026\u2026";
         break;
      default:
         break;
      }

      graphics.drawString(stepText, 15, 67, 20);
      uiSprites.draw(graphics, 11, loadProgress + 13, 97);
   }

   /**
    * Status pages for hero subMenu % 2. Pages 0 and 1 show level, experience against the next
    * level's threshold, life, spirit and the stats with equipment added (getStat). Pages 2 and 3
    * show that hero's three equipment slots.
    */
   private static final void drawCharacterStats(Graphics graphics) throws Exception {
      drawPanel(graphics, 2, 24, 129, 151, false);
      characterSprites.draw(graphics, 4, 7, 51);
      if(unlockLevel == 2) {
         characterSprites.draw(graphics, 8, 26, 51);
      }

      graphics.setColor(13369344);
      graphics.drawRect(10 + subMenu % 2 * 23, 31, 22, 33);
      graphics.drawString(subMenu % 2 != 0?"\u5b97\u745b":"\u6768\u7ee7\u5468", 88, 33, 17);
      graphics.setColor(6697728);
      graphics.drawString((new StringBuffer()).append("\u7b49\u7ea7: ").append(stats[subMenu % 2 * 10]).toString(), 88, 50, 17);
      graphics.setColor(6697728);
      // Pages 0 and 1 show the heroes' stats, 2 and 3 their equipment
      if(subMenu < 2) {
         graphics.drawString((new StringBuffer()).append("\u7ecf\u9a8c\u503c: ").append(stats[30 + subMenu]).append('/').append(expTable[stats[10 * subMenu] + 1]).toString(), 9, 68, 20);
         graphics.drawString((new StringBuffer()).append("\u547d: ").append(stats[subMenu * 10 + 2]).append('/').append(stats[subMenu * 10 + 1]).toString(), 9, 84, 20);
         graphics.drawString((new StringBuffer()).append("\u7075: ").append(stats[subMenu * 10 + 4]).append('/').append(stats[subMenu * 10 + 3]).toString(), 9, 100, 20);
         graphics.drawString((new StringBuffer()).append("\u653b\u51fb: ").append(getStat(subMenu * 10 + 5)).toString(), 74, 84, 20);
         graphics.drawString((new StringBuffer()).append("\u9632\u5fa1: ").append(getStat(subMenu * 10 + 6)).toString(), 74, 100, 20);
         graphics.drawString((new StringBuffer()).append("\u4ed9\u653b: ").append(getStat(subMenu * 10 + 7)).toString(), 74, 116, 20);
         graphics.drawString((new StringBuffer()).append("\u4ed9\u9632: ").append(getStat(subMenu * 10 + 8)).toString(), 74, 132, 20);
         graphics.drawString((new StringBuffer()).append("\u654f\u6377: ").append(getStat(subMenu * 10 + 9)).toString(), 9, 116, 20);
         uiSprites.draw(graphics, 10, 9, 138);
         graphics.setColor(13369344);
         graphics.drawString("\u88c5\u5907", 19, 134, 20);
         return;
      }

      uiSprites.draw(graphics, 1, 12, 74);
      uiSprites.draw(graphics, 2, 12, 94);
      uiSprites.draw(graphics, 3, 12, 114);
      graphics.drawString("\u5251\uff1a", 27, 74, 20);
      graphics.drawString("\u8863\uff1a", 27, 94, 20);
      graphics.drawString("\u978b\uff1a", 27, 114, 20);
      graphics.setColor(13369344);
      // The second hero's weapon slot (page 3) shows fixed text in place of an item name, since
      // weapons can only be given to the first hero.
      graphics.drawString(subMenu != 2?"\u65e0\u6cd5\u88c5\u5907":itemNames[equipment[0 + (subMenu - 2) * 3]], 57, 74, 20);
      graphics.drawString(itemNames[equipment[1 + (subMenu - 2) * 3]], 57, 94, 20);
      graphics.drawString(itemNames[equipment[2 + (subMenu - 2) * 3]], 57, 114, 20);
      uiSprites.draw(graphics, 11, 9, 138);
      graphics.drawString("\u5c5e\u6027", 19, 134, 20);
   }

   /**
    * Highlight frame with clipped corners from (x1, y1) to (x2, y2), used for the selected row in
    * every list.
    */
   private static final void drawFrame(Graphics graphics, int x1, int y1, int x2, int y2) {
      graphics.setColor(16750899);
      graphics.drawRect(x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2);
      graphics.setColor(16764006);
      graphics.fillRect(x1 + 2, y1 + 2, x2 - x1 - 3, y2 - y1 - 3);
      graphics.setColor(13395456);
      graphics.drawLine(x1 + 2, y1, x1, y1 + 2);
      graphics.drawLine(x2 - 2, y1, x2, y1 + 2);
      graphics.drawLine(x1 + 2, y2, x1, y2 - 2);
      graphics.drawLine(x2 - 2, y2, x2, y2 - 2);
      graphics.drawLine(x1 + 2, y1, x2 - 2, y1);
      graphics.drawLine(x1, y1 + 2, x1, y2 - 2);
      graphics.drawLine(x1 + 2, y2, x2 - 2, y2);
      graphics.drawLine(x2, y1 + 2, x2, y2 - 2);
   }

   /**
    * Centred one-line message in a panel 12 pixels wide per character plus a margin.
    */
   static final void drawMessageBox(Graphics graphics, String text) {
      drawPanel(graphics, GameCanvas.screenWidth / 2 - 6 * text.length() - 6, GameCanvas.screenHeight / 2 - 13, GameCanvas.screenWidth / 2 + 6 * text.length() + 5, GameCanvas.screenHeight / 2 + 11, false);
      graphics.setColor(6697728);
      graphics.drawString(text, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 6, 17);
   }
}

/*
 * Parses one scene's binary data and draws it. load reads the sections in a fixed order: size,
 * packed tiles, events, conditions, entities, triggers, strings and encounters; it must run before
 * any drawing. drawScene draws the map through drawMap unless the active script step is a
 * full-screen caption, then overlays text for the entity at RpgGame.scriptStep of
 * RpgGame.activeTrigger. drawMap builds tiles and events in a shared off-screen buffer, reusing
 * the last at-rest frame when the origin moved by at most one tile, then draws the hero and the
 * events in front of it. tileSet must be assigned before drawing.
 */
package rpg;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One scene read from a binary stream: a width×height grid of 4-bit tiles, events placed on it,
 * script entities, trigger scripts and a '|'-separated string table. The projection is isometric:
 * +1 in x moves 16 px right and 8 px down, +1 in y moves 16 px left and 8 px down.
 */
public final class TileMap {
   /**
    * entityKind and entityArg have one slot per entity, while entityText, entityParam and
    * entityParam2 are sized by their own counts from the stream. Those three cover only the first
    * entities, so index i is valid in them only below that count.
    */
   byte entityCount;
   byte[] entityArg;
   byte[] entityText;
   byte[] entityParam;
   byte[] entityParam2;
   byte[] entityKind;
   /**
    * Holds the last buffer contents drawn with the hero at rest, matching RpgGame.cachedOriginX,
    * cachedOriginY and cachedScene. Both images take the screen size once, at class
    * initialisation.
    */
   private static Image cachedView = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
   byte conditionCount;
   byte[] conditionArg;
   byte[] conditionParam;
   byte[] conditionParam2;
   byte[] conditionParam3;
   byte[] conditionKind;
   byte encounterCount;
   byte battleBackground;
   byte[] encounterStage;
   byte[] encounterSprite;
   /**
    * Each trigger has a flag byte, a list of condition bytes and a script whose bytes are entity
    * indexes. drawScene reads the entity at RpgGame.scriptStep of RpgGame.activeTrigger.
    */
   byte[][] triggerScripts;
   byte[][] triggerConditions;
   byte triggerCount;
   byte[] triggerFlags;
   byte sceneIndex;
   /**
    * An event sits at tile eventX, eventY, draws frame eventSprite from tileSet, and is drawn only
    * while eventActive is above zero.
    */
   byte eventCount;
   byte[] eventSprite;
   byte[] eventActive;
   byte[] eventX;
   byte[] eventY;
   String text;
   /**
    * String i is text.substring(stringStart[i], stringEnd[i] + 1); both arrays have stringCount +
    * 1 slots.
    */
   byte stringCount;
   short[] stringEnd;
   short[] stringStart;
   byte height;
   byte width;
   /**
    * Indexed [x][y] with values 0 to 15. value % 8 picks the tile frame, values 7 and 15 are never
    * drawn, and only values below 7 are walkable.
    */
   byte[][] tileGrid;
   static SpriteSheet tileSet;
   /**
    * The tile coordinate drawn at the base screen point (65, 96); map, event and hero positions
    * are all offsets from it.
    */
   byte originX;
   byte originY;
   private static Image buffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);

   public TileMap() throws Exception {
   }

   /**
    * Counts and lengths are signed bytes, so a value above 127 reads as negative and the matching
    * array creation throws. A stream that ends early throws EOFException from the reads.
    */
   final void load(DataInputStream stream, byte sceneIndex) throws Exception {
      this.sceneIndex = sceneIndex;
      this.width = stream.readByte();
      this.height = stream.readByte();
      this.tileGrid = new byte[this.width][this.height];
      // tiles are packed two per byte, high nibble first
      int tileTotal = this.width * this.height;
      // Two tiles per byte, rounded up: a 5 by 3 map has 15 tiles and needs 8 bytes, with the last
      // low nibble unused.
      byte[] packed = new byte[tileTotal % 2 != 1?tileTotal / 2:tileTotal / 2 + 1];
      stream.readFully(packed);
      int packedIndex = 0;
      int highNibble = 1;

      for(byte y = 0; y < this.height; ++y) {
         for(byte x = 0; x < this.width; ++x) {
            short value = (short)(packed[packedIndex] & 255);
            // The grid is indexed [x][y] but thumbOffset row by row, with y as the outer loop. Values
            // range from 0 to 15.
            this.tileGrid[x][y] = highNibble != 0?(byte)(value / 16):(byte)(value % 16);
            // The nibble flag flips on every tile and packedIndex advances after each low nibble,
            // so byte 58 gives tile 3 and then tile 10.
            highNibble = highNibble == 0?1:0;
            if(highNibble != 0) {
               ++packedIndex;
            }
         }
      }

      this.eventCount = stream.readByte();
      this.eventX = new byte[this.eventCount];
      this.eventY = new byte[this.eventCount];
      this.eventSprite = new byte[this.eventCount];
      this.eventActive = new byte[this.eventCount];

      for(byte i = 0; i < this.eventCount; ++i) {
         this.eventX[i] = stream.readByte();
         this.eventY[i] = stream.readByte();
         this.eventSprite[i] = stream.readByte();
         this.eventActive[i] = stream.readByte();
      }

      this.conditionCount = stream.readByte();
      byte conditionParamCount = stream.readByte();
      byte conditionParam2Count = stream.readByte();
      byte conditionParam3Count = stream.readByte();
      this.conditionKind = new byte[this.conditionCount];
      this.conditionArg = new byte[this.conditionCount];
      this.conditionParam = new byte[conditionParamCount];
      this.conditionParam2 = new byte[conditionParam2Count];
      this.conditionParam3 = new byte[conditionParam3Count];

      // A condition record is its kind, then an arg byte unless the kind is 1, then one byte for
      // each param array whose count exceeds the index. Records therefore shrink once an array is
      // full, and kind 1 leaves arg at 0.
      for(byte i = 0; i < this.conditionCount; ++i) {
         this.conditionKind[i] = stream.readByte();
         if(this.conditionKind[i] != 1) {
            this.conditionArg[i] = stream.readByte();
         }

         if(i < conditionParamCount) {
            this.conditionParam[i] = stream.readByte();
         }

         if(i < conditionParam2Count) {
            this.conditionParam2[i] = stream.readByte();
         }

         if(i < conditionParam3Count) {
            this.conditionParam3[i] = stream.readByte();
         }
      }

      this.entityCount = stream.readByte();
      byte textCount = stream.readByte();
      byte paramCount = stream.readByte();
      byte param2Count = stream.readByte();
      this.entityKind = new byte[this.entityCount];
      this.entityArg = new byte[this.entityCount];
      this.entityText = new byte[textCount];
      this.entityParam = new byte[paramCount];
      this.entityParam2 = new byte[param2Count];

      for(byte i = 0; i < this.entityCount; ++i) {
         this.entityKind[i] = stream.readByte();
         // Kinds 1 and 16 carry no arg byte and keep arg 0; the rest of the record follows the
         // condition layout.
         if(this.entityKind[i] != 1 && this.entityKind[i] != 16) {
            this.entityArg[i] = stream.readByte();
         }

         if(i < textCount) {
            this.entityText[i] = stream.readByte();
         }

         if(i < paramCount) {
            this.entityParam[i] = stream.readByte();
         }

         if(i < param2Count) {
            this.entityParam2[i] = stream.readByte();
         }
      }

      this.triggerCount = stream.readByte();
      this.triggerConditions = new byte[this.triggerCount][];
      this.triggerScripts = new byte[this.triggerCount][];
      this.triggerFlags = new byte[this.triggerCount];

      for(byte i = 0; i < this.triggerCount; ++i) {
         this.triggerFlags[i] = stream.readByte();
         byte linkCount = stream.readByte();
         this.triggerConditions[i] = new byte[linkCount];

         for(byte j = 0; j < linkCount; ++j) {
            this.triggerConditions[i][j] = stream.readByte();
         }

         byte scriptLength = stream.readByte();
         this.triggerScripts[i] = new byte[scriptLength];

         for(byte j = 0; j < scriptLength; ++j) {
            this.triggerScripts[i][j] = stream.readByte();
         }
      }

      this.stringCount = stream.readByte();
      // A big-endian unsigned length in bytes, followed by that many bytes of two-byte big-endian
      // characters. The length must be even, or the last pair reads past the array.
      int byteLength = stream.readUnsignedByte() * 256 + stream.readUnsignedByte();
      this.stringStart = new short[this.stringCount + 1];
      this.stringEnd = new short[this.stringCount + 1];
      StringBuffer chars = new StringBuffer();
      byte[] raw = new byte[byteLength];
      stream.readFully(raw);

      for(int i = 0; i < byteLength; i += 2) {
         // raw[i] is signed, but the result is cast to char, which wraps modulo 65536. Bytes -27
         // and 16 give -6912 + 16, the same char as 229 * 256 + 16 = 58640.
         chars.append((char)((char)(raw[i] * 256) + (char)(raw[i + 1] & 255)));
      }

      // strings are separated by '|'
      byte stringIndex = 0;
      short lastSeparator = -1;
      // Each '|' closes one string with inclusive bounds. For the text ab|cde, string 0 spans 0 to
      // 1, and string 1, set after the loop, spans 3 to 5. The text may hold at most stringCount
      // separators, and two adjacent separators give an empty string whose end is one below its
      // start.
      for(short pos = 0; pos < byteLength / 2; ++pos) {
         if(chars.charAt(pos) == '|') {
            this.stringStart[stringIndex] = (short)(lastSeparator + 1);
            this.stringEnd[stringIndex] = (short)(pos - 1);
            ++stringIndex;
            lastSeparator = pos;
         }
      }

      this.stringStart[stringIndex] = (short)(lastSeparator + 1);
      this.stringEnd[stringIndex] = (short)(byteLength / 2 - 1);
      this.text = new String(chars);
      System.gc();
      this.encounterCount = stream.readByte();
      // A count of zero or less skips the section, leaving both encounter arrays null and
      // battleBackground at 0.
      if(this.encounterCount > 0) {
         // The tens digit holds the battle background frame and the units digit the encounter
         // count. For example, 23 means background 2 and 3 encounters. All stage bytes
         // (encounterStage) come before all enemy sprite bytes (encounterSprite).
         this.battleBackground = (byte)(this.encounterCount / 10);
         this.encounterCount = (byte)(this.encounterCount % 10);
         this.encounterStage = new byte[this.encounterCount];
         this.encounterSprite = new byte[this.encounterCount];

         for(byte i = 0; i < this.encounterCount; ++i) {
            this.encounterStage[i] = stream.readByte();
         }

         for(byte i = 0; i < this.encounterCount; ++i) {
            this.encounterSprite[i] = stream.readByte();
         }
      }

   }

   final void drawScene(Graphics g) throws Exception {
      byte drawMapFirst = 1;
      // A kind 8 step paints the whole screen itself, so the map is skipped for it.
      if(RpgGame.activeTrigger != -1 && this.entityKind[this.triggerScripts[RpgGame.activeTrigger][RpgGame.scriptStep]] == 8) {
         drawMapFirst = 0;
      }

      if(drawMapFirst != 0) {
         this.drawMap(g);
      }

      if(RpgGame.activeTrigger == -1) {
         return;
      }

      byte entity = this.triggerScripts[RpgGame.activeTrigger][RpgGame.scriptStep];
      switch(this.entityKind[entity]) {
      case 6:
         byte stringId = this.entityText[entity];
         String line = this.text.substring(this.stringStart[stringId], this.stringEnd[stringId] + 1);
         // arg 1 and arg 2 each prefix a fixed speaker label to the line; other values leave the
         // line bare.
         if(this.entityArg[entity] == 1) {
            line = (new StringBuffer(line)).insert(0, "\u6768\u7ee7\u5468\uff1a").toString();
         }

         if(this.entityArg[entity] == 2) {
            line = (new StringBuffer(line)).insert(0, "\u5b97\u745b\uff1a").toString();
         }

         RpgGame.drawPanel(g, 1, 141, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, false);
         // Pages hold 18 characters, chosen by RpgGame.scrollOffset, and are split into two rows
         // of 9. A 40-character line on page 2 shows characters 36 to 39 on the first row only.
         line = line.substring(RpgGame.scrollOffset * 18, RpgGame.scrollOffset * 18 + 18 >= line.length()?line.length():RpgGame.scrollOffset * 18 + 18);
         g.setColor(6697728);
         if(line.length() <= 9) {
            g.drawString(line, 10, 145, 20);
         } else {
            g.drawString(line.substring(0, 9), 10, 145, 20);
            g.drawString(line.substring(9, line.length()), 10, 159, 20);
         }

         // on the first page the speaker prefix is drawn again in another colour
         if(RpgGame.scrollOffset == 0) {
            g.setColor(13369344);
            // Keeps the text through the first occurrence of the searched character, which ends
            // both speaker labels. Without it, indexOf gives -1 and an empty string is drawn.
            line = line.substring(0, line.indexOf("\uff1a") + 1);
            g.drawString(line, 10, 145, 20);
         }
         break;
      case 7:
         // Message boxes take their string id from entityArg, unlike dialogue, which uses
         // entityText.
         stringId = this.entityArg[entity];
         RpgGame.drawMessageBox(g, this.text.substring(this.stringStart[stringId], this.stringEnd[stringId] + 1));
         break;
      case 8:
         stringId = this.entityArg[entity];
         line = this.text.substring(this.stringStart[stringId], this.stringEnd[stringId] + 1);
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         g.setColor(255, 255, 255);
         // Anchor 17 is HCENTER | TOP, so the caption is centred horizontally with its top 6 px
         // above mid-screen.
         g.drawString(line, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 6, 17);
         break;
      default:
         break;
      }

   }

   private final synchronized void drawMap(Graphics g) throws Exception {
      byte baseX;
      byte baseY;
      // At rest the origin tile sits at (65, 96). While the hero is mid-step, the base moves half
      // a tile by moveDirection: 1 gives (-8, -4), 3 gives (+8, -4), 5 gives (+8, +4) and 7 gives
      // (-8, +4). For example, direction 3 gives (73, 92).
      if(RpgGame.displayX == RpgGame.heroX && RpgGame.displayY == RpgGame.heroY) {
         baseX = 65;
         baseY = 96;
      } else {
         baseX = (byte)(65 - (RpgGame.moveDirection == 1?8:0) - (RpgGame.moveDirection == 7?8:0) + (RpgGame.moveDirection == 3?8:0) + (RpgGame.moveDirection == 5?8:0));
         baseY = (byte)(96 - (RpgGame.moveDirection == 1?4:0) + (RpgGame.moveDirection == 7?4:0) - (RpgGame.moveDirection == 3?4:0) + (RpgGame.moveDirection == 5?4:0));
      }

      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      // reuse the cached view when the origin moved by at most one tile
      if(cachedView != null && RpgGame.cachedScene == this.sceneIndex && Math.abs(RpgGame.cachedOriginX - this.originX) + Math.abs(RpgGame.cachedOriginY - this.originY) <= 1) {
         Graphics bufferGraphics = buffer.getGraphics();
         bufferGraphics.setColor(0);
         bufferGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         // cachedOriginX/cachedOriginY hold the origin cachedView was drawn at and cachedScene
         // holds its scene index. One origin step in x shifts the frame by (16, 8) px; one step in
         // y shifts it by (-16, 8).
         byte shiftX = (byte)((RpgGame.cachedOriginX - this.originX) * 16 - (RpgGame.cachedOriginY - this.originY) * 16);
         byte shiftY = (byte)((RpgGame.cachedOriginX - this.originX) * 8 + (RpgGame.cachedOriginY - this.originY) * 8);
         if(RpgGame.displayX != RpgGame.heroX || RpgGame.displayY != RpgGame.heroY) {
            shiftX = (byte)(shiftX - (RpgGame.moveDirection == 1?8:0) - (RpgGame.moveDirection == 7?8:0) + (RpgGame.moveDirection == 3?8:0) + (RpgGame.moveDirection == 5?8:0));
            shiftY = (byte)(shiftY - (RpgGame.moveDirection == 1?4:0) + (RpgGame.moveDirection == 7?4:0) - (RpgGame.moveDirection == 3?4:0) + (RpgGame.moveDirection == 5?4:0));
         }

         bufferGraphics.setColor(0);
         bufferGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         bufferGraphics.drawImage(cachedView, shiftX, shiftY, 20);
         if(shiftX != 0 || shiftY != 0) {
            for(byte tileX = 0; tileX < this.width; ++tileX) {
               for(byte tileY = 0; tileY < this.height; ++tileY) {
                  if(this.tileGrid[tileX][tileY] % 8 != 7) {
                     short screenX = (short)(baseX + (tileX - this.originX) * 16 - (tileY - this.originY) * 16);
                     short screenY = (short)(baseY + (tileX - this.originX) * 8 + (tileY - this.originY) * 8);
                     // Each clause belongs to one direction the origin moved and passes only tiles
                     // near the two screen edges the shifted image left uncovered; when the origin
                     // did not move that way, the clause is true. For example, with cachedOriginX
                     // above originX, only tiles with screenX below 16 or screenY below 8 are
                     // drawn.
                     if((RpgGame.cachedOriginX <= this.originX || screenX < 16 || screenY < 8) && (RpgGame.cachedOriginY >= this.originY || screenX < 16 || screenY >= GameCanvas.screenHeight - 16) && (RpgGame.cachedOriginX >= this.originX || screenX >= GameCanvas.screenWidth - 44 || screenY >= GameCanvas.screenHeight - 16) && (RpgGame.cachedOriginY <= this.originY || screenX >= GameCanvas.screenWidth - 44 || screenY < 8)) {
                        tileSet.draw(bufferGraphics, this.tileGrid[tileX][tileY] % 8, screenX, screenY);
                     }
                  }
               }
            }
         }

         byte eventDrawn = 0;
         // Events are redrawn only when the cache came from another origin, each tested with
         // tileSet.isWithin against one edge region per direction moved. Once one event is drawn,
         // every later active event is drawn too, so later events still cover earlier ones as in a
         // full redraw.
         if(RpgGame.cachedOriginX != this.originX || RpgGame.cachedOriginY != this.originY || RpgGame.cachedScene != this.sceneIndex) {
            for(byte i = 0; i < this.eventCount; ++i) {
               if(this.eventActive[i] > 0) {
                  short screenX = (short)(baseX + (this.eventX[i] - this.originX) * 16 - (this.eventY[i] - this.originY) * 16);
                  short screenY = (short)(baseY + (this.eventX[i] - this.originX) * 8 + (this.eventY[i] - this.originY) * 8);
                  if(eventDrawn != 0 || (RpgGame.cachedOriginX <= this.originX || !tileSet.isWithin(this.eventSprite[i], screenX, screenY, 16, 8, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1))
                        && (RpgGame.cachedOriginY >= this.originY || !tileSet.isWithin(this.eventSprite[i], screenX, screenY, 16, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 17))
                        && (RpgGame.cachedOriginX >= this.originX || !tileSet.isWithin(this.eventSprite[i], screenX, screenY, 0, 0, GameCanvas.screenWidth - 33, GameCanvas.screenHeight - 17))
                        && (RpgGame.cachedOriginY <= this.originY || !tileSet.isWithin(this.eventSprite[i], screenX, screenY, 0, 8, GameCanvas.screenWidth - 33, GameCanvas.screenHeight - 1))) {
                     tileSet.draw(bufferGraphics, this.eventSprite[i], screenX, screenY);
                     eventDrawn = 1;
                  }
               }
            }
         }
      } else {
         // Full redraw: every tile except frame 7, then every active event in table order, so
         // events cover tiles.
         Graphics bufferGraphics = buffer.getGraphics();
         bufferGraphics.setColor(0);
         bufferGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

         for(byte tileX = 0; tileX < this.width; ++tileX) {
            for(byte tileY = 0; tileY < this.height; ++tileY) {
               if(this.tileGrid[tileX][tileY] % 8 != 7) {
                  tileSet.draw(bufferGraphics, this.tileGrid[tileX][tileY] % 8, baseX + (tileX - this.originX) * 16 - (tileY - this.originY) * 16, baseY + (tileX - this.originX) * 8 + (tileY - this.originY) * 8);
               }
            }
         }

         for(byte i = 0; i < this.eventCount; ++i) {
            if(this.eventActive[i] > 0) {
               tileSet.draw(bufferGraphics, this.eventSprite[i], baseX + (this.eventX[i] - this.originX) * 16 - (this.eventY[i] - this.originY) * 16, baseY + (this.eventX[i] - this.originX) * 8 + (this.eventY[i] - this.originY) * 8);
            }
         }
      }

      g.drawImage(buffer, 0, 0, 20);
      // The cache is refreshed only at rest and only when the origin or scene changed, so
      // cachedView always shows the map at base (65, 96), as the shift arithmetic above expects.
      if(baseX == 65 && baseY == 96 && (RpgGame.cachedOriginX != this.originX || RpgGame.cachedOriginY != this.originY || RpgGame.cachedScene != this.sceneIndex)) {
         RpgGame.cachedScene = this.sceneIndex;
         RpgGame.cachedOriginX = this.originX;
         RpgGame.cachedOriginY = this.originY;
         cachedView.getGraphics().drawImage(buffer, 0, 0, 20);
      }

      // The hero is drawn straight to g after the buffer, using frame moveDirection, so it is
      // never part of the cache.
      RpgGame.characterSprites.draw(g, RpgGame.moveDirection, 65 + (RpgGame.heroX - this.originX) * 16 - (RpgGame.heroY - this.originY) * 16, 96 + (RpgGame.heroX - this.originX) * 8 + (RpgGame.heroY - this.originY) * 8);
      // redraw events that cover the hero
      g.setClip(69 + (RpgGame.heroX - this.originX) * 16 - (RpgGame.heroY - this.originY) * 16, 78 + (RpgGame.heroX - this.originX) * 8 + (RpgGame.heroY - this.originY) * 8, 22, 30);

      for(byte i = 0; i < this.eventCount; ++i) {
         // Inside the box at the hero, redraws each active event whose tile is at or past the hero
         // or display position on both axes (lower on screen in this projection), is not on either
         // tile, and passes tileSet.overlaps with the box.
         if(this.eventActive[i] > 0 && (RpgGame.heroX <= this.eventX[i] && RpgGame.heroY <= this.eventY[i] || RpgGame.displayX <= this.eventX[i] && RpgGame.displayY <= this.eventY[i]) && (RpgGame.heroX != this.eventX[i] || RpgGame.heroY != this.eventY[i]) && (RpgGame.displayX != this.eventX[i] || RpgGame.displayY != this.eventY[i]) && tileSet.overlaps(this.eventSprite[i], baseX + (this.eventX[i] - this.originX) * 16 - (this.eventY[i] - this.originY) * 16, baseY + (this.eventX[i] - this.originX) * 8 + (this.eventY[i] - this.originY) * 8, 69 + (RpgGame.heroX - this.originX) * 16 - (RpgGame.heroY - this.originY) * 16, 78 + (RpgGame.heroX - this.originX) * 8 + (RpgGame.heroY - this.originY) * 8, 90 + (RpgGame.heroX - this.originX) * 16 - (RpgGame.heroY - this.originY) * 16, 107 + (RpgGame.heroX - this.originX) * 8 + (RpgGame.heroY - this.originY) * 8)) {
            tileSet.draw(g, this.eventSprite[i], baseX + (this.eventX[i] - this.originX) * 16 - (this.eventY[i] - this.originY) * 16, baseY + (this.eventX[i] - this.originX) * 8 + (this.eventY[i] - this.originY) * 8);
         }
      }

      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   /**
    * Tiles outside the grid count as blocked. Inside it, value 9 draws frame 1 but still blocks,
    * because only values 0 to 6 pass.
    */
   final boolean isWalkable(int x, int y) {
      return x >= 0 && y >= 0 && x < this.width && y < this.height?this.tileGrid[x][y] < 7:false;
   }
}

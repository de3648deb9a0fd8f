/*
 * Runs a ball game as a MIDlet: it builds the game state and saved board, loads fonts and the
 * logo, and moves between a menu screen (id 3) and a play screen (id 100) through the base class's
 * screen hooks. Saved data uses record 1 for the game state and records 2–11 for boards, so
 * serializeState and deserializeState must keep the same field order and widths. Static helpers
 * split and scale images, join widget arrays, apply a random symmetry to a 9x9 board and keep
 * per-item flags. Menu commands start SMS messages through the base class.
 */
package pl.calmetix.kulki;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.AdBanner;
import unnamed.Board;
import unnamed.GameState;
import unnamed.MenuScreen;
import unnamed.StoneLevelScreen;
import unnamed.SubscriptionMidlet;
import unnamed.Widget;

public class M extends SubscriptionMidlet {

   /**
    * Created by createScreen(3) and dropped by releaseScreenResources when screen 3 is left.
    */
   private MenuScreen menuScreen;
   /**
    * Created by createScreen(100) and dropped when screen 100 is left; pauseApp reads it only
    * while screenType is 100.
    */
   private StoneLevelScreen gameScreen;

   /**
    * Filled from and written to record 1 by deserializeState and serializeState.
    */
   public GameState gameState;
   /**
    * Holds one board record; any of records 2–11 is read into it and written from it.
    */
   public Board savedBoard;

   public int textY;
   
   /**
    * Built by initScreen from fontVariants; variants that ran out of memory are left out, so the
    * array can hold fewer than 4 fonts and later indices shift down.
    */
   public AdBanner[] fonts;
   public int menuTextShift;
   /**
    * -1 means the base font is used as it is; every other value is passed to getVariant.
    */
   private int[] variantFrames = new int[] {-1, 1, 2, 3};
   /**
    * menuEase and scoreEase point at the same array after initEasingTables, so a change made
    * through one shows through the other.
    */
   public static int[] menuEase;
   public static int[] scoreEase;
   public static int[] inOutEase;
   /**
    * Monitor on which pauseApp blocks after posting event 17, until another thread calls notify on
    * it.
    */
   public static final Object pauseLock = new Object();

   /**
    * -128 means no pending screen change; applyPendingState consumes the value and resets it.
    */
   public int pendingState = -128;

   /**
    * Static, so the 36 flags outlive any one instance; each slot matches a code's position in
    * StoneLevelScreen.dialogCodes.
    */
   private static boolean[] itemFlags = new boolean[36];
   public boolean vibrateEnabled = false;
   public short lastCommand = 0;
   public short lastKey = 0;

   public boolean paused = false;
   public boolean slowMode = false;

   public static final int missionVibration = StoneLevelScreen.MISSION_VIBRATION;

   public final void onLaunch() {
      this.textY = -1;
   }

   /**
    * On OutOfMemoryError while building the font from the "font" image, the base class's
    * fallbackFont is returned instead.
    */
   private AdBanner loadFont() {
      AdBanner font;
      try {
         font = new AdBanner(SubscriptionMidlet.loadImage("font"), "");
      } catch (OutOfMemoryError e) {
         font = this.fallbackFont;
      }
      return font;
   }

   private Vector fontVariants(AdBanner font) {
      // Each of the 4 entries is tried separately, so one failed variant does not stop the rest,
      // and the Vector ends up holding only the successes.
      Vector result = new Vector(4);
      for (int i = 0; i < 4; i++) {
         try {
            result.addElement(this.variantFrames[i] == -1 ? font : font.getVariant(this.variantFrames[i]));
         } catch (OutOfMemoryError e) {
         }
      }
      return result;
   }

   // the nine pieces of a 3x3 sprite sheet, row by row
   public static Image[] splitSprites(Image sheet) {
      // Integer division drops leftover pixels: a 100x60 sheet gives 33x20 pieces. Piece i comes
      // from column i%3 and row i/3, so piece 5 starts at x=2w, y=h.
      int w = sheet.getWidth() / 3;
      int h = sheet.getHeight() / 3;
      Image[] pieces = new Image[9];
      for (int i = 0; i < 9; i++) {
         pieces[i] = Image.createImage(sheet, (i % 3) * w, (i / 3) * h, w, h, 0);
      }
      return pieces;
   }

   protected final void initScreen() {
      // The state and board objects must exist before readRecord(1), because deserializeState
      // writes straight into them.
      this.gameState = new GameState();
      this.savedBoard = new Board();
      if (this.storeReady) {
         this.readRecord(1);
      }
      // Clears flags left in the static array by any earlier run in the same VM.
      clearAllFlags();
      AdBanner font = loadFont();
      // The whole Vector is copied into a plain array so that later code can index fonts directly.
      this.menuTextShift = -1;
      Vector variants = fontVariants(font);
      AdBanner[] fonts = new AdBanner[variants.size()];
      for (int i = 0; i < fonts.length; i++) {
         fonts[i] = (AdBanner)variants.elementAt(i);
      }
      this.fonts = fonts;
      this.counter++;
      this.logoImage = loadImage("logo");
      this.counter++;
      // The fade tiles are a quarter of the logo on each side: a 120x80 logo gives 30x20 tiles and
      // a 600-int pixel buffer.
      this.fadeTileWidth = this.logoImage.getWidth() >> 2;
      this.fadeTileHeight = this.logoImage.getHeight() >> 2;
      this.fadePixels = new int[this.fadeTileWidth * this.fadeTileHeight];
      this.screenType = 2;
      // Object.wait needs the monitor, hence the synchronized block; the thread stays here until
      // something calls notify on logoImage, and an interrupt just ends the wait early.
      synchronized (this.logoImage) {
         try {
            this.logoImage.wait();
         } catch (InterruptedException e) {
         }
      }
      // The menu screen is shown only after the wait above has ended.
      switchScreen(3);
   }

   protected final void initEasingTables() {
      // super runs first, then the static tables are assigned the base class's array references,
      // so they share the arrays rather than holding copies.
      super.initEasingTables();
      menuEase = easeOut;
      scoreEase = easeOut;
      inOutEase = easeInOutQuad;
   }

   public final boolean startTrial() {
      // Only when the base class starts the trial are the records reset and record 1 written; a
      // RecordStoreException goes to handleStoreError and the method returns false.
      if (super.startTrial()) {
      try {
            this.resetRecord("");
            this.writeRecord("", 1);
         return true;
      } catch (javax.microedition.rms.RecordStoreException e) {
         this.handleStoreError(e);
      }
      }
      return false;
   }

   protected final boolean saveOnExit(Thread shutdownThread) {
      if (super.saveOnExit(shutdownThread)) {
      return true;
      }
      return false;
   }

   protected void pauseApp() {
      // Blocks only while the play screen is up and a round is in play; other screens pause at
      // once.
      if (this.screenType == 100 && this.gameScreen.inPlay) {
         // The lock is held from before postEvent until wait releases it, and notify also needs
         // the lock, so a notify cannot slip in before this thread starts waiting.
         synchronized (pauseLock) {
            this.postEvent(17, pauseLock);
            try {
               pauseLock.wait();
            } catch (InterruptedException e) {
            }
         }
      }
      // Reached only after the notify, or right away when no round is in play.
      super.pauseApp();
   }

   protected final Object[] createScreen(int id) {
      switch (id) {
         case 3:
         this.menuScreen = new MenuScreen(this);
         // Returns the new screen paired with its id boxed as an Integer; unknown ids go to the
         // base class.
         return new Object[] {this.menuScreen, new Integer(id)};
         case 100:
         this.gameScreen = new StoneLevelScreen(this.view);
         return new Object[] {this.gameScreen, new Integer(id)};
      }
      return super.createScreen(id);
   }

   protected final int releaseScreenResources(int nextScreen) {
      // Switches on the screen being left, not on nextScreen; only the base class may return a
      // different next screen id.
      switch (this.screenType) {
         case 3:
         this.menuScreen = null;
         break;
         case 100:
         this.gameScreen = null;
         break;
         default:
         nextScreen = super.releaseScreenResources(nextScreen);
         break;
      }
      return nextScreen;
   }

   public final boolean hasPendingState() {
      return this.pendingState != -128;
   }

   public final void applyPendingState() {
      // Screen 3 uses transition direction 3 and screen 100 uses direction 1; any other value is
      // simply cleared without a switch.
      switch (this.pendingState) {
         case 3:
         this.view.transitionDirection = 3;
         this.switchScreen(3);
         break;
         case 100:
         this.view.transitionDirection = 1;
         this.switchScreen(100);
         break;
      }
      this.pendingState = -128;
   }

   public static int computeSlot(int turn) {
      // Maps a turn onto board records 2–11: turn 27 gives 7+2=9. A negative turn such as -3 gives
      // -3%10+2=-1, which the range check turns into 2.
      int slot = (turn % 10) + 2;
      return (slot >= 2 && slot <= 11) ? slot : 2;
   }

   public final void resetRecord(String recordId) {
      super.resetRecord(recordId);
      if (recordId.equals("")) {
         // Writes 11 null entries, one for each record index 1–11.
         this.writeRecords("", new byte[11][]);
      } else if (recordId.equals("") == false) {
      }
   }

   protected final void serializeState(String recordId, int index, ByteArrayOutputStream out) {
      super.serializeState(recordId, index, out);
      if (recordId.equals("")) {
         switch (index) {
            case 1: {
               GameState game = this.gameState;
               // Record 1 starts with version byte 1, which deserializeState requires; the fields
               // then follow in a fixed order with the widths given as the third argument.
               SubscriptionMidlet.writeLong(out, 1L, 1);
               SubscriptionMidlet.writeLong(out, game.level, 1);
               SubscriptionMidlet.writeLong(out, game.turn, 4);
               for (int i = 0; i < game.savedTurns.length; i++) {
                  SubscriptionMidlet.writeLong(out, game.savedTurns[i], 4);
               }
               SubscriptionMidlet.writeLong(out, game.points, 4);
               SubscriptionMidlet.writeLong(out, game.bestPoints, 4);
               SubscriptionMidlet.writeLong(out, game.bestLevel, 1);
               SubscriptionMidlet.writeLong(out, game.moves, 4);
               SubscriptionMidlet.writeLong(out, game.remainingFirst, 4);
               SubscriptionMidlet.writeLong(out, game.remainingSecond, 4);
               SubscriptionMidlet.writeLong(out, game.remainingThird, 4);
               SubscriptionMidlet.writeLong(out, game.missionStateFirst, 1);
               SubscriptionMidlet.writeLong(out, game.missionStateSecond, 1);
               SubscriptionMidlet.writeLong(out, game.missionStateThird, 1);
               SubscriptionMidlet.writeLong(out, game.pending, 1);
               // Bit 0 holds active, rising to bit 7 for gameOver; the reader tests the same bits
               // in the same order.
               byte flags = 0;
               flags |= game.active ? (1 << 0) : 0;
               flags |= game.paused ? (1 << 1) : 0;
               flags |= game.won ? (1 << 2) : 0;
               flags |= game.lost ? (1 << 3) : 0;
               flags |= game.frozen ? (1 << 4) : 0;
               flags |= game.dirty ? (1 << 5) : 0;
               flags |= game.bonusEnabled ? (1 << 6) : 0;
               flags |= game.gameOver ? (1 << 7) : 0;
               SubscriptionMidlet.writeLong(out, flags, 1);
               // pack the flag array eight to a byte
               int i = 0;
               // Flag i goes to bit i%8 of byte i/8, so 20 flags take 3 bytes and only bits 0–3 of
               // the last byte are used.
               while (i < game.flags.length) {
                  byte flagsByte = 0;
                  for (int j = 0; j < 8; j++) {
                     if (i >= game.flags.length) {
                        break;
                     }
                     flagsByte |= game.flags[i] ? (1 << j) : (0 << j);
                     i++;
                  }
                  SubscriptionMidlet.writeLong(out, flagsByte, 1);
               }
               flags = 0;
               flags |= game.showHint ? (1 << 0) : 0;
               flags |= game.vibration ? (1 << 1) : 0;
               flags |= game.gameOver ? (1 << 2) : 0;
               flags |= game.canMove ? (1 << 3) : 0;
               flags |= game.gameOver ? (1 << 4) : 0;
               flags |= game.gameOver ? (1 << 5) : 0;
               flags |= game.gameOver ? (1 << 6) : 0;
               flags |= game.gameOver ? (1 << 7) : 0;
               SubscriptionMidlet.writeLong(out, flags, 1);
               SubscriptionMidlet.writeLong(out, game.phase, 1);
               // cooldown and lastCombo take 2 bytes each and are read back as short.
               SubscriptionMidlet.writeLong(out, game.cooldown, 2);
               SubscriptionMidlet.writeLong(out, game.lastCombo, 2);
               SubscriptionMidlet.writeLong(out, game.elapsed, 4);
               break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
               Board board = this.savedBoard;
               // A board record is a 4-byte turn followed by 81 one-byte cell kinds, 85 bytes in
               // all; Board.load has to read the same layout.
               SubscriptionMidlet.writeLong(out, board.turn, 4);
               for (int i = 0; i < 81; i++) {
                  SubscriptionMidlet.writeLong(out, board.kinds[i], 1);
               }
               break;
            }
         }
      } else if (recordId.equals("") == false) {
      }
   }

   protected final void deserializeState(String recordId, int index, ByteArrayInputStream in) {
      super.deserializeState(recordId, index, in);
      if (recordId.equals("")) {
         switch (index) {
            case 1: {
               GameState game = this.gameState;
               // Any version other than 1 throws an Error, not an Exception, so the
               // RecordStoreException handler in readRecord does not catch it.
               int version = (byte)SubscriptionMidlet.readLong(in, 1);
               if (version != 1) {
                  throw new Error("");
               }
               game.level = (byte)SubscriptionMidlet.readLong(in, 1);
               game.turn = (int)SubscriptionMidlet.readLong(in, 4);
               for (int i = 0; i < game.savedTurns.length; i++) {
                  game.savedTurns[i] = (int)SubscriptionMidlet.readLong(in, 4);
               }
               game.points = (int)SubscriptionMidlet.readLong(in, 4);
               game.bestPoints = (int)SubscriptionMidlet.readLong(in, 4);
               game.bestLevel = (byte)SubscriptionMidlet.readLong(in, 1);
               game.moves = (int)SubscriptionMidlet.readLong(in, 4);
               game.remainingFirst = (int)SubscriptionMidlet.readLong(in, 4);
               game.remainingSecond = (int)SubscriptionMidlet.readLong(in, 4);
               game.remainingThird = (int)SubscriptionMidlet.readLong(in, 4);
               game.missionStateFirst = (byte)SubscriptionMidlet.readLong(in, 1);
               game.missionStateSecond = (byte)SubscriptionMidlet.readLong(in, 1);
               game.missionStateThird = (byte)SubscriptionMidlet.readLong(in, 1);
               game.pending = (byte)SubscriptionMidlet.readLong(in, 1);
               byte flagsByte = (byte)SubscriptionMidlet.readLong(in, 1);
               game.active = (flagsByte & (1 << 0)) != 0;
               game.paused = (flagsByte & (1 << 1)) != 0;
               game.won = (flagsByte & (1 << 2)) != 0;
               game.lost = (flagsByte & (1 << 3)) != 0;
               game.frozen = (flagsByte & (1 << 4)) != 0;
               game.dirty = (flagsByte & (1 << 5)) != 0;
               game.bonusEnabled = (flagsByte & (1 << 6)) != 0;
               game.gameOver = (flagsByte & (1 << 7)) != 0;
               // unpack the flag array, eight to a byte
               int i = 0;
               // Reads one byte for every started group of 8 flags, the same count the writer
               // produced.
               while (i < game.flags.length) {
                  flagsByte = (byte)SubscriptionMidlet.readLong(in, 1);
                  for (int j = 0; j < 8; j++) {
                     if (i >= game.flags.length) {
                        break;
                     }
                     game.flags[i] = (flagsByte & (1 << j)) != 0;
                     i++;
                  }
               }
               flagsByte = (byte)SubscriptionMidlet.readLong(in, 1);
               game.showHint = (flagsByte & (1 << 0)) != 0;
               game.vibration = (flagsByte & (1 << 1)) != 0;
               game.gameOver = (flagsByte & (1 << 2)) != 0;
               game.canMove = (flagsByte & (1 << 3)) != 0;
               game.gameOver = (flagsByte & (1 << 4)) != 0;
               game.gameOver = (flagsByte & (1 << 5)) != 0;
               game.gameOver = (flagsByte & (1 << 6)) != 0;
               game.gameOver = (flagsByte & (1 << 7)) != 0;
               game.phase = (byte)SubscriptionMidlet.readLong(in, 1);
               game.cooldown = (short)SubscriptionMidlet.readLong(in, 2);
               game.lastCombo = (short)SubscriptionMidlet.readLong(in, 2);
               game.elapsed = (int)SubscriptionMidlet.readLong(in, 4);
               break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
               // Records 2–11 all load into the single savedBoard, so each read replaces the board
               // from the record read before it.
               this.savedBoard.load(in);
               break;
            }
         }
      } else if (recordId.equals("") == false) {
      }
   }

   public final void readRecord(int index) {
      try {
         // On a RecordStoreException the whole store is deleted, so the next read starts from an
         // empty store; a failed delete is ignored.
         this.loadRecord("", index);
      } catch (RecordStoreException e) {
         try {
            RecordStore.deleteRecordStore("");
         } catch (RecordStoreException deleteErr) {
         }
      }
   }

   public final void storeRecord(int index) {
      try {
         // Write failures are swallowed, so the caller cannot tell that nothing was saved.
         this.writeRecord("", index);
      } catch (RecordStoreException e) {
      }
   }

   public static void clearAllFlags() {
      // A byte counter is enough here because 36 is below 127.
      for (byte i = 0; i < 36; i++) {
         itemFlags[i] = false;
      }
   }

   public static boolean isFlagSet(short code) {
      // The code is turned into an array index by its position in StoneLevelScreen.dialogCodes,
      // and setFlag uses the same lookup.
      return itemFlags[StoneLevelScreen.indexOfCode(code, StoneLevelScreen.dialogCodes)];
   }

   public static void setFlag(short code) {
      itemFlags[StoneLevelScreen.indexOfCode(code, StoneLevelScreen.dialogCodes)] = true;
   }

   private void startSmsMessage(String price, String text, String traffic) {
      // Forwards to startSms, adding an empty string as the fourth argument.
      this.startSms(price, text, traffic, "");
   }

   public final void onCommand(short commandId) {
      // Every command id is recorded, including ids that match no case below.
      this.lastCommand = commandId;
      switch (commandId) {
         case 20020:
         // Each listed id passes startSms the decimal text of a value derived from a constant,
         // keyBase and keyDivisor, together with dotSuffix.
         this.startSmsMessage("", Integer.toString((730566777 - this.keyBase) / this.keyDivisor), new StringBuffer("").append(this.dotSuffix).toString());
         break;
         case 20210:
         this.startSmsMessage("", Integer.toString((730566777 - this.keyBase) / this.keyDivisor), new StringBuffer("").append(this.dotSuffix).toString());
         break;
         case 20230:
         this.startSmsMessage("", Integer.toString((730566777 - this.keyBase) / this.keyDivisor), new StringBuffer("").append(this.dotSuffix).toString());
         break;
         case 20400:
         this.startSmsMessage("", Integer.toString((729568277 - this.keyBase) / this.keyDivisor), new StringBuffer("").append(this.dotSuffix).toString());
         break;
         case 20410:
         this.startSmsMessage("", Integer.toString((729568277 - this.keyBase) / this.keyDivisor), new StringBuffer("").append(this.dotSuffix).toString());
         break;
         case 20500:
         this.startSmsMessage("", Integer.toString((730566777 - this.keyBase) / this.keyDivisor), new StringBuffer("").append(this.dotSuffix).toString());
         break;
         case 20510:
         this.startSmsMessage("", Integer.toString((730566777 - this.keyBase) / this.keyDivisor), new StringBuffer("").append(this.dotSuffix).toString());
         break;
         case 20520:
         this.startSmsMessage("", Integer.toString((730566777 - this.keyBase) / this.keyDivisor), new StringBuffer("").append(this.dotSuffix).toString());
         break;
         case 20530:
         this.startSmsMessage("", Integer.toString((730566777 - this.keyBase) / this.keyDivisor), new StringBuffer("").append(this.dotSuffix).toString());
         break;
         case 20540:
         this.startSmsMessage("", Integer.toString((730566777 - this.keyBase) / this.keyDivisor), new StringBuffer("").append(this.dotSuffix).toString());
         break;
         case 20610:
         this.startSmsMessage("", Integer.toString((729168877 - this.keyBase) / this.keyDivisor), new StringBuffer("").append(this.dotSuffix).toString());
         break;
         case 20630:
         this.startSmsMessage("", Integer.toString((730566777 - this.keyBase) / this.keyDivisor), new StringBuffer("").append(this.dotSuffix).toString());
         break;
         case 20650:
         this.startSmsMessage("", Integer.toString((730566777 - this.keyBase) / this.keyDivisor), new StringBuffer("").append(this.dotSuffix).toString());
         break;
         case 20660:
         this.startSmsMessage("", Integer.toString((730566777 - this.keyBase) / this.keyDivisor), new StringBuffer("").append(this.dotSuffix).toString());
         break;
         default:
         break;
      }
   }

   // nearest-neighbour resize to the given height, keeping the aspect ratio
   public static Image scaleImage(Image source, int targetHeight) {
      // Integer.MIN_VALUE as the target height means the pixels are passed on at their original
      // size.
      int srcWidth = source.getWidth();
      int srcHeight = source.getHeight();
      int[] srcRgb = new int[srcWidth * srcHeight];
      source.getRGB(srcRgb, 0, srcWidth, 0, 0, srcWidth, srcHeight);
      int[][] output;
      if (targetHeight == Integer.MIN_VALUE) {
         output = new int[][] {srcRgb, {srcWidth, srcHeight}};
      } else {
         // The width keeps the aspect ratio and is never below 1: a 100x50 image scaled to height
         // 20 gives width 40.
         int targetWidth = Math.max(1, (int)((float)srcWidth * ((float)targetHeight / (float)srcHeight)));
         int inPtr = 0;
         int outPtr = 0;
         // The steps work like Bresenham's: for 50 rows into 20, rowStep is 2 with remainder 10,
         // so every second output row skips one extra source row, and the rows used add up to 50.
         // When the target is taller than the source, rowStep is 0 and source rows repeat.
         int rowStep = srcHeight / targetHeight;
         int rowRemainder = srcHeight % targetHeight;
         int columnStep = srcWidth / targetWidth;
         int columnRemainder = srcWidth % targetWidth;
         int[] resized = new int[targetWidth * targetHeight];
         int rowError = 0;
         for (int i = targetHeight; i > 0; --i) {
            int columnError = 0;
            for (int j = targetWidth; j > 0; --j) {
               resized[outPtr++] = srcRgb[inPtr];
               inPtr += columnStep;
               // The column error adds the remainder once per output pixel and steps one extra
               // pixel whenever it reaches targetWidth; across a full row the extra steps come to
               // exactly columnRemainder, so inPtr moves exactly srcWidth.
               if ((columnError += columnRemainder) >= targetWidth) {
                  columnError -= targetWidth;
                  ++inPtr;
               }
            }
            // Since the row loop has already moved inPtr one source row forward, this adds the
            // other rowStep-1 rows.
            inPtr += rowStep * srcWidth - srcWidth;
            if ((rowError += rowRemainder) >= targetHeight) {
               rowError -= targetHeight;
               inPtr += srcWidth;
            }
         }
         output = new int[][] {resized, {targetWidth, targetHeight}};
      }
      // The final argument true keeps the source pixels' alpha channel.
      return Image.createRGBImage(output[0], output[1][0], output[1][1], true);
   }

   public static Widget[] concatArrays(Widget[] a, Widget[] b) {
      // The result holds all of a, then all of b.
      int lenA = a.length;
      int lenB = b.length;
      Widget[] joined = new Widget[lenA + lenB];
      System.arraycopy(a, 0, joined, 0, lenA);
      System.arraycopy(b, 0, joined, lenA, lenB);
      return joined;
   }

   public static Widget[] concatMixed(Widget[] first, Widget[] second, Widget[] third, Widget[] fourth, Widget[] fifth) {
      Widget[] head = concatArrays(first, second);
      int headLength = head.length;
      Widget[] part = new Widget[headLength + 1];
      System.arraycopy(head, 0, part, 0, headLength);
      // Only the first element of third is copied, so third must hold at least one element or
      // arraycopy throws; the result has first+second+1+fourth+fifth entries.
      System.arraycopy(third, 0, part, headLength, 1);
      head = part;
      headLength = part.length;
      part = concatArrays(fourth, fifth);
      int partLength = part.length;
      Widget[] joined = new Widget[headLength + partLength];
      System.arraycopy(head, 0, joined, 0, headLength);
      System.arraycopy(part, 0, joined, headLength, partLength);
      return joined;
   }

   // randomly flips and/or transposes a 9x9 board
   public static byte[] transformBoard(byte[] board) {
      // An array of any length other than 81 is returned as it is, not copied.
      if (board.length != 81) {
         return board;
      }
      byte[] transformed = new byte[81];
      // A byte is enough for pos because it never goes above 81.
      byte pos = 0;
      // Picks one of the 8 symmetries of the square. Cases 0–3 read row by row with optional
      // horizontal and vertical flips, where case 0 is a plain copy. Cases 4–7 read column by
      // column, which transposes the board: in case 5 the first output row is column 8, read from
      // top to bottom.
      switch (SubscriptionMidlet.random.nextInt(8)) {
         case 0: {
            for (int y = 0; y < 9; ++y) {
               for (int x = 0; x < 9; ++x) {
                  transformed[pos++] = board[y * 9 + x];
               }
            }
            return transformed;
         }
         case 1: {
            for (int y = 0; y < 9; ++y) {
               for (int x = 9 - 1; x >= 0; --x) {
                  transformed[pos++] = board[y * 9 + x];
               }
            }
            return transformed;
         }
         case 2: {
            for (int y = 9 - 1; y >= 0; --y) {
               for (int x = 0; x < 9; ++x) {
                  transformed[pos++] = board[y * 9 + x];
               }
            }
            return transformed;
         }
         case 3: {
            for (int y = 9 - 1; y >= 0; --y) {
               for (int x = 9 - 1; x >= 0; --x) {
                  transformed[pos++] = board[y * 9 + x];
               }
            }
            return transformed;
         }
         case 4: {
            for (int i = 0; i < 9; ++i) {
               for (int j = 0; j < 9; ++j) {
                  transformed[pos++] = board[j * 9 + i];
               }
            }
            return transformed;
         }
         case 5: {
            for (int i = 9 - 1; i >= 0; --i) {
               for (int j = 0; j < 9; ++j) {
                  transformed[pos++] = board[j * 9 + i];
               }
            }
            return transformed;
         }
         case 6: {
            for (int i = 0; i < 9; ++i) {
               for (int j = 9 - 1; j >= 0; --j) {
                  transformed[pos++] = board[j * 9 + i];
               }
            }
            return transformed;
         }
         case 7: {
            for (int i = 9 - 1; i >= 0; --i) {
               for (int j = 9 - 1; j >= 0; --j) {
                  transformed[pos++] = board[j * 9 + i];
               }
            }
            return transformed;
         }
      }
      // Not reached, since nextInt(8) only returns 0–7.
      return board;
   }

   public static int clampIndex(int index, int size) {
      // Clamps into 0..size-1: index 12 with size 10 gives 9, and -4 gives 0; with size 0 or less
      // the result is 0.
      return Math.max(Math.min(index, size - 1), 0);
   }

   public static void releaseImages(Image[] images) {
      // A null array is ignored. Otherwise each entry is set to null in place, and the array
      // itself stays with the caller.
      if (images == null) {
         return;
      }
      for (int i = 0; i < images.length; i++) {
         images[i] = null;
      }
   }

   public final void vibrate(int duration) {
      // Does nothing unless vibration is on in the game state.
      if (this.gameState.vibration == false) {
         return;
      }
      // Negative durations become 10 ms and anything above 3000 is capped at 3000; values from 0
      // to 3000 pass through unchanged.
      if (duration < 0) {
         this.view.display.vibrate(10);
      } else if (duration > 3000) {
         this.view.display.vibrate(3000);
      } else {
         this.view.display.vibrate(duration);
      }
   }
}

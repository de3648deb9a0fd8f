/*
 * Runs a dedicated render thread that draws every frame into a fixed 128x160 off-screen buffer and
 * copies it to the full-screen canvas, either centred or turned by 270 degrees to fit the device.
 * The loop works in one of three modes: an animated ring of dots, normal drawing (loading spinner,
 * logo fade, or scene and dialog, chosen by the game's screenType), and a one-second eased slide
 * between screens. Other threads change the mode through requestMode and the dialog through
 * openDialog; each stores a request and blocks on a lock until the render thread applies it
 * between frames and calls notifyAll. Visibility callbacks and resume park and wake the loop,
 * while key and command input is forwarded to the midlet as posted events.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameView extends GameCanvas implements Runnable, CommandListener
{

   public final SubscriptionMidlet game;
   public final Display display;

   /**
    * Real screen size in the current orientation, set through setSize and used by applyViewport to
    * place the buffer.
    */
   private int viewWidth;
   private int viewHeight;

   /**
    * Screen size normalised to portrait by the constructor, so width <= height; sizeChanged and
    * the rotation check compare against these.
    */
   private int width;
   private int height;

   /**
    * While true the inner frame loop keeps running; when it turns false the thread parks on this
    * object's monitor until showNotify or resume notifies.
    */
   volatile boolean shown;
   public volatile boolean keysBlocked;

   /**
    * Every mode draws into this 128x160 image; the screen only ever receives copies of it.
    */
   public Image buffer;
   public int rotation;

   private Graphics bufferGraphics;
   private int offsetX;
   private int offsetY;

   /**
    * Written by the UI thread and read by the render thread. It is compared with lastLandscape by
    * reference, so each new Boolean leads to one re-layout, and the null start value of
    * lastLandscape forces a layout on the first frame.
    */
   private volatile Boolean landscape;
   private Boolean lastLandscape;

   private int mode = 1; // 0 - flower, 1 - scene / dialog, 2 - slide transition
   /**
    * -1 means no request is waiting; any other value is the mode a caller of requestMode is
    * blocked on.
    */
   private volatile int pendingMode;

   private final Object modeLock;

   public volatile Widget scene;
   /**
    * Mode 0 redraws the ring only once the game clock has reached this value.
    */
   long nextTick;

   /**
    * -1 means no slide. Otherwise bit 0 picks slideDir and bit 1 picks a vertical rather than a
    * horizontal slide; the value is used up by the next request for a non-zero mode.
    */
   public int transitionDirection;
   /**
    * Target mode held while a slide plays, or -1; its caller is notified only when the slide ends.
    */
   private int savedMode;
   private long transitionEnd;
   private int slideDir, slideX, slideY;
   private int lastX, lastY;
   /**
    * Read as fixed point with 1024 as one; the slide progress 0..1000 is scaled onto its index
    * range.
    */
   public int[] easeTable;
   private int slideWidth;
   private int slideHeight;

   public Command command;

   public TextBox textBox;

   private static final String[] spinnerFrames = new String[] {"-", "\\", "|", "/"};
   /**
    * Minimum number of milliseconds between frame starts.
    */
   private int frameDelay;
   /**
    * Eight colours that rotate around the ring; ringPhase advances by one every 150 ms of game
    * time.
    */
   private final int[] ringColors;
   private int ringPhase;
   private long nextPhaseTime;

   /**
    * Built lazily on first use and shared by all instances.
    */
   private static int[] checkerPattern;
   private static int patternSize;

   /**
    * Guards the hand-off of requestedDialog to activeDialog between openDialog and the render
    * loop.
    */
   private Object sceneLock;
   volatile MessageDialog activeDialog;

   public volatile MessageDialog requestedDialog;
   /**
    * True only when the loop itself paused the scene for a dialog, so that closing the dialog ends
    * only a pause it started.
    */
   boolean scenePaused;

   public Image backdrop;
   public static final MessageDialog KEEP_DIALOG = MessageDialog.create(null, 0, 0, 0, null, null, 0);

   public GameView(SubscriptionMidlet game)
   {
      // Passing false keeps key events flowing to keyPressed and keyReleased.
      super(false);

      ringColors = new int[] {-688128, -2396160, -4038656, -5746688, -7385088, -9093120, -10735616, -12443648};

      pendingMode = -1;
      transitionDirection = -1;
      savedMode = -1;
      frameDelay = 30;

      modeLock = new Object();
      sceneLock = new Object();

      setFullScreenMode(true);

      width = getWidth();
      height = getHeight();

      this.game = game;
      display = Display.getDisplay(game);
      // The view takes the raw screen size before width and height are turned to portrait.
      // Example: a 160x128 screen gives a view of 160x128, width 128, height 160 and landscape
      // true.
      setSize(width, height);

      if (width > height)
      {
         // Swaps the two values with XOR, without a temporary variable.
         width = height ^ width;
         height = width ^ height;
         width = height ^ width;
         landscape = new Boolean(true);
      }
      else
      {
         landscape = new Boolean(false);
      }

      buffer = Image.createImage(128, 160);
      bufferGraphics = buffer.getGraphics();
      bufferGraphics.setClip(0, 0, 128, 160);

      // Input stays ignored until resume first unblocks it.
      keysBlocked = true;

      // The new thread finds shown false and parks at once until the canvas is shown.
      new Thread(this).start();
   }

   /* setup bitmap screen for small devices: either rotated
    * or center it in larger resolution */
   private void applyViewport(Graphics g)
   {
      // A view of at least 128x160 gets the buffer centred; a smaller portrait view gets it
      // unrotated and cropped; a smaller landscape view gets it turned. Example: 176x208 gives
      // offsets (24, 24); 160x128 gives rotation 270 and offsets (0, 0); 128x128 gives offset y =
      // -16.
      if (128 <= viewWidth && 160 <= viewHeight)
      { // center display
         rotation = 0;
      }
      else if (viewWidth <= viewHeight)
      { // no rotation
         rotation = 0;
      }
      else
      { // rotate by 270 degrees
         rotation = Sprite.TRANS_ROT270;
      }

      // The shift binds after the subtraction, so this is half the free space, and it turns
      // negative when the buffer is larger than the view.
      offsetX = viewWidth - 128 >> 1;
      offsetY = viewHeight - 160 >> 1;

      if (rotation != 0)
      { // swap dimensions
         offsetX = viewWidth - 160 >> 1;
         offsetY = viewHeight - 128 >> 1;
      }

      // reset and clear screen
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      // The whole screen is blacked out first, so borders around a centred buffer stay black.
      g.setClip(0, 0, viewWidth, viewHeight);
      g.setColor(0xff000000);
      g.fillRect(0, 0, viewWidth, viewHeight);

      // setup for rotation
      if (rotation != 0)
         g.setClip(offsetX, offsetY, 160, 128);
      else
         g.setClip(offsetX, offsetY, 128, 160);
   }

   private final void setSize(int width, int height)
   {
      this.viewWidth = width;
      this.viewHeight = height;
   }

   public final void sizeChanged(int width, int height)
   {
      // Only the same size or the exact swap of the portrait size counts as a rotation; any other
      // size is ignored. Example: stored 128x160 and a callback of 160x128 set landscape to true.
      boolean swap = width == this.height && height == this.width;
      if ((width == this.width && height == this.height) || swap)
         this.landscape = new Boolean(swap);
   }

   final void requestMode(int mode)
   {
      // The request is set while holding the lock, and the loop checks it under the same lock, so
      // the notify cannot slip in between setting it and waiting. The caller stays blocked until
      // the render thread applies the mode, which happens only while the canvas is shown; a slide
      // makes it wait for the whole second.
      synchronized (modeLock)
      {
         pendingMode = mode;
         try
         {
            modeLock.wait();
         }
         catch (InterruptedException e)
         {
         }
      }
   }

   public final void resume()
   {
      display.setCurrent(this);

      setFullScreenMode(true);

      // The loop is woken before requestMode is called, because requestMode blocks until the
      // running loop serves it.
      keysBlocked = false;
      shown = true;
      synchronized (this)
      {
         notifyAll();
      }

      // Each call returns only after the loop has applied the mode, and a non-zero mode also posts
      // a redraw event; the second call therefore waits for a second full hand-off.
      requestMode(mode);
      requestMode(mode);
   }

   /* command listener */
   public final void commandAction(Command com, Displayable dis)
   {
      // Hands the command to the game as event 16, with the command and the displayable as its
      // arguments.
      game.postEvent(16, new Object [] {com, dis});
   }

   /* visibility listeners */
   public final void showNotify()
   {
      // Only a change from hidden to shown wakes the parked render thread.
      if (!shown)
      {
         shown = true;
         synchronized (this)
         {
            notifyAll();
         }
      }
   }

   public final void hideNotify()
   {
      shown = false;
   }

   /* main loop */
   public final void run()
   {
      // Wall-clock start of the last frame, used to pace frames separately from the game clock.
      long ts = SubscriptionMidlet.currentTime();
      try
      {
         while (true)
         {
            // The screen graphics and viewport are fetched again each time the loop resumes after
            // being parked.
            Graphics screenGraphics = getGraphics();
            applyViewport(screenGraphics);

            while (shown)
            {
               long now = SubscriptionMidlet.currentTime();

               // sync with device
               int delay = frameDelay;
               // Sleeps away what is left of frameDelay. Example: 12 ms after the last frame it
               // sleeps 18 ms. A negative difference, where the clock went backwards, skips the
               // sleep and starts the frame count again.
               if (0 <= now - ts && now - ts < delay)
               {
                  try
                  {
                     Thread.sleep(delay - (now - ts));
                  }
                  catch (InterruptedException e)
                  {
                  }

                  ts = SubscriptionMidlet.currentTime();
                  if (!shown)
                     break;
               }
               else
               {
                  ts = now;
               }

               // Game time drives every animation below, while the wall clock above only paces
               // frames.
               long elapsed = game.elapsedTime();

               // The volatile field is read once, so a whole frame works with one scene even if
               // another thread swaps it.
               Widget scene = this.scene;
               switch (mode)
               {
                  case 0:
                     if (elapsed >= nextTick)
                     {
                        if (elapsed >= nextPhaseTime)
                        {
                           nextPhaseTime = elapsed + 150;
                           if (++ringPhase >= ringColors.length)
                              ringPhase %= ringColors.length;
                        }

                        // Moves the origin to the ring centre at (64, 139) and draws eight 7x7
                        // dots clockwise from the top. Each dot's colour index is offset by its
                        // position, so advancing ringPhase turns the colours around the ring; with
                        // ringPhase 0 the top dot takes ringColors[1]. The origin is moved back
                        // afterwards.
                        bufferGraphics.translate(64, 139);
                        bufferGraphics.setColor(ringColors[(ringPhase + 1) % ringColors.length]);
                        bufferGraphics.fillRoundRect(0, -10, 7, 7, 7, 7);
                        bufferGraphics.setColor(ringColors[(ringPhase + 2) % ringColors.length]);
                        bufferGraphics.fillRoundRect(7, -7, 7, 7, 7, 7);
                        bufferGraphics.setColor(ringColors[(ringPhase + 3) % ringColors.length]);
                        bufferGraphics.fillRoundRect(10, 0, 7, 7, 7, 7);
                        bufferGraphics.setColor(ringColors[(ringPhase + 4) % ringColors.length]);
                        bufferGraphics.fillRoundRect(7, 7, 7, 7, 7, 7);
                        bufferGraphics.setColor(ringColors[(ringPhase + 5) % ringColors.length]);
                        bufferGraphics.fillRoundRect(0, 10, 7, 7, 7, 7);
                        bufferGraphics.setColor(ringColors[(ringPhase + 6) % ringColors.length]);
                        bufferGraphics.fillRoundRect(-7, 7, 7, 7, 7, 7);
                        bufferGraphics.setColor(ringColors[(ringPhase + 7) % ringColors.length]);
                        bufferGraphics.fillRoundRect(-10, 0, 7, 7, 7, 7);
                        bufferGraphics.setColor(ringColors[(ringPhase + 8) % ringColors.length]);
                        bufferGraphics.fillRoundRect(-7, -7, 7, 7, 7, 7);
                        bufferGraphics.translate(-64, -139);
                     }
                     break;
                  case 1:

                     // screenType 1 draws a text spinner, 2 draws the logo fade, and any other
                     // value draws the dialog or the scene.
                     switch (game.screenType)
                     {
                        case 1:

                           // render spinner
                           bufferGraphics.setColor(0xff000000);
                           bufferGraphics.fillRect(0, 0, 128, 160);

                           bufferGraphics.setColor(0x00ffffff);
                           bufferGraphics.drawString("Momencik, wgrywam", 64, 60, Graphics.HCENTER | Graphics.BASELINE);
                           // The spinner glyph follows game.counter modulo 4.
                           bufferGraphics.drawString(spinnerFrames[game.counter % spinnerFrames.length], 64, 80, Graphics.HCENTER | Graphics.BASELINE);
                           break;

                        case 2:

                           // logo fade
                           if (game.fadeStep == 0 || game.fadeStep == 50)
                           {
                              bufferGraphics.setColor(0);
                              bufferGraphics.fillRect(0, 0, 128, 160);
                           }

                           // fade finished: wake up the waiting thread
                           if (++game.fadeStep >= 50)
                           {
                              synchronized (game.logoImage)
                              {
                                 game.logoImage.notifyAll();
                              }
                              break;
                           }

                           // The distance from the midpoint step 25 picks the curve index, 0 at
                           // step 25 and near the last index at the ends. Example: with an
                           // 11-entry curve, step 1 gives 24*10/25 = 9. A curve value on a 0..1024
                           // scale becomes 0..255 and is shifted into the alpha byte of a black
                           // pixel.
                           int alpha = game.fadeCurve[Math.abs(game.fadeStep - 25) * (game.fadeCurve.length - 1) / 25] * 255 / 1024 << 24;
                           // The first pixel stands for the whole array, so the fill runs only
                           // when the alpha changes.
                           if (alpha != game.fadePixels[0])
                           {
                              for (int i = 0; i < game.fadePixels.length; i++)
                              {
                                 game.fadePixels[i] = alpha;
                              }
                           }

                           // Anchor 20 is TOP | LEFT. The logo is drawn whole, and a translucent
                           // tile is then laid over it across the full buffer.
                           bufferGraphics.drawImage(game.logoImage, 0, 0, 20);
                           for (int x = 0; x < 128; x += game.fadeTileWidth)
                           {
                              for (int y = 0; y < 160; y += game.fadeTileHeight)
                              {
                                 Board.drawRgbClipped(bufferGraphics, game.fadePixels, 0, game.fadeTileWidth, x, y, game.fadeTileWidth, game.fadeTileHeight);
                              }
                           }
                           break;

                        default:
                           // An open dialog takes the place of the scene in normal drawing.
                           if (activeDialog != null)
                           {
                              activeDialog.render(elapsed, bufferGraphics);
                           }
                           else if (scene != null)
                           {
                              scene.render(elapsed, bufferGraphics);
                           }
                     }
                     break;

                  case 2:

                     // transitionEnd lies 1000 ms after the start, so progress runs from 0 to 1000
                     // over one second and stops at 1000.
                     int progress = 1000 - Math.max(0, (int) (transitionEnd - elapsed));
                     // The eased offset along the slide axis; for example, slideX 128 with a table
                     // entry of 512 gives newX 64.
                     int newX = slideX == 0 ? 0 : ((easeTable[(((easeTable.length - 1) * (progress)) / 1000)] * slideX) >> 10);
                     int newY = slideY == 0 ? 0 : ((easeTable[(((easeTable.length - 1) * (progress)) / 1000)] * slideY) >> 10);

                     // Only the change since the last frame is applied: copyArea shifts the old
                     // buffer contents by that change, and the scene is drawn offset by the
                     // distance still left. Example: slideDir -1, slideX 128, newX 64 moves the
                     // old picture 64 px right and draws the scene at x = -64.
                     int dx = lastX - newX;
                     lastX = newX;
                     int dy = lastY - newY;
                     lastY = newY;

                     bufferGraphics.copyArea(0, 0, slideWidth, slideHeight, 0 + slideDir * dx, 0 + slideDir * dy, 20);

                     if (scene != null)
                     {
                        // The clip is reset to the full buffer afterwards, so later drawing is not
                        // limited by the translation.
                        bufferGraphics.setClip(0, 0, slideWidth, slideHeight);
                        bufferGraphics.translate(slideDir * (slideX - newX), slideDir * (slideY - newY));

                        scene.render(elapsed, bufferGraphics);

                        bufferGraphics.translate(slideDir * (newX - slideX), slideDir * (newY - slideY));
                        bufferGraphics.setClip(0, 0, 128, 160);
                     }

                     break;
               }

               // Anchor 20 is TOP | LEFT; the rotation transform turns the buffer into the
               // landscape viewport.
               screenGraphics.drawRegion(buffer, 0, 0, 128, 160, rotation, offsetX, offsetY, 20);
               flushGraphics();

               // reset backlight timer
               try
               {
                  // Keeps the backlight on every frame. Any Throwable is caught so that devices
                  // lacking this device-control call still render.
                  DeviceControl.setLights(0, 100);
               }
               catch (Throwable e)
               {
               }

               // A cheap unlocked check comes first; it is repeated under the lock, because
               // another thread may change the request in between.
               if (pendingMode != -1)
               {
                  synchronized (modeLock)
                  {
                     if (pendingMode != -1)
                     {

                        // Mode 0 and requests with no direction switch at once; a directed request
                        // starts a slide and parks the target in savedMode.
                        if (pendingMode != 0 && transitionDirection != -1)
                        {
                           mode = 2;
                           savedMode = pendingMode;
                           pendingMode = -1;

                           // 0 - push from right, 1 - push from left
                           slideDir = (transitionDirection & 1) == 0 ? -1 : 1;

                           // slide X, Y
                           slideX = (transitionDirection & 2) == 0 ? 128 : 0;
                           slideY = (transitionDirection & 2) == 0x02 ? 160 : 0;
                           slideWidth = 128;
                           slideHeight = 160;

                           transitionEnd = game.elapsedTime() + 1000;
                           lastY = 0;
                           lastX = 0;

                           // transition executed
                           transitionDirection = -1;
                        }
                        else
                        {
                           mode = pendingMode;
                           pendingMode = -1;

                           // Mode 0 draws its own ring and gets no redraw request.
                           if (mode != 0)
                           {
                              // ask for redrawing
                              game.postEvent(17, Widget.redraw_token);
                           }

                           modeLock.notifyAll();
                        }
                     }
                  }
               }

               // When the slide time runs out, the target mode takes over, a redraw is requested
               // and the blocked requester is released.
               if (savedMode != -1 && game.elapsedTime() >= transitionEnd)
               {
                  synchronized (modeLock)
                  {
                     mode = savedMode;
                     savedMode = -1;

                     game.postEvent(17, Widget.redraw_token);

                     if (scene != null)
                        scene.state = new Object();

                     modeLock.notifyAll();
                  }
               }

               // scene dialog support
               if (activeDialog != requestedDialog && mode != 2)
               {
                  synchronized (sceneLock)
                  {
                     if (activeDialog != requestedDialog)
                     {
                        if (scene != null)
                        {
                           // Three cases: closing a dialog redraws the scene and resumes it if
                           // this loop paused it; swapping one dialog for another redraws the
                           // scene beneath; opening the first dialog pauses the scene unless it is
                           // already paused.
                           if (requestedDialog == null)
                           { // render scene

                              scene.dirty = true; // force redraw
                              if (scenePaused)
                              {
                                 scene.endPause(); // continue render scene
                              }
                           }
                           else if (activeDialog != null)
                           { // paused scene
                              // redraw scene
                              scene.dirty = true; // force redraw
                              scene.render(game.elapsedTime(), bufferGraphics);

                           }
                           else
                           { // suspend scene
                              scenePaused = !scene.isPaused();
                              if (scenePaused)
                              {
                                 scene.startPause(); // pause scene rendering
                              }
                           }
                        }

                        // The dotted overlay is laid over the buffer on every dialog hand-off,
                        // before the backdrop is captured.
                        drawCheckerboard(bufferGraphics);

                        // dialog drawing done: make backdrop
                        if (requestedDialog != null)
                        {
                           backdrop = MessageDialog.createBackdrop(requestedDialog, backdrop);
                        }
                        else
                        {
                           backdrop = null;
                           // Dropping the backdrop frees an image, so garbage collection is asked
                           // for at once.
                           System.gc();
                        }

                        activeDialog = requestedDialog; // make active

                        // ask for redrawing
                        if (activeDialog != null)
                           game.postEvent(17, Widget.redraw_token);
                        // Releases the openDialog caller waiting on sceneLock.
                        sceneLock.notifyAll();
                     }
                  }
               }

               // check rotation event
               Boolean rotated = landscape;
               if (lastLandscape != rotated)
               {
                  // Example: with width 128 and height 160, a true landscape value sets the view
                  // to 160x128 and applyViewport lays it out again.
                  setSize(((lastLandscape = rotated).booleanValue()) ? height : width, (lastLandscape.booleanValue()) ? width : height);
                  applyViewport(screenGraphics);
               }

               // let other threads run
               Thread.yield();
            }

            // On hide, the loop pauses the scene unless it was already paused, parks until woken,
            // and afterwards resumes only a pause it started, and only if the scene was not
            // replaced meanwhile.
            boolean wasPaused = false;
            Widget scene = this.scene;

            if (scene != null)
            {
               if (!(wasPaused = scene.isPaused()))
               {
                  scene.startPause(); // pause scene rendering
               }
            }

            synchronized (this)
            { // application(GameCanvas) paused
               try
               {
                  wait();
               }
               catch (InterruptedException e)
               {
               }
            }

            // continue rendering
            if (!wasPaused && scene != null && scene == this.scene)
            {
               scene.endPause();
            }
         }
      }
      catch (Exception e)
      {
         // keep rendering: a new loop picks up the pending mode and dialog
         new Thread(this).start();
      }
      return;
   }

   public static void drawCheckerboard(Graphics g)
   {

      if (checkerPattern == null)
      {

         // 128*125/1000 gives 16, which is raised to 18, the next multiple of 3, so the diagonal
         // lines of the pattern run on across tile edges.
         patternSize = Math.min(128, 160) * 125 / 1000;
         while (patternSize % 3 != 0)
            patternSize++;

         checkerPattern = new int[patternSize * patternSize];
         // The array is filled column by column, but the (x + y) rule is symmetric, so the
         // row-major reading in drawRgbClipped gives the same image. One pixel in three is opaque
         // black and the rest are fully transparent.
         for (int i = 0, x = 0; x < patternSize; x++)
         {
            for (int y = 0; y < patternSize; y++, i++)
            {
               checkerPattern[i] = (x + y) % 3 == 0 ? 0xff000000 : 0;
            }
         }
      }

      // With size 18, the last tiles start at x = 126 and y = 144 and run past the 128x160 area.
      for (int x = 0, size = patternSize; x < 128; x += size)
      {
         for (int y = 0; y < 160; y += size)
         {
            Board.drawRgbClipped(g, checkerPattern, 0, patternSize, x, y, patternSize, patternSize);
         }
      }
   }

   public final void openDialog(MessageDialog sprite)
   {
      // Storing the request and waiting happen under the same lock the loop uses to install it, so
      // the wake-up cannot be missed. Passing null asks for the current dialog to close.
      synchronized (sceneLock)
      {
         requestedDialog = sprite;
         try
         {
            sceneLock.wait(); // wait for completion
         }
         catch (InterruptedException e)
         {
         }
      }
   }

   public final boolean hasDialog()
   {
      // Reflects only a dialog that the render loop has already installed, not one that is still
      // requested.
      return activeDialog != null ? true : false;
   }

   /* key handlers */
   public final void keyPressed(int keyCode)
   {
      // Presses count only after resume has unblocked input and while the canvas is visible.
      if (!keysBlocked && isShown())
         game.postKeyEvent(0, keyCode); // KEY_PRESS
   }

   public final void keyReleased(int keyCode)
   {
      if (!keysBlocked && isShown())
         game.postKeyEvent(1, keyCode); // KEY_RELEASE
   }
}

/*
 * Base for a rectangle drawn inside a GameView at an origin, with pause-aware time, a stack of
 * saved clip and translation states, and a timed slide transition. render records now and the
 * pause-adjusted elapsed time, keeps graphics only for the length of the call, translates to the
 * origin and stores the subclass's update() result as dirty. pushClip, popClip, restoreClip,
 * updateSlide and slideActive all use that graphics, so they work only while update runs inside
 * render. A slide arrives through the volatile slideRequest array: updateSlide animates the shift,
 * and slideActive undoes it and, when the slide has finished, marks the request done and unblocks
 * keys.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public final GameView owner;
    public int originX;
    public int originY;
    public int width;
    public int height;
    // Time spent paused is subtracted from the elapsed time
    private long accumulatedPause;
    private long pauseStart;
    public boolean dirty;
    public volatile Object state;
    private Object lastState;
    public long now;
    public long elapsed;
    public Graphics graphics;
    // Stack of saved clip rectangles plus the translation
    private int[][] clipStack;
    private int clipDepth;
    
    public static final Object redraw_token = new Object();

    public boolean needsRedraw;
    volatile Object[] slideRequest;
    private Object[] lastSlideRequest;
    public long endTime;
    private int direction;
    private int shiftX;
    private int shiftY;
    private int curX;
    private int curY;
    private int prevX;
    private int prevY;

    public Widget(final GameView gameView, final int width, final int height) {
        this(gameView, 0, 0, width, height);
    }

    public Widget(final GameView owner, final int originX, final int originY, final int width, final int height) {
        // pauseStart of 0 means not paused; isPaused and both time calculations rely on this.
        this.pauseStart = 0L;
        this.owner = owner;
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        this.dirty = true;
        this.needsRedraw = true;
    }

    public final void startPause() {
        this.pauseStart = this.owner.game.currentTime();
    }

    public final void endPause() {
        // Adds the paused span to accumulatedPause, which effectiveTime and render subtract from
        // later times.
        this.accumulatedPause += this.owner.game.currentTime() - this.pauseStart;
        this.pauseStart = 0L;
    }

    public final boolean isPaused() {
        return this.pauseStart != 0L;
    }

    public final long effectiveTime(final long time) {
        // While paused, time freezes at pauseStart minus earlier pauses, e.g. pauseStart 5000 with
        // 1200 ms paused before gives 3800 for any input; after resuming, 9000 gives 7800.
        return (this.pauseStart == 0L ? time : this.pauseStart) - this.accumulatedPause;
    }


    public final void render(final long now, final Graphics graphics) {
        this.now = now;
        this.elapsed = (this.pauseStart == 0L ? now : this.pauseStart) - this.accumulatedPause;
        this.graphics = graphics;
        // The dirty value set here is what update() sees before its return value replaces it; with
        // needsRedraw set, only a new state object identity marks the widget dirty.
        if (!this.needsRedraw) {
            this.dirty = true;
        }
        else {
            final Object state = this.state;
            if (state != this.lastState) {
                this.lastState = state;
                this.dirty = true;
            }
        }
        // update runs in widget-local coordinates, and the translation is undone afterwards.
        graphics.translate(this.originX, this.originY);
        this.dirty = this.update();
        graphics.translate(-this.originX, -this.originY);
        this.graphics = null;
    }

    public final void pushClip() {
        if (this.clipStack == null) {
            // The first push allocates three slots of six ints; a full stack grows by three,
            // keeping the existing slot arrays.
            this.clipStack = new int[3][6];
        }
        else if (this.clipDepth >= this.clipStack.length) {
            final int[][] grown = new int[this.clipStack.length + 3][];
            for (int i = 0; i < grown.length; ++i) {
                grown[i] = ((i < this.clipStack.length) ? this.clipStack[i] : new int[6]);
            }
            this.clipStack = grown;
        }
        // Each slot holds clip x, y, width, height and then the translation x, y.
        final int[] saved = this.clipStack[this.clipDepth++];
        saved[0] = this.graphics.getClipX();
        saved[1] = this.graphics.getClipY();
        saved[2] = this.graphics.getClipWidth();
        saved[3] = this.graphics.getClipHeight();
        saved[4] = this.graphics.getTranslateX();
        saved[5] = this.graphics.getTranslateY();
    }

    public final void popClip() {
        // Every popClip must match an earlier pushClip; popping an empty stack indexes slot -1 and
        // throws.
        --this.clipDepth;
        final int[] saved = this.clipStack[this.clipDepth];
        // translate takes a delta, so the current translation is subtracted to land back on the
        // saved absolute one; the clip is set afterwards because setClip uses translated
        // coordinates.
        this.graphics.translate(saved[4] - this.graphics.getTranslateX(), saved[5] - this.graphics.getTranslateY());
        this.graphics.setClip(saved[0], saved[1], saved[2], saved[3]);
    }

    protected final void restoreClip() {
        // Restores the top saved state without popping it, so it can be called several times
        // inside one push.
        final int[] saved = this.clipStack[this.clipDepth - 1];
        this.graphics.translate(saved[4] - this.graphics.getTranslateX(), saved[5] - this.graphics.getTranslateY());
        this.graphics.setClip(saved[0], saved[1], saved[2], saved[3]);
    }

    public abstract boolean update();

    public boolean hitTest(final int type, final int key) {
        return true;
    }

    public void setActive(final boolean active) {
    }

    public void onData(final byte[] data) {
    }

    public void onCommand(final Command command) {
    }

    public boolean onMessage(final Object message) {
        // Matched by identity; the token only sets needsRedraw and counts as handled.
        if (message == Widget.redraw_token) {
            this.needsRedraw = true;
            return true;
        }
        return false;
    }

    public void onNotify(final Object payload) {
    }

    public void release() {
        // The clip stack is dropped only outside render; the next pushClip allocates a new one.
        if (!(this.graphics != null)) {
            this.clipStack = null;
        }
    }

    public final void updateSlide() {
        // Element 0 is an Integer of direction bits, element 1 a Long start time and element 2 a
        // Boolean done flag, matching the casts below.
        final Object[] slideRequest = this.slideRequest;
        if (slideRequest != this.lastSlideRequest) {
            this.lastSlideRequest = slideRequest;
            this.endTime = (long)this.lastSlideRequest[1] + 1000L;
            final int transitionDirection = (int)this.lastSlideRequest[0];
            // Bit 0 clear gives -1 and set gives +1; bit 1 clear slides horizontally by width, set
            // vertically by height; e.g. 3 gives +1 with shiftY = height.
            this.direction = ((transitionDirection & 0x1) == 0x0) ? -1 : 1;
            this.shiftX = (((transitionDirection & 0x2) == 0x0) ? this.width : 0);
            this.shiftY = (((transitionDirection & 0x2) == 0x2) ? this.height : 0);
            this.prevY = 0;
            this.prevX = 0;
        }
        if (this.elapsed < this.endTime) {
            this.dirty = true;
            // Progress runs from 0 to 1000 ms into the slide and is scaled to an index into the
            // owner's easeTable, whose entries are treated as 1024 = full shift; e.g. 500 ms left
            // with a 33-entry table gives index 16 and curX = easeTable[16] * width >> 10.
            final int progress = 1000 - Math.max(0, (int)(this.endTime - this.elapsed));
            final int easeIndex = progress * (this.owner.easeTable.length - 1) / 1000;
            this.curX = ((this.shiftX == 0) ? 0 : (this.owner.easeTable[easeIndex] * this.shiftX >> 10));
            this.curY = ((this.shiftY == 0) ? 0 : (this.owner.easeTable[easeIndex] * this.shiftY >> 10));
            final int dx = this.prevX - this.curX;
            this.prevX = this.curX;
            final int dy = this.prevY - this.curY;
            this.prevY = this.curY;
            // copyArea moves the pixels already drawn by this frame's step, the change from the
            // previous offset, and the translate places later drawing at the offset still left,
            // shift minus cur.
            this.graphics.copyArea(0, 0, this.width, this.height, this.direction * dx, this.direction * dy, 20);
            this.graphics.translate(this.direction * (this.shiftX - this.curX), this.direction * (this.shiftY - this.curY));
        }
    }

    public final boolean slideActive() {
        if (this.elapsed < this.endTime) {
            // Reverses the translate applied by updateSlide while the slide runs.
            this.graphics.translate(this.direction * (this.curX - this.shiftX), this.direction * (this.curY - this.shiftY));
            return true;
        }
        // Marks the finished request done once; keys are unblocked only if no newer request has
        // replaced it in the meantime.
        if (this.lastSlideRequest != null && !(boolean)this.lastSlideRequest[2]) {
            this.lastSlideRequest[2] = new Boolean(true);
            if (this.slideRequest == this.lastSlideRequest) {
                this.owner.keysBlocked = false;
            }
        }
        return false;
    }
}

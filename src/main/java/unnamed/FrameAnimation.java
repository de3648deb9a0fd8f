/*
 * Steps through a horizontal strip of frames over a fixed duration and draws the current frame at
 * a fixed position. advance takes the time passed since the last call off remaining, maps the
 * consumed share of the duration to a frame index and reports completion. Forward runs go from
 * frame 0 up to frameCount, while reverse runs start at frameCount and end at 0. reset restarts
 * the timer but leaves frameIndex as it is.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimation {
    public Image image;
    public int frameIndex;
    public final int frameCount;
    public final int frameWidth;
    public final int frameHeight;
    private final int x;
    private final int y;
    public final int duration;
    public int elapsed;
    public int remaining;
    private final boolean reverse;
    public final Listener listener;

    public FrameAnimation(final Image image, final int frameWidth, final int frameHeight, final int x, final int y, final int frameCount, final int duration, final boolean reverse) {
        this(image, frameWidth, frameHeight, x, y, frameCount, duration, reverse, null);
    }

    public FrameAnimation(final Image image, final int frameWidth, final int frameHeight, final int x, final int y, final int frameCount, final int duration, final boolean reverse, final Listener listener) {
        this.image = image;
        this.frameCount = frameCount;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.x = x;
        this.y = y;
        this.duration = duration;
        this.elapsed = 0;
        this.remaining = this.duration;
        this.reverse = reverse;
        if (!this.reverse) {
            this.frameIndex = 0;
        }
        else {
            this.frameIndex = this.frameCount;
        }
        this.listener = listener;
    }

    // Returns true once the animation has run its full duration
    public final boolean advance(final int delta) {
        this.remaining -= delta;
        this.elapsed += delta;
        if (!this.reverse) {
            // Running out of time, or a negative delta that pushes remaining above duration, both
            // pin the last frame and report completion.
            if (this.remaining <= 0 || this.remaining > this.duration) {
                this.frameIndex = this.frameCount;
                return true;
            }
            // Example: frameCount 4, duration 1000, remaining 600 gives 5 * 400 / 1000 = 2; the
            // formula stays below frameCount + 1, and only the completion branch sets exactly
            // frameCount.
            this.frameIndex = (this.frameCount + 1) * (this.duration - this.remaining) / this.duration;
        }
        else {
            // Unlike the forward branch, remaining of exactly 0 still goes through the formula
            // (frame 0), so completion is reported only once remaining turns negative.
            if (this.remaining < 0 || this.remaining >= this.duration) {
                this.frameIndex = 0;
                return true;
            }
            // Example: frameCount 4, duration 1000, remaining 600 gives 5 * 600 / 1000 = 3.
            this.frameIndex = (this.frameCount + 1) * this.remaining / this.duration;
        }
        return false;
    }

    public final void reset() {
        this.elapsed = 0;
        this.remaining = this.duration;
    }

    public final void draw(final Graphics graphics) {
        // frameIndex runs from 0 to frameCount, so the image needs frameCount + 1 frames side by
        // side or drawRegion throws; anchor 20 is TOP | LEFT.
        graphics.drawRegion(this.image, this.frameIndex * this.frameWidth, 0, this.frameWidth, this.frameHeight, 0, this.x, this.y, 20);
    }
}

/*
 * Lays out count points down a track, spaced by height divided by segments rounded up, each
 * centred horizontally in the track and vertically in its own segment; selected starts at 0.
 */
package unnamed;

public final class Wave {
    public final int trackWidth;
    public final int height;
    public final int x;
    public final int y;
    public final int count;
    public final int segments;
    public final int width;
    public final int step;
    public final int[] xs;
    public final int[] ys;
    public volatile int selected;

    public Wave(final int trackWidth, final int height, final int x, final int y, final int count, final int segments) {
        this.trackWidth = trackWidth;
        this.height = height;
        this.x = x;
        this.y = y;
        this.count = count;
        this.segments = segments;
        this.width = this.trackWidth;
        this.step = Board.ceilDiv(this.height, this.segments);
        this.xs = new int[this.count];
        this.ys = new int[this.count];
        for (int i = 0; i < this.count; ++i) {
            this.xs[i] = 0 + (this.width >> 1);
            // Example: height 100 and segments 4 give step 25, so points sit at y 12, 37, 62 and
            // so on, all at x trackWidth / 2.
            this.ys[i] = this.step * i + (this.step >> 1);
        }
        this.selected = 0;
    }
}

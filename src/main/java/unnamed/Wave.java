package unnamed;

public final class Wave {
    public final int trackWidth;
    public final int trackLength;
    public final int startOffset;
    public final int endOffset;
    public final int count;
    public final int segments;
    public final int width;
    public final int step;
    public final int[] xs;
    public final int[] ys;
    public volatile int phase;

    public Wave(final int trackWidth, final int trackLength, final int startOffset, final int endOffset, final int count, final int segments) {
        this.trackWidth = trackWidth;
        this.trackLength = trackLength;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.count = count;
        this.segments = segments;
        this.width = this.trackWidth;
        this.step = Board.ceilDiv(this.trackLength, this.segments);
        this.xs = new int[this.count];
        this.ys = new int[this.count];
        for (int i = 0; i < this.count; ++i) {
            this.xs[i] = 0 + (this.width >> 1);
            this.ys[i] = this.step * i + (this.step >> 1);
        }
        this.phase = 0;
    }
}

package unnamed;

import pl.calmetix.kulki.M;

public abstract class Selector extends Widget {
    public static final Object TOKEN_MOVE = new Object();
    public static final Object TOKEN_SELECT = new Object();
    public static final Object TOKEN_HINT = new Object();
    public static final Object TOKEN_UNDO = new Object();
    public M game;
    private volatile Byte requestedState;
    private volatile Byte currentStateBox;
    private Byte lastRequested;
    private Byte lastCurrent;
    public byte state2;
    private byte cachedState;
    private long stateChangeTime;
    public int pendingCount = 0;
    public int retryCount = 0;
    private long lastElapsed = Long.MIN_VALUE;
    private long lastNow = Long.MIN_VALUE;
    public int elapsedDelta;
    public int smoothDelta;
    public int nowDelta;
    public boolean wasSelected;
    public boolean hasTarget;
    public boolean changed;
    private volatile Boolean targetValid;
    private Boolean lastTargetValid;
    public volatile MessageDialog target;
    public volatile MessageDialog selected;
    private volatile Short requestedTile;
    private Short lastTile;
    public int pendingBonus;

    public Selector(final GameView gameView) {
        super(gameView, 128, 160);
        this.game = (M)gameView.game;
        this.requestState((byte)1);
    }

    public final byte getCachedState() {
        final Selector selector;
        final Byte b = (selector = this).currentStateBox;
        if (selector.lastCurrent != b) {
            selector.lastCurrent = b;
            selector.cachedState = b;
        }
        return this.cachedState;
    }

    public final void requestState(final byte b) {
        this.requestedState = new Byte(b);
        this.currentStateBox = new Byte(b);
    }

    public boolean isPlayable(final byte b) {
        switch (b) {
            case 1: {
                return true;
            }
            case 2: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public boolean onMessage(final Object o) {
        if (!super.onMessage(o)) {
            switch (this.getCachedState()) {
                case 1: {
                    return true;
                }
                case 2: {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public abstract void onStateChange(final boolean p0, final byte p1);

    public abstract MessageDialog findTarget(final short p0);

    public final boolean selectTarget(final short n) {
        this.target = this.findTarget(n);
        if (this.target != null) {
            this.owner.ready = true;
            this.targetValid = new Boolean(true);
            this.game.postEvent(17, Selector.TOKEN_MOVE);
            return true;
        }
        this.owner.ready = false;
        this.targetValid = new Boolean(false);
        return false;
    }

    // Keeps the pending tile whose color value is higher
    public final void requestTile(final short n) {
        final Short requestedTile;
        if ((requestedTile = this.requestedTile) != this.lastTile) {
            this.lastTile = requestedTile;
            final short shortValue;
            if ((shortValue = requestedTile) != n) {
                final byte colorAt = this.colorAt(shortValue);
                final byte colorAt2;
                if ((colorAt2 = this.colorAt(n)) > colorAt) {
                    this.requestedTile = new Short(n);
                    return;
                }
                if (colorAt2 < colorAt) {
                    this.requestedTile = new Short(shortValue);
                    return;
                }
            }
        }
        this.requestedTile = new Short(n);
    }

    public abstract int scoreFor(final short p0);

    public abstract void applyScore(final short p0, final int p1);

    public abstract void setCursor(final int p0);

    public abstract void clearTile(final short p0);

    public abstract byte colorAt(final short p0);

    public final void commitRequest() {
        this.setCursor(this.elapsedDelta);
        final Short requestedTile;
        if ((requestedTile = this.requestedTile) != this.lastTile) {
            this.lastTile = requestedTile;
            final short shortValue = requestedTile;
            this.selectTarget(shortValue);
            final int pendingBonus = this.pendingBonus;
            this.pendingBonus = 0;
            if (pendingBonus > 0) {
                this.applyScore(shortValue, pendingBonus);
            }
            this.clearTile(shortValue);
        }
    }

    public final void cancelSelection() {
        this.targetValid = new Boolean(false);
        this.selected = null;
        if (this.owner.hasSprite()) {
            this.owner.requestSprite((MessageDialog)null);
        }
    }

    public final void resetGame() {
        System.gc();
        this.game.loadRecord(1);
        this.targetValid = new Boolean(false);
        this.selected = null;
    }

    public boolean update() {
        final long elapsed = this.elapsed;
        final long now = this.now;
        final long n = elapsed;
        final long n2 = now;
        final Selector selector;
        // Frame deltas are clamped to 100 ms
        if ((selector = this).lastElapsed == Long.MIN_VALUE) {
            selector.lastElapsed = n;
        }
        selector.elapsedDelta = (int)Math.abs(n - selector.lastElapsed);
        if (selector.elapsedDelta > 100) {
            selector.elapsedDelta = 100;
        }
        selector.lastElapsed = n;
        selector.smoothDelta = Board.ceilDiv(selector.elapsedDelta, 2);
        if (selector.lastNow == Long.MIN_VALUE) {
            selector.lastNow = n2;
        }
        selector.nowDelta = (int)Math.abs(n2 - selector.lastNow);
        if (selector.nowDelta > 100) {
            selector.nowDelta = 100;
        }
        selector.lastNow = n2;
        final Byte requestedState;
        final boolean b = (requestedState = this.requestedState) != this.lastRequested;
        if (b) {
            this.lastRequested = requestedState;
            this.state2 = requestedState;
        }
        final boolean b2 = b;
        final byte state2 = this.state2;
        if (b2) {
            switch (state2) {
                case 1: {
                    this.stateChangeTime = this.elapsed;
                    this.requestState((byte)2);
                    break;
                }
            }
        }
        switch (state2) {
            case 1: {
                this.wasSelected = false;
                break;
            }
            case 2: {
                this.wasSelected = false;
                final long elapsed2;
                // Stays in state 2 for up to 5 seconds while a redraw or shake is pending
                if ((int)((elapsed2 = this.elapsed) - this.stateChangeTime) <= 5000L) {
                    if (!this.needsRedraw) {
                        break;
                    }
                    if (elapsed2 < this.endTime) {
                        break;
                    }
                }
                this.requestState((byte)3);
                break;
            }
            default: {
                this.onStateChange(b2, state2);
                break;
            }
        }
        final Boolean targetValid;
        final boolean b4 = (targetValid = this.targetValid) != this.lastTargetValid;
        if (b4) {
            this.lastTargetValid = targetValid;
            if (!targetValid) {
                if (targetValid.booleanValue()) {
                    this.hasTarget = true;
                }
                else if (!targetValid.booleanValue()) {
                    this.hasTarget = false;
                }
                this.changed = b4;
                return true;
            }
            this.hasTarget = true;
        }
        this.changed = b4;
        return true;
    }
}

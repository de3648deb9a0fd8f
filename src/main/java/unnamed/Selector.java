/*
 * Base for a screen widget that runs a small state machine and a dialog queue, driven once per
 * frame by update. Requests reach it through volatile boxed fields, and the frame loop spots a new
 * request by comparing the box's identity with the last one it saw, so every request boxes a fresh
 * object even when the value repeats. update measures clamped time deltas, moves state 1 on to 2
 * and state 2 on to 3, and hands every other state to onStateChange. commitRequest shows each
 * newly requested dialog code once, while subclasses supply dialog creation, priorities and
 * hold-back timers.
 */
package unnamed;

import pl.calmetix.kulki.M;

public abstract class Selector extends Widget {
    /**
     * Compared by identity only; showDialog posts this token with event 17.
     */
    public static final Object TOKEN_SHOW_DIALOG = new Object();
    public static final Object TOKEN_SAVE_GAME = new Object();
    public static final Object TOKEN_SAVE_SNAPSHOT = new Object();
    public static final Object TOKEN_UNDO = new Object();
    public M game;
    private volatile Byte requestedState;
    private volatile Byte currentStateBox;
    private Byte lastRequested;
    private Byte lastCurrent;
    public byte currentState;
    private byte cachedState;
    private long stateChangeTime;
    public int pendingCount = 0;
    public int retryCount = 0;
    private long lastElapsed = Long.MIN_VALUE;
    private long lastNow = Long.MIN_VALUE;
    public int elapsedDelta;
    public int halfDelta;
    public int nowDelta;
    public boolean wasSelected;
    public boolean inPlay;
    public boolean changed;
    private volatile Boolean targetValid;
    private Boolean lastTargetValid;
    public volatile MessageDialog nextDialog;
    public volatile MessageDialog shownDialog;
    private volatile Short requestedCode;
    private Short lastCode;
    public int pendingHoldBack;

    public Selector(final GameView gameView) {
        super(gameView, 128, 160);
        this.game = (M)gameView.game;
        // The initial request for state 1 is picked up by the first update, which then moves on to
        // state 2.
        this.requestState((byte)1);
    }

    /**
     * Unboxes only when a new box has arrived since the last call; otherwise it returns the byte
     * cached from the previous box.
     */
    public final byte getCachedState() {
        final Byte current = this.currentStateBox;
        if (this.lastCurrent != current) {
            this.lastCurrent = current;
            this.cachedState = current;
        }
        return this.cachedState;
    }

    public final void requestState(final byte newState) {
        // Both fields get a fresh box, so update and getCachedState each treat a repeated value as
        // a new request.
        this.requestedState = new Byte(newState);
        this.currentStateBox = new Byte(newState);
    }

    /**
     * Stages 1 and 2 ignore keys; every other stage accepts them.
     */
    public boolean ignoresKeys(final byte stage) {
        switch (stage) {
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

    public boolean onMessage(final Object message) {
        if (!super.onMessage(message)) {
            // Messages the base class does not handle are still reported as consumed while the
            // state is 1 or 2.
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

    public abstract void onStateChange(final boolean entered, final byte currentState);

    public abstract MessageDialog createDialog(final short code);

    public final boolean showDialog(final short code) {
        // createDialog may return null; a dialog blocks the owner's keys, marks the target valid
        // and posts event 17, while null unblocks keys and marks the target invalid.
        this.nextDialog = this.createDialog(code);
        if (this.nextDialog != null) {
            this.owner.keysBlocked = true;
            this.targetValid = new Boolean(true);
            this.game.postEvent(17, Selector.TOKEN_SHOW_DIALOG);
            return true;
        }
        this.owner.keysBlocked = false;
        this.targetValid = new Boolean(false);
        return false;
    }

    // Keeps the pending dialog code whose priority is higher
    public final void requestDialog(final short code) {
        // Only a request not yet seen by commitRequest competes: the higher priority wins, and on
        // equal priority, or once the pending code has already been handled, the new code replaces
        // it.
        final Short pending = this.requestedCode;
        if (pending != this.lastCode) {
            this.lastCode = pending;
            final short pendingCode = pending;
            if (pendingCode != code) {
                final byte pendingPriority = this.dialogPriority(pendingCode);
                final byte priority = this.dialogPriority(code);
                if (priority > pendingPriority) {
                    this.requestedCode = new Short(code);
                    return;
                }
                if (priority < pendingPriority) {
                    // Re-boxing the kept code gives it a new identity, so commitRequest still
                    // treats it as unseen even though lastCode now points at the old box.
                    this.requestedCode = new Short(pendingCode);
                    return;
                }
            }
        }
        this.requestedCode = new Short(code);
    }

    public abstract int holdBackFor(final short code);

    public abstract void setHoldBack(final short code, final int value);

    public abstract void countDownHoldBacks(final int value);

    public abstract void markDialogShown(final short code);

    public abstract byte dialogPriority(final short code);

    public final void commitRequest() {
        // Hold-backs tick down by the delta from the latest update, so update should run first in
        // each frame.
        this.countDownHoldBacks(this.elapsedDelta);
        final Short pending = this.requestedCode;
        if (pending != this.lastCode) {
            this.lastCode = pending;
            final short code = pending;
            this.showDialog(code);
            // pendingHoldBack is consumed once and reset to 0, so it applies only to the code
            // shown in this call.
            final int bonus = this.pendingHoldBack;
            this.pendingHoldBack = 0;
            if (bonus > 0) {
                this.setHoldBack(code, bonus);
            }
            this.markDialogShown(code);
        }
    }

    public final void cancelSelection() {
        // Marks the target invalid, drops the shown dialog and closes any dialog the owner has
        // open.
        this.targetValid = new Boolean(false);
        this.shownDialog = null;
        if (this.owner.hasDialog()) {
            this.owner.openDialog(null);
        }
    }

    public final void resetGame() {
        // Collects garbage before storing record 1, then clears the target and the shown dialog.
        System.gc();
        this.game.storeRecord(1);
        this.targetValid = new Boolean(false);
        this.shownDialog = null;
    }

    public boolean update() {
        final long elapsed = this.elapsed;
        final long now = this.now;
        // Frame deltas are clamped to 100 ms
        if (this.lastElapsed == Long.MIN_VALUE) {
            // On the first call the last value is seeded with the current one, so the first delta
            // is 0.
            this.lastElapsed = elapsed;
        }
        // abs counts a backward clock jump as forward time, and the cap means a long gap counts as
        // 100 ms; e.g. a 250 ms gap gives 100 and halfDelta ceilDiv(100, 2) = 50, and 7 ms gives
        // halfDelta 4.
        this.elapsedDelta = (int)Math.abs(elapsed - this.lastElapsed);
        if (this.elapsedDelta > 100) {
            this.elapsedDelta = 100;
        }
        this.lastElapsed = elapsed;
        this.halfDelta = Board.ceilDiv(this.elapsedDelta, 2);
        if (this.lastNow == Long.MIN_VALUE) {
            this.lastNow = now;
        }
        this.nowDelta = (int)Math.abs(now - this.lastNow);
        if (this.nowDelta > 100) {
            this.nowDelta = 100;
        }
        this.lastNow = now;
        final Byte requested = this.requestedState;
        // Identity comparison, so a fresh box holding the same value still counts as a change.
        final boolean stateChanged = requested != this.lastRequested;
        if (stateChanged) {
            this.lastRequested = requested;
            this.currentState = requested;
        }
        final byte current = this.currentState;
        if (stateChanged) {
            switch (current) {
                case 1: {
                    // Entering state 1 stamps the time and at once requests state 2; state 1 still
                    // runs its own case this frame.
                    this.stateChangeTime = this.elapsed;
                    this.requestState((byte)2);
                    break;
                }
            }
        }
        switch (current) {
            case 1: {
                this.wasSelected = false;
                break;
            }
            case 2: {
                this.wasSelected = false;
                // Stays in state 2 for up to 5 seconds while a redraw or slide is pending
                if ((int)(elapsed - this.stateChangeTime) <= 5000L) {
                    if (!this.needsRedraw) {
                        break;
                    }
                    if (elapsed < this.endTime) {
                        break;
                    }
                }
                // Reached early only once needsRedraw is set and elapsed has reached endTime.
                this.requestState((byte)3);
                break;
            }
            default: {
                // Every state other than 1 and 2 is passed on, with stateChanged true only on the
                // frame it was entered.
                this.onStateChange(stateChanged, current);
                break;
            }
        }
        final Boolean valid = this.targetValid;
        // A new targetValid box copies its value into inPlay, false clearing it and true setting
        // it; changed is true only on the frame the box arrives.
        final boolean validChanged = valid != this.lastTargetValid;
        if (validChanged) {
            this.lastTargetValid = valid;
            if (!valid) {
                if (valid.booleanValue()) {
                    this.inPlay = true;
                }
                else if (!valid.booleanValue()) {
                    this.inPlay = false;
                }
                this.changed = validChanged;
                return true;
            }
            this.inPlay = true;
        }
        this.changed = validChanged;
        // Always true, so render leaves the widget marked dirty after every frame.
        return true;
    }
}

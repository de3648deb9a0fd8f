/*
 * Runs the MIDlet's life cycle and funnels all input through one queue: startApp builds the view
 * and a single event thread, and run finishes startup before handing each posted event, in arrival
 * order, to dispatch, which routes it to the shown dialog or to the current scene. Subclasses
 * supply screens through createScreen and releaseScreenResources and the saved bytes through
 * serializeState and deserializeState, which the record helpers call. State is written on pause
 * and on exit, and a premium SMS is sent on its own thread, with its result coming back as an
 * event.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// The MIDlet base: the view, the event thread, screens, the record store, easing tables and the SMS purchase
public abstract class SubscriptionMidlet extends MIDlet implements Runnable {

    /**
     * Event type carrying a Boolean purchase result from startSms to the scene's setActive.
     */
    private static final int EVENT_PURCHASE = 18;

    public static final Random random = new Random();

    /**
     * Fixed-point curves of 65 entries (steps 0..64) with values from 0 to 1024, filled by
     * initEasingTables.
     */
    public static int[] easeOut;
    public static int[] easeInOutQuad;
    public static int[] fadeCurve;
    public static int[] slideCurve;

    public GameView view;
    public volatile int screenType;

    // loading spinner frame and the logo fade
    public int counter;
    public int fadeStep;
    public Image logoImage;
    public int[] fadePixels;
    public int fadeTileWidth;
    public int fadeTileHeight;

    public AdBanner defaultFont;
    public AdBanner fallbackFont;

    public boolean storeReady;
    private String storeName;

    // the premium number is (code - keyBase) / keyDivisor
    public final int keyBase = 66777;
    public final int keyDivisor = 100000;
    public final String dotSuffix = ".";

    private Thread eventThread;
    private volatile boolean running;
    private final Vector events = new Vector();
    private long startTime;

    public abstract void onLaunch();

    protected abstract void initScreen();

    /**
     * The first call builds the tables, font, view and event thread; a later call, after a pause,
     * only resumes the view.
     */
    protected void startApp() {
        if (this.eventThread == null) {
            this.startTime = currentTime();
            this.initEasingTables();
            this.defaultFont = new AdBanner(null, "");
            this.fallbackFont = this.defaultFont;
            this.screenType = 1;
            this.view = new GameView(this);
            this.view.easeTable = easeOut;
            this.running = true;
            this.eventThread = new Thread(this);
            this.eventThread.start();
        }
        else {
            this.view.resume();
        }
    }

    protected void pauseApp() {
        this.saveState();
    }

    protected void destroyApp(final boolean unconditional) {
        // Passing the event thread lets saveOnExit wait for it to finish before saving.
        this.saveOnExit(this.eventThread);
    }

    // leaves the MIDlet, saving the game first
    public final void exit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    protected boolean saveOnExit(final Thread shutdownThread) {
        // Clearing running and waking the queue lets the event loop leave its wait and end.
        this.running = false;
        synchronized (this.events) {
            this.events.notifyAll();
        }
        // Joining the current thread would wait on itself, so the join is skipped when exit is
        // called from the event thread; otherwise it waits at most one second.
        if (shutdownThread != null && shutdownThread != Thread.currentThread()) {
            try {
                shutdownThread.join(1000);
            }
            catch (InterruptedException e) {
            }
        }
        return this.saveState();
    }

    private boolean saveState() {
        // Nothing is saved until a store name has been learned from a successful loadRecord or
        // writeRecord.
        if (!this.storeReady || this.storeName == null) {
            return false;
        }
        try {
            this.writeRecord(this.storeName, 1);
            return true;
        }
        catch (RecordStoreException e) {
            // A failed write marks the store not ready, so later saves return false without
            // trying.
            this.handleStoreError(e);
            return false;
        }
    }

    // true on the first start, when nothing is saved yet
    public boolean startTrial() {
        return !this.storeReady;
    }

    protected void initEasingTables() {
        easeOut = new int[65];
        easeInOutQuad = new int[65];
        fadeCurve = new int[65];
        slideCurve = new int[65];
        for (int i = 0; i <= 64; ++i) {
            final int rest = 64 - i;
            // easeOut starts fast and slows: i 0 gives 1024 - 4096 / 4 = 0, i 32 gives 1024 - 256
            // = 768, i 64 gives 1024.
            easeOut[i] = 1024 - rest * rest / 4;
            // Two half-parabolas that meet at the midpoint: i 31 gives 961 / 2 = 480, i 32 gives
            // 1024 - 1024 / 2 = 512.
            easeInOutQuad[i] = i < 32 ? i * i / 2 : 1024 - rest * rest / 2;
            fadeCurve[i] = i * 16;
            slideCurve[i] = i * i / 4;
        }
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public final long elapsedTime() {
        return currentTime() - this.startTime;
    }

    public static int randomInt(final int bound) {
        return random.nextInt(bound);
    }

    public static Image loadImage(final String name) {
        try {
            return Image.createImage("/" + name + ".png");
        }
        catch (IOException e) {
            return null;
        }
    }

    /* events, handled one by one on the event thread */
    public final void postEvent(final int type, final Object o) {
        // Each event is a pair {Integer type, payload} appended at the end; notifyAll wakes the
        // event thread if it is waiting on an empty queue.
        synchronized (this.events) {
            this.events.addElement(new Object[] { new Integer(type), o });
            this.events.notifyAll();
        }
    }

    public final void postKeyEvent(final int type, final int key) {
        this.postEvent(type, new Integer(key));
    }

    public final void run() {
        // Startup runs on the event thread in this order, so events posted meanwhile wait in the
        // queue until the loop starts.
        this.view.resume();
        this.onLaunch();
        final String[] stores = RecordStore.listRecordStores();
        // Any existing record store counts as saved data.
        this.storeReady = stores != null && stores.length > 0;
        this.initScreen();
        this.startTrial();
        while (this.running) {
            Object[] event = null;
            synchronized (this.events) {
                if (this.events.isEmpty()) {
                    try {
                        // Returns on a post, on exit's notify or on an interrupt; the loop then
                        // checks running again.
                        this.events.wait();
                    }
                    catch (InterruptedException e) {
                    }
                }
                else {
                    event = (Object[])this.events.elementAt(0);
                    this.events.removeElementAt(0);
                }
            }
            // The event is handled outside the lock, so other threads can post while it runs; an
            // event taken after exit has begun is dropped.
            if (event != null && this.running) {
                this.dispatch(((Integer)event[0]).intValue(), event[1]);
            }
        }
    }

    private void dispatch(final int type, final Object o) {
        final Widget scene = this.view.scene;
        final MessageDialog dialog = this.view.activeDialog;
        switch (type) {
            case 0:
            case 1: {
                final int key = ((Integer)o).intValue();
                if (dialog != null) {
                    // While a dialog is shown it gets every key; the scene hears of it only
                    // through onNotify, when the dialog reports a choice.
                    if (dialog.hitTest(type, key) && scene != null) {
                        scene.onNotify(dialog);
                    }
                }
                else if (scene != null) {
                    scene.hitTest(type, key);
                }
                break;
            }
            case 16: {
                if (scene != null) {
                    // The command payload is an array whose first element is the Command.
                    scene.onCommand((Command)((Object[])o)[0]);
                }
                break;
            }
            case 17: {
                if (dialog != null) {
                    // Messages go to the dialog first and then to the scene, both of them when a
                    // dialog is shown.
                    dialog.onMessage(o);
                }
                if (scene != null) {
                    scene.onMessage(o);
                }
                break;
            }
            case EVENT_PURCHASE: {
                if (scene != null) {
                    scene.setActive(((Boolean)o).booleanValue());
                }
                break;
            }
        }
    }

    /* screens */
    public final void switchScreen(final int id) {
        // The subclass may free resources and may redirect to another screen id here.
        final int next = this.releaseScreenResources(id);
        final Widget old = this.view.scene;
        final int direction = this.view.transitionDirection;
        // The transition direction is parked at -1 while there is no scene and restored once the
        // new one is set.
        this.view.transitionDirection = -1;
        this.screenType = 1;
        this.view.requestMode(1);
        this.view.scene = null;
        if (old != null) {
            old.release();
        }
        System.gc();
        // createScreen must return {scene Widget, Integer screen type}; the base version returns
        // no scene and the id as the type.
        final Object[] created = this.createScreen(next);
        this.view.transitionDirection = direction;
        this.view.scene = (Widget)created[0];
        this.screenType = ((Integer)created[1]).intValue();
        this.view.requestMode(1);
    }

    protected Object[] createScreen(final int id) {
        return new Object[] { null, new Integer(id) };
    }

    protected int releaseScreenResources(final int nextScreen) {
        return nextScreen;
    }

    /* record store: record 1 and on hold the state, the rest what the game keeps */
    public final void loadRecord(final String name, final int index) throws RecordStoreException {
        // Opened without creating it, so a missing store throws instead of being made empty.
        final RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            final byte[] data = store.getRecord(index);
            if (data != null && data.length > 0) {
                this.deserializeState(name, index, new ByteArrayInputStream(data));
            }
            // Set only after the read succeeds, so a failed load leaves saving off.
            this.storeName = name;
        }
        finally {
            store.closeRecordStore();
        }
    }

    public final void writeRecord(final String name, final int index) throws RecordStoreException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bytes are built before the store is opened, so the store stays open only for the
        // write.
        this.serializeState(name, index, out);
        final byte[] data = out.toByteArray();
        final RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // setRecord needs an existing id, so empty records are added until the id exists: on a
            // fresh store with index 1, one empty record takes id 1 and then record 1 is set.
            while (store.getNextRecordID() <= index) {
                store.addRecord(new byte[0], 0, 0);
            }
            store.setRecord(index, data, 0, data.length);
            this.storeName = name;
            this.storeReady = true;
        }
        finally {
            store.closeRecordStore();
        }
    }

    public final void writeRecords(final String name, final byte[][] records) {
        try {
            final RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                for (int i = 0; i < records.length; ++i) {
                    // Entry i goes to record id i + 1; a null entry is written as an empty record.
                    final byte[] data = records[i] != null ? records[i] : new byte[0];
                    if (store.getNextRecordID() <= i + 1) {
                        store.addRecord(data, 0, data.length);
                    }
                    else {
                        store.setRecord(i + 1, data, 0, data.length);
                    }
                }
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (RecordStoreException e) {
            this.handleStoreError(e);
        }
    }

    public void resetRecord(final String name) {
        try {
            // Deletes the whole store; a missing store or any other store error is ignored.
            RecordStore.deleteRecordStore(name);
        }
        catch (RecordStoreException e) {
        }
    }

    public final void handleStoreError(final RecordStoreException e) {
        this.storeReady = false;
    }

    protected void serializeState(final String name, final int index, final ByteArrayOutputStream out) {
    }

    protected void deserializeState(final String name, final int index, final ByteArrayInputStream in) {
    }

    public static void writeLong(final OutputStream out, final long value, final int bytes) {
        try {
            for (int shift = (bytes - 1) * 8; shift >= 0; shift -= 8) {
                // Writes the low bytes of the value, most significant first: value 0x1234 with
                // bytes 2 gives 0x12 then 0x34.
                out.write((int)(value >> shift) & 0xff);
            }
        }
        catch (IOException e) {
        }
    }

    public static long readLong(final InputStream in, final int bytes) {
        long value = 0L;
        try {
            for (int i = 0; i < bytes; ++i) {
                // Rebuilds a value written by writeLong with the same byte count, shifting in one
                // byte at a time.
                value = value << 8 | (in.read() & 0xff);
            }
        }
        catch (IOException e) {
        }
        return value;
    }

    /* purchase by premium SMS; the answer reaches the scene's setActive(boolean) */
    public final void startSms(final String price, final String number, final String text, final String port) {
        // Sending can block, so it runs on a thread of its own and the result returns through the
        // event queue.
        new Thread() {
            public void run() {
                boolean paid = false;
                try {
                    // The port must not be null; an empty port leaves it out of the address.
                    final MessageConnection connection = (MessageConnection)Connector.open("sms://" + number + (port.length() > 0 ? ":" + port : ""));
                    try {
                        final TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
                        message.setPayloadText(text);
                        connection.send(message);
                        // paid becomes true only when send returns without throwing; any failure,
                        // opening the connection included, leaves it false.
                        paid = true;
                    }
                    finally {
                        connection.close();
                    }
                }
                catch (Throwable e) {
                }
                SubscriptionMidlet.this.postEvent(EVENT_PURCHASE, new Boolean(paid));
            }
        }.start();
    }
}

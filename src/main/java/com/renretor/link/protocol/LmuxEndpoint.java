/*
 * Carries many channels over one byte pipe by framing each channel's data with its id, type and
 * length, after a fixed handshake that must finish before any thread starts. start then launches
 * three daemon threads: the reader decodes frames and dispatches them to channels, the writer
 * drains the urgent queue and the per-priority ready queues, and the ping thread watches for peer
 * silence. The single lock guards the channel map, all queues and the open state, and
 * wait/notifyAll on it hands work between threads. close is idempotent: it marks every channel
 * dead, wakes all waiters, closes the pipe and runs the close listeners.
 */
package com.renretor.link.protocol;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * One end of an LMUX link: many {@link LmuxChannel}s over one reliable byte pipe.
 *
 * <p>One reader thread dispatches inbound frames to the channels; one writer thread sends
 * urgent frames (OPEN, WINDOW, PING, PONG) first, then the channels' pending frames,
 * interactive before realtime before bulk, round-robin within a priority. A ping thread
 * sends PING every {@link Lmux#PING_INTERVAL_MS} and drops the link after
 * {@link Lmux#LINK_TIMEOUT_MS} without a frame from the peer.
 *
 * <p>The side that {@link #connect}s opens channels with odd ids; the side that
 * {@link #listen}s takes the peer's channels through {@link #accept()} and uses even ids.
 */
public final class LmuxEndpoint implements Closeable {

    /** Shared with every channel; the *Locked methods run while holding it. */
    final Object lock = new Object();

    private final InputStream in;
    private final OutputStream out;
    private final Closeable pipe;
    private final Consumer<String> log;
    private final boolean accepting;

    /**
     * Holds both locally opened channels still awaiting OPEN_ACK and channels accepted from the
     * peer, keyed by id; close clears it.
     */
    private final Map<Integer, LmuxChannel> channels = new HashMap<>();
    /**
     * Encoded protocol frames that jump ahead of all channel data.
     */
    private final ArrayDeque<byte[]> urgent = new ArrayDeque<>();
    /**
     * One deque per priority level, indexed by priority; the channel's inReady flag keeps it in
     * its deque at most once.
     */
    private final List<ArrayDeque<LmuxChannel>> ready = new ArrayList<>();
    /**
     * Peer-opened channels waiting to be taken by accept().
     */
    private final ArrayDeque<LmuxChannel> incoming = new ArrayDeque<>();
    private final List<Runnable> closeListeners = new CopyOnWriteArrayList<>();

    private boolean open = true;
    private String closeReason;
    private int nextId;
    /**
     * Written by the reader and read by the ping thread without the lock, hence volatile.
     */
    private volatile long lastHeard = System.nanoTime();

    private LmuxEndpoint(InputStream in, OutputStream out, Closeable pipe, Consumer<String> log, boolean accepting) {
        this.in = in;
        this.out = out;
        this.pipe = pipe;
        this.log = log;
        this.accepting = accepting;
        // Odd ids for the connecting side and even ids for the listening side, so the two sides
        // never pick the same id.
        this.nextId = accepting ? 2 : 1;
        // Creates every level so that ready.get(priority) is valid for any priority from 0 to
        // PRIORITY_LEVELS - 1.
        for (int i = 0; i < Lmux.PRIORITY_LEVELS; i++) ready.add(new ArrayDeque<>());
    }

    /** Handshakes as the opening side and starts the link. */
    public static LmuxEndpoint connect(InputStream in, OutputStream out, Closeable pipe,
                                       long timeoutMs, Consumer<String> log) throws IOException {
        return start(new LmuxEndpoint(in, out, pipe, log, false), timeoutMs);
    }

    /** Handshakes as the accepting side: the peer's OPENs are taken through {@link #accept()}. */
    public static LmuxEndpoint listen(InputStream in, OutputStream out, Closeable pipe,
                                      long timeoutMs, Consumer<String> log) throws IOException {
        return start(new LmuxEndpoint(in, out, pipe, log, true), timeoutMs);
    }

    private static LmuxEndpoint start(LmuxEndpoint ep, long timeoutMs) throws IOException {
        // Runs first so the reader thread does not consume handshake bytes as a frame header.
        ep.handshake(timeoutMs);
        ep.thread(ep::readLoop, "lmux-reader");
        ep.thread(ep::writeLoop, "lmux-writer");
        ep.thread(ep::pingLoop, "lmux-ping");
        return ep;
    }

    /** Both sides send MAGIC | 0 | version | nonce and check the peer's within the timeout. */
    private void handshake(long timeoutMs) throws IOException {
        // The nonce is only logged, alongside the peer's.
        int nonce = new SecureRandom().nextInt(0x10000);
        byte[] peer = new byte[Lmux.HANDSHAKE_SIZE];
        IOException[] failure = new IOException[1];
        // readFully has no timeout of its own, so it runs on a helper thread while this thread
        // writes and then waits at most timeoutMs in join.
        Thread reader = new Thread(() -> {
            try {
                new DataInputStream(in).readFully(peer);
            } catch (IOException e) {
                failure[0] = e;
            }
        }, "lmux-handshake");
        reader.setDaemon(true);
        reader.start();
        try {
            out.write(Lmux.handshake(nonce));
            out.flush();
            reader.join(timeoutMs);
        } catch (InterruptedException e) {
            // If interrupted the reader may still be alive, so the check below reports a timeout.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            failure[0] = e;
        }
        // Checks run in order: still-blocked reader, then I/O failure, then magic, then the
        // version held at byte 5 of the peer's handshake.
        String problem = reader.isAlive() ? "LMUX handshake timeout after " + timeoutMs + "ms"
                : failure[0] != null ? "LMUX handshake failed: " + failure[0].getMessage()
                : !Lmux.isMagic(peer) ? "LMUX handshake: bad magic"
                : (peer[5] & 0xFF) != Lmux.VERSION ? "LMUX handshake: unsupported version " + (peer[5] & 0xFF)
                : null;
        if (problem != null) {
            // Closing the pipe also ends a reader still blocked on it.
            closeQuietly();
            throw new IOException(problem);
        }
        log.accept("LMUX link up, nonce " + nonce + " / peer " + Lmux.handshakeNonce(peer));
    }

    public boolean isOpen() {
        synchronized (lock) {
            return open;
        }
    }

    public String closeReason() {
        synchronized (lock) {
            return closeReason;
        }
    }

    public void addCloseListener(Runnable listener) {
        boolean closedAlready;
        synchronized (lock) {
            closeListeners.add(listener);
            closedAlready = !open;
        }
        // A listener added once the link is already closed is removed again and run here on the
        // caller's thread.
        if (closedAlready && closeListeners.remove(listener)) listener.run();
    }

    /** Opens a channel and waits for the peer's OPEN_ACK or OPEN_REJECT. */
    public LmuxChannel openChannel(int kind, int priority, long timeoutMs) throws IOException {
        if (priority < 0 || priority >= Lmux.PRIORITY_LEVELS) {
            throw new IllegalArgumentException("priority=" + priority);
        }
        LmuxChannel ch;
        synchronized (lock) {
            if (!open) throw new IOException("LMUX link closed: " + closeReason);
            int id = nextId;
            // Keeps ids within 16 bits while preserving parity: on the connecting side 65533
            // becomes 65535, then 65535 + 2 overflows and wraps to 65535 % 2 + 2 = 3; on the
            // listening side 65534 wraps to 2.
            nextId = nextId + 2 > 0xFFFF ? nextId % 2 + 2 : nextId + 2;
            ch = new LmuxChannel(this, id, kind, priority, 0);
            // Only a channel with pendingOpen set is given a later OPEN_ACK or OPEN_REJECT by
            // dispatchLocked.
            ch.pendingOpen = true;
            channels.put(id, ch);
            urgentLocked(Lmux.frame(Lmux.T_OPEN, id, new byte[]{(byte) kind, (byte) priority}));
        }
        // The OPEN is already queued; the reader thread delivers the peer's answer through
        // dispatchLocked.
        ch.awaitOpen(timeoutMs);
        return ch;
    }

    /** Waits for the next channel the peer opens; only on a {@link #listen}ing endpoint. */
    public LmuxChannel accept() throws IOException {
        synchronized (lock) {
            // The notifyAll that follows an accepted OPEN (from urgentLocked) or from close ends
            // this wait.
            while (open && incoming.isEmpty()) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted");
                }
            }
            if (!incoming.isEmpty()) return incoming.poll();
            throw new IOException("LMUX link closed: " + closeReason);
        }
    }

    @Override
    public void close() {
        close("closed locally");
    }

    public void close(String reason) {
        synchronized (lock) {
            // Only the first close takes effect and keeps its reason.
            if (!open) return;
            open = false;
            closeReason = reason;
            for (LmuxChannel ch : channels.values()) ch.onLinkDeadLocked();
            channels.clear();
            // Wakes accept, the writer and any other thread waiting on the lock.
            lock.notifyAll();
        }
        log.accept("LMUX link closed: " + reason);
        // Done outside the lock; closing the pipe also ends a reader blocked in readFully.
        closeQuietly();
        for (Runnable l : closeListeners) {
            try {
                l.run();
            } catch (RuntimeException ignore) {
                // One listener's failure does not keep the others from running.
            }
        }
    }

    // ===== Called by LmuxChannel under lock =====

    boolean isOpenLocked() {
        return open;
    }

    /**
     * The caller must hold lock.
     */
    void enqueueLocked(LmuxChannel ch, byte[] frame) throws IOException {
        if (!open) throw new IOException("LMUX link closed: " + closeReason);
        ch.pending.add(frame);
        if (!ch.inReady) {
            ch.inReady = true;
            ready.get(ch.priority()).add(ch);
        }
        // Wakes the writer, which may be waiting for work.
        lock.notifyAll();
    }

    void urgentLocked(byte[] frame) {
        // After close, urgent frames are dropped silently rather than thrown.
        if (!open) return;
        urgent.add(frame);
        lock.notifyAll();
    }

    void removeLocked(LmuxChannel ch) {
        // Frames it already queued (its CLOSE) still go out: the ready queues keep it.
        channels.remove(ch.id(), ch);
    }

    // ===== Threads =====

    private void thread(Runnable body, String name) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    private void readLoop() {
        DataInputStream input = new DataInputStream(in);
        byte[] header = new byte[Lmux.HEADER_SIZE];
        try {
            while (isOpen()) {
                input.readFully(header);
                int type = header[0] & 0xFF;
                // Byte 0 is the type, bytes 2 and 3 a big-endian channel id, and the length starts
                // at byte 4; byte 1 is not read here.
                int id = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
                long length = Lmux.readU32(header, 4);
                // The length is checked against its cap before the buffer is allocated, with DATA
                // frames allowed the larger MAX_DATA.
                long max = type == Lmux.T_DATA ? Lmux.MAX_DATA : Lmux.MAX_CONTROL_PAYLOAD;
                if (length > max) throw new IOException("LMUX " + Lmux.typeName(type) + " payload " + length + " > " + max);
                byte[] payload = new byte[(int) length];
                input.readFully(payload);
                // Every complete frame, PONG included, counts as hearing from the peer.
                lastHeard = System.nanoTime();
                synchronized (lock) {
                    dispatchLocked(type, id, payload);
                }
            }
        } catch (IOException e) {
            // If the link was already closed the existing reason is reused, and close then returns
            // at once.
            close(isOpen() ? "read failed: " + e.getMessage() : closeReason());
        }
    }

    private void dispatchLocked(int type, int id, byte[] payload) throws IOException {
        LmuxChannel ch = channels.get(id);
        switch (type) {
            case Lmux.T_OPEN:
                // A listening endpoint rejects a duplicate id with REJECT_LIMIT; a connecting
                // endpoint or a payload under 2 bytes gets REJECT_NOT_READY.
                if (!accepting || payload.length < 2 || channels.containsKey(id)) {
                    int reason = accepting && payload.length >= 2 ? Lmux.REJECT_LIMIT : Lmux.REJECT_NOT_READY;
                    urgentLocked(Lmux.frame(Lmux.T_OPEN_REJECT, id, new byte[]{(byte) reason}));
                    return;
                }
                LmuxChannel opened = new LmuxChannel(this, id, payload[0] & 0xFF,
                        Math.min(payload[1] & 0xFF, Lmux.PRIORITY_LEVELS - 1), Lmux.DEFAULT_WINDOW);
                opened.opened = true;
                channels.put(id, opened);
                incoming.add(opened);
                // The ACK carries this side's receive window as a 4-byte value.
                urgentLocked(Lmux.frame(Lmux.T_OPEN_ACK, id, Lmux.u32(Lmux.DEFAULT_WINDOW)));
                return;
            case Lmux.T_OPEN_ACK:
                // Answers for unknown or already-open channels are ignored; a payload under 4
                // bytes passes a window of 0.
                if (ch != null && ch.pendingOpen) ch.onAckLocked(payload.length >= 4 ? Lmux.readU32(payload, 0) : 0);
                return;
            case Lmux.T_OPEN_REJECT:
                if (ch != null && ch.pendingOpen) ch.onRejectLocked(payload.length >= 1 ? payload[0] & 0xFF : 0);
                return;
            case Lmux.T_DATA:
                if (ch != null) ch.onDataLocked(payload);
                return;
            case Lmux.T_WINDOW:
                if (ch != null && payload.length >= 4) ch.onWindowLocked(Lmux.readU32(payload, 0));
                return;
            case Lmux.T_CLOSE:
                if (ch != null) ch.onRemoteCloseLocked();
                return;
            case Lmux.T_PING:
                // PINGs and PONGs use channel id 0.
                urgentLocked(Lmux.frame(Lmux.T_PONG, 0, new byte[0]));
                return;
            default:
                // PONG only refreshes lastHeard; unknown types are skipped.
        }
    }

    private void writeLoop() {
        try {
            while (true) {
                byte[] frame = null;
                synchronized (lock) {
                    while (open && (frame = nextFrameLocked()) == null) lock.wait();
                    // On close any frames still queued are discarded.
                    if (!open) return;
                }
                // Writing outside the lock lets other threads queue frames during a blocking
                // write.
                out.write(frame);
                out.flush();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            close("write failed: " + e.getMessage());
        }
    }

    private byte[] nextFrameLocked() {
        if (!urgent.isEmpty()) return urgent.poll();
        for (ArrayDeque<LmuxChannel> queue : ready) {
            LmuxChannel ch = queue.poll();
            if (ch == null) continue;
            byte[] frame = ch.pending.poll();
            // One frame per turn: a channel with more pending goes to the tail, so A with two
            // frames and B with one in the same queue send A, B, A.
            if (ch.pending.isEmpty()) ch.inReady = false;
            else queue.add(ch);
            // A channel whose pending deque was empty is just dropped, and the search moves on to
            // the next priority.
            if (frame != null) return frame;
        }
        return null;
    }

    private void pingLoop() {
        try {
            while (isOpen()) {
                Thread.sleep(Lmux.PING_INTERVAL_MS);
                // Silence is checked only once per interval, so detection can lag the timeout by
                // up to PING_INTERVAL_MS.
                if ((System.nanoTime() - lastHeard) / 1_000_000L > Lmux.LINK_TIMEOUT_MS) {
                    close("peer silent for " + Lmux.LINK_TIMEOUT_MS + "ms");
                    return;
                }
                synchronized (lock) {
                    urgentLocked(Lmux.frame(Lmux.T_PING, 0, new byte[0]));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void closeQuietly() {
        try {
            pipe.close();
        } catch (IOException ignore) {
            // The link is gone either way.
        }
    }
}

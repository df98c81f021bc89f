/*
 * Presents one channel of a multiplexed link as a blocking InputStream and OutputStream pair. All
 * state is guarded by the endpoint's lock, and the methods ending in Locked expect the caller to
 * hold it already. The endpoint feeds inbound DATA, WINDOW, ACK, reject and close events through
 * those methods, which update flags and notifyAll so blocked readers, writers and awaitOpen
 * recheck their conditions. Readers drain a queue of payload arrays and return credit with WINDOW
 * frames. Writers spend send credit, splitting output into DATA frames queued on the endpoint.
 */
package com.renretor.link.protocol;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;

/**
 * One multiplexed LMUX channel, exposed as a pair of byte streams through
 * {@link #getOutputStream()} / {@link #getInputStream()}.
 *
 * <p>Receive side: inbound bytes are queued, bounded by the receive window;
 * credit is granted back via WINDOW frames as bytes are read.
 * Send side: {@code write} blocks for credit and chunks into DATA frames of
 * at most {@link Lmux#MAX_DATA} bytes handed to the endpoint.
 */
public final class LmuxChannel implements Closeable {

    private final int id;
    private final int kind;
    private final int priority;
    private final LmuxEndpoint ep;
    /**
     * This is the endpoint's own monitor, so one lock covers the endpoint and every channel, and
     * each notifyAll wakes waiters on all of them.
     */
    private final Object lock;

    /** Outbound byte budget the local writer may still spend. */
    private long sendCredit;
    /** True until OPEN_ACK / OPEN_REJECT arrives. */
    boolean pendingOpen;
    boolean opened;
    private boolean localClosed;
    private boolean remoteClosed;
    private boolean dead;
    /**
     * Nonzero means the open was refused; close() then sends no CLOSE frame.
     */
    private int rejectCode;

    /** Received byte queue, read through {@link #recvOffset}. */
    private final ArrayDeque<byte[]> recv = new ArrayDeque<>();
    /**
     * Index of the first unread byte in the array at the head of recv.
     */
    private int recvOffset;
    /**
     * Unread bytes across the whole queue; onDataLocked checks this against the receive window.
     */
    private long recvBuffered;
    /** Bytes consumed since the last WINDOW grant was sent. */
    private long consumedSinceUpdate;

    final ArrayDeque<byte[]> pending = new ArrayDeque<>();
    boolean inReady;

    private final InputStream input = new ChannelInput();
    private final OutputStream output = new ChannelOutput();

    /**
     * The starting send credit; onAckLocked adds the peer's grant on top.
     */
    LmuxChannel(LmuxEndpoint ep, int id, int kind, int priority, long initialSendCredit) {
        this.ep = ep;
        this.lock = ep.lock;
        this.id = id;
        this.kind = kind;
        this.priority = priority;
        this.sendCredit = initialSendCredit;
    }

    public int id() {
        return id;
    }

    public int kind() {
        return kind;
    }

    public int priority() {
        return priority;
    }

    /** Blocking input stream for this channel's inbound bytes. */
    public InputStream getInputStream() {
        return input;
    }

    /** Flow-controlled output stream — writes may block for credit. */
    public OutputStream getOutputStream() {
        return output;
    }

    public boolean isOpen() {
        synchronized (lock) {
            return !localClosed && !remoteClosed && !dead;
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            // A repeated close is a no-op, so only one CLOSE frame is queued.
            if (localClosed) return;
            localClosed = true;
            if (!dead && ep.isOpenLocked() && rejectCode == 0) {
                try {
                    ep.enqueueLocked(this, Lmux.frame(Lmux.T_CLOSE, id, new byte[]{Lmux.CLOSE_NORMAL}));
                } catch (IOException ignore) {
                    // The channel is closed locally either way.
                }
            }
            // The channel leaves the endpoint only once both sides have closed or the link is
            // dead; otherwise onRemoteCloseLocked removes it later.
            if (remoteClosed || dead) ep.removeLocked(this);
            pendingOpen = false;
            // Wakes blocked readers, writers and awaitOpen, which then see localClosed.
            lock.notifyAll();
        }
    }

    // ===== Internals =====

    /** Wait for OPEN_ACK / OPEN_REJECT; throws IOException on reject or timeout. */
    void awaitOpen(long timeoutMillis) throws IOException {
        // The deadline is fixed before taking the lock, so time spent waiting for the monitor
        // counts toward the timeout.
        long deadline = System.nanoTime() + timeoutMillis * 1_000_000L;
        synchronized (lock) {
            while (pendingOpen && !dead) {
                long remainingMs = (deadline - System.nanoTime()) / 1_000_000L;
                // Truncating to milliseconds stops the loop once under 1 ms remains, so wait(0),
                // which would wait with no limit, is never called.
                if (remainingMs <= 0) break;
                try {
                    lock.wait(remainingMs);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag; the checks below then treat a still-pending
                    // open as a timeout.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Reject is tested first because onRejectLocked never sets dead.
            if (rejectCode != 0) {
                throw new IOException("LMUX channel rejected, reason=" + rejectCode);
            }
            if (dead) {
                throw new IOException("LMUX link closed while opening channel");
            }
            // On timeout the channel is closed locally and removed without sending a CLOSE frame.
            if (pendingOpen || !opened) {
                pendingOpen = false;
                localClosed = true;
                ep.removeLocked(this);
                throw new IOException("LMUX channel open timeout after " + timeoutMillis + "ms");
            }
        }
    }

    void onAckLocked(long initialSendCredit) {
        pendingOpen = false;
        opened = true;
        sendCredit += initialSendCredit;
        lock.notifyAll();
    }

    void onRejectLocked(int reason) {
        // A zero reason becomes REJECT_NOT_READY so rejectCode stays nonzero, which awaitOpen and
        // close depend on.
        rejectCode = reason != 0 ? reason : Lmux.REJECT_NOT_READY;
        pendingOpen = false;
        remoteClosed = true;
        ep.removeLocked(this);
        lock.notifyAll();
    }

    /**
     * Marks both sides closed and sets rejectCode so close() sends nothing; unlike onRejectLocked
     * it neither removes the channel nor wakes waiters.
     */
    void rejectLocally() {
        rejectCode = Lmux.REJECT_NOT_READY;
        localClosed = true;
        remoteClosed = true;
    }

    void onDataLocked(byte[] payload) throws IOException {
        // Data arriving after a local close is dropped and earns the peer no credit.
        if (localClosed) return;
        // For example, 250000 buffered plus a 16384-byte payload gives 266384, over the 262144
        // window, so the exception goes back to the caller.
        if (recvBuffered + payload.length > Lmux.DEFAULT_WINDOW) {
            // The peer overran its send window — it violated flow control.
            throw new IOException("LMUX channel " + id + " peer exceeded window");
        }
        recv.add(payload);
        recvBuffered += payload.length;
        lock.notifyAll();
    }

    void onWindowLocked(long bytesConsumed) {
        sendCredit += bytesConsumed;
        lock.notifyAll();
    }

    void onRemoteCloseLocked() {
        remoteClosed = true;
        // Both directions are now closed, so the endpoint can forget the channel.
        if (localClosed) ep.removeLocked(this);
        lock.notifyAll();
    }

    void onLinkDeadLocked() {
        // Only sets the flag; the wait loops check it once they are woken.
        dead = true;
    }

    private final class ChannelInput extends InputStream {
        private final byte[] one = new byte[1];

        @Override
        public int read() throws IOException {
            // Returns -1 at end of stream, otherwise the byte as an unsigned value from 0 to 255.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            // Written as off > length - len so that off + len cannot overflow.
            if (off < 0 || len < 0 || off > buf.length - len) {
                throw new IndexOutOfBoundsException();
            }
            if (len == 0) return 0;

            synchronized (lock) {
                // Buffered bytes are always returned before end of stream or an error, because
                // these checks run only when the queue is empty.
                while (recvBuffered == 0) {
                    if (remoteClosed) return -1;
                    if (localClosed) throw new IOException("LMUX channel " + id + " closed");
                    if (dead) throw new IOException("LMUX link closed: " + ep.closeReason());
                    try {
                        lock.wait();
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException();
                    }
                }

                int copied = 0;
                // May span arrays: with len 10, 6 bytes left in the head and 8 in the next array,
                // it copies 6, polls the head, then copies 4 and leaves recvOffset at 4.
                while (copied < len && !recv.isEmpty()) {
                    byte[] head = recv.peek();
                    int n = Math.min(len - copied, head.length - recvOffset);
                    System.arraycopy(head, recvOffset, buf, off + copied, n);
                    copied += n;
                    recvOffset += n;
                    if (recvOffset == head.length) {
                        recv.poll();
                        recvOffset = 0;
                    }
                }
                recvBuffered -= copied;
                consumedSinceUpdate += copied;

                // Grant credit back often enough to keep the peer streaming.
                if (consumedSinceUpdate >= Lmux.DEFAULT_WINDOW / 4
                        && !remoteClosed && !dead) {
                    ep.urgentLocked(Lmux.frame(Lmux.T_WINDOW, id, Lmux.u32(consumedSinceUpdate)));
                    consumedSinceUpdate = 0;
                }
                return copied;
            }
        }

        @Override
        public int available() {
            synchronized (lock) {
                // Clamped because the buffered count is a long.
                return (int) Math.min(Integer.MAX_VALUE, recvBuffered);
            }
        }

        @Override
        public void close() {
            LmuxChannel.this.close();
        }
    }

    private final class ChannelOutput extends OutputStream {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] buf, int off, int len) throws IOException {
            if (off < 0 || len < 0 || off > buf.length - len) {
                throw new IndexOutOfBoundsException();
            }
            while (len > 0) {
                // The lock is released between chunks, so other threads can run while a large
                // write is in progress.
                synchronized (lock) {
                    // Blocks until credit arrives through ACK or WINDOW, or until a close or link
                    // failure ends the wait.
                    while (sendCredit <= 0 && !localClosed && !remoteClosed && !dead) {
                        try {
                            lock.wait();
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException();
                        }
                    }
                    if (localClosed) {
                        throw new IOException("LMUX channel " + id + " closed");
                    }
                    if (remoteClosed) {
                        throw new IOException("LMUX channel " + id + " closed by peer");
                    }
                    if (dead) {
                        throw new IOException("LMUX link closed: " + ep.closeReason());
                    }
                    // For example, len 40000 with credit 20000 sends 16384, then 3616, then waits
                    // for more credit for the remaining 20000.
                    int chunk = (int) Math.min(Math.min(len, Lmux.MAX_DATA), sendCredit);
                    sendCredit -= chunk;
                    // The credit is debited and the frame queued under the same lock, so the two
                    // stay consistent for each chunk.
                    ep.enqueueLocked(LmuxChannel.this, Lmux.frame(Lmux.T_DATA, id, buf, off, chunk));
                    off += chunk;
                    len -= chunk;
                }
            }
        }

        @Override
        public void close() {
            LmuxChannel.this.close();
        }
    }
}

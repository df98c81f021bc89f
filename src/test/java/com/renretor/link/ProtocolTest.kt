/*
 * Checks the wire rules below the UI: VideoConfig bodies, remote-packet framing, LMUX channels
 * over a loopback socket pair, and TLS pinning against a receiver started on 127.0.0.1. socketPair
 * yields two connected sockets through an ephemeral server port, which it closes once accepted.
 * The LMUX and TLS tests use real sockets, and each closes or stops what it opened.
 */
package com.renretor.link

import com.renretor.link.net.FingerprintMismatchException
import com.renretor.link.net.LinkTlsClient
import com.renretor.link.net.LinkReceiver
import com.renretor.link.net.LinkSession
import com.renretor.link.net.MissingFingerprintException
import com.renretor.link.net.ReceiverIdentityChangedException
import com.renretor.link.protocol.ControlPayloads
import com.renretor.link.protocol.Lmux
import com.renretor.link.protocol.LmuxEndpoint
import com.renretor.link.protocol.VideoConfig
import com.renretor.link.stub.StandInReceiver
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException
import java.net.Socket
import java.nio.channels.ServerSocketChannel
import java.util.concurrent.CompletableFuture
import kotlin.random.Random

/** The rules the sessions rest on: video configs, LMUX flow control, pinned TLS. */
@RunWith(RobolectricTestRunner::class)
class ProtocolTest {

    @Test
    fun videoConfigRoundTripsAndRefusesBadBodies() {
        // A decode of an encode must give back width, height and csd1 unchanged.
        val c = VideoConfig.decode(VideoConfig(1280, 720, byteArrayOf(0, 0, 0, 1, 0x67), byteArrayOf(0, 0, 0, 1, 0x68)).encode())
        assertEquals(1280 to 720, c.width to c.height)
        assertArrayEquals(byteArrayOf(0, 0, 0, 1, 0x68), c.csd1)
        val body = c.encode()
        // One byte too many or one too few both throw, so decode requires the body to be consumed
        // exactly.
        assertThrows(IllegalArgumentException::class.java) { VideoConfig.decode(body + 0) }
        assertThrows(IllegalArgumentException::class.java) { VideoConfig.decode(body.copyOf(body.size - 1)) }
        // The constructor refuses a width of 4096 while it accepts 1280.
        assertThrows(IllegalArgumentException::class.java) { VideoConfig(4096, 720, byteArrayOf(1), byteArrayOf(1)) }
    }

    @Test
    fun remotePacketsDecodeAsEncodeRemoteMakesThem() {
        val packet = ControlPayloads.encodeRemote(ControlPayloads.REMOTE_KIND_COMMAND, byteArrayOf(9))
        assertEquals(ControlPayloads.REMOTE_KIND_COMMAND, ControlPayloads.remoteKind(packet))
        assertArrayEquals(byteArrayOf(9), ControlPayloads.remoteBody(packet))
        // A one-byte packet is too short to hold a kind and throws instead of yielding one.
        assertThrows(IllegalArgumentException::class.java) { ControlPayloads.remoteKind(byteArrayOf(1)) }
    }

    @Test
    fun lmuxCarriesMoreThanAWindowIntactAndAPeerThatTakesNoChannelsRejects() {
        val (a, b) = socketPair()
        // The listening end runs on a pool thread so that both ends can set up at once on one
        // socket pair.
        val listening = CompletableFuture.supplyAsync { LmuxEndpoint.listen(b.getInputStream(), b.getOutputStream(), b, 3000) {} }
        val phone = LmuxEndpoint.connect(a.getInputStream(), a.getOutputStream(), a, 3000) {}
        val far = listening.get()
        // Three windows plus 123 bytes, from a seed of 7 so the data repeats run to run, cannot be
        // sent unless the reader keeps granting window. The write therefore runs asynchronously
        // while this thread reads.
        val data = Random(7).nextBytes(3 * Lmux.DEFAULT_WINDOW + 123)
        val sent = CompletableFuture.runAsync {
            phone.openChannel(Lmux.KIND_MIRROR, Lmux.PRIO_BULK, 3000).outputStream.write(data)
        }
        val got = far.accept().inputStream.readNBytes(data.size)
        // get rethrows any failure of the writer.
        sent.get()
        assertArrayEquals(data, got)
        // The far end takes channels; the phone's end does not.
        val refused = assertThrows(IOException::class.java) { far.openChannel(Lmux.KIND_CONTROL, 0, 3000) }
        // The refusal must come back as an IOException whose message says rejected, not as a hang.
        assertTrue(refused.message, refused.message!!.contains("rejected"))
        phone.close()
        // Once the phone's end closes, accept on the far end throws instead of blocking.
        assertThrows(IOException::class.java) { far.accept() }
    }

    @Test
    fun sessionsArePinnedToTheReceiversFingerprint() {
        // The receiver keeps its files under target/test-app/receiver, and the finally stops it
        // even when an assertion fails.
        val receiver = StandInReceiver("127.0.0.1", File("target/test-app/receiver")) {}.also { it.start() }
        try {
            val fp = LinkTlsClient.fetchFingerprint("127.0.0.1", 48212)
            assertEquals(receiver.fingerprint, fp)
            // Reversing the hex gives a wrong pin of the same length.
            val wrong = fp.reversed()
            assertThrows(FingerprintMismatchException::class.java) {
                // A raw upgrade with the wrong pin throws FingerprintMismatchException.
                LinkTlsClient.upgrade(Socket("127.0.0.1", 48212), "127.0.0.1", 48212, wrong)
            }
            fun session(fingerprint: String?) = LinkSession(LinkReceiver("r", "127.0.0.1", 48210, 48211, fingerprint), 48212, 3, 1024L, { _, _ -> }, {})
            // A session with the wrong pin throws ReceiverIdentityChangedException, and a session
            // with no pin throws MissingFingerprintException rather than connecting unpinned.
            assertThrows(ReceiverIdentityChangedException::class.java) { session(wrong).connect() }
            assertThrows(MissingFingerprintException::class.java) { session(null).connect() }
            // The uppercased pin still connects, so the comparison ignores case.
            val ok = session(fp.uppercase()).apply { connect() }
            assertTrue(ok.isOpen && ok.has(1024L))
            ok.close()
        } finally {
            receiver.stop()
        }
    }

    private fun socketPair(): Pair<Socket, Socket> {
        val server = ServerSocketChannel.open().bind(null)
        val a = Socket("127.0.0.1", server.socket().localPort)
        val b = server.accept().socket()
        server.close()
        return a to b
    }
}

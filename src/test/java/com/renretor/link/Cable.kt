package com.renretor.link

import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager
import java.io.FileDescriptor
import java.nio.channels.SocketChannel

/**
 * STAND-IN for the USB accessory cable to the projector: the accessory's file is one end of a
 * socket whose other end the stand-in receiver serves (StandInReceiver.cable).
 */
@Implements(UsbManager::class)
class Cable : ShadowUsbManager() {

    @Implementation
    override fun openAccessory(accessory: UsbAccessory): ParcelFileDescriptor? {
        val end = plugged ?: return null
        val fd = end.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(end) as FileDescriptor
        return ParcelFileDescriptor(fd)
    }

    companion object {
        /** The phone's end of the plugged cable. */
        @Volatile var plugged: SocketChannel? = null

        /** The projector as the accessory it shows itself as, its hint in the description. */
        fun accessory(fingerprint: String, mux: Boolean) = UsbAccessory(
            "RenreTor", "LuminaLink Wired",
            "fp=$fingerprint;ip=127.0.0.1;name=Stand-in Receiver;mux=${if (mux) 1 else 0}", "1.0", null, null,
        )
    }
}

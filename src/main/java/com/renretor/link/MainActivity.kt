/*
 * Runs the phone-side home screen for casting. It picks a target receiver from LAN discovery, a
 * scanned code, a luminalink link, a typed host or a matching USB accessory, then starts
 * CaptureService with a screen-capture grant. render() is the one place that turns uiState and the
 * current receiver or accessory into HomeScreen.State, and rerender() replays its last arguments.
 * Discovery, control-target resolution and wired probes run on background threads and hand results
 * back through runOnUiThread, where discoveryGeneration and wiredControlGeneration drop results
 * that arrived too late. CaptureService broadcasts, USB detach and network changes move the state
 * machine, and privacy consent gates discovery, scanning and new intents.
 */
package com.renretor.link

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.util.Log
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.renretor.link.capture.CaptureService
import com.renretor.link.capture.LocalAudioMuteController
import com.renretor.link.control.AnnotateActivity
import com.renretor.link.control.ContentActivity
import com.renretor.link.control.ReceiverExtras
import com.renretor.link.control.RemoteActivity
import com.renretor.link.control.ScreenViewActivity
import com.renretor.link.control.SlideshowActivity
import com.renretor.link.control.connectErrorText
import com.renretor.link.net.ControlChannel
import com.renretor.link.net.DiscoveryClient
import com.renretor.link.net.KnownReceivers
import com.renretor.link.net.LinkIdentity
import com.renretor.link.net.LinkReceiver
import com.renretor.link.net.LinkSession
import com.renretor.link.net.UsbLink
import com.renretor.link.net.WiredControlResolver
import com.renretor.link.net.WiredHint
import com.renretor.link.protocol.ControlPayloads
import com.renretor.link.protocol.HelloPayload
import com.renretor.link.protocol.LinkProtocol
import java.net.InetSocketAddress
import java.net.Socket

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Read once in onCreate. When true, the capture start intent carries test_tone so
         * CaptureService receives it.
         */
        private const val EXTRA_TEST_TONE = "testTone"
        /**
         * An int extra that overrides the saved rotation index in buildContentView before
         * clamping.
         */
        private const val EXTRA_ROTATION_INDEX = "rotationIndex"
        /**
         * These extras are honoured only in debuggable builds by debugOpenIfRequested. One names
         * the page to open and the other asks that page to run automatically.
         */
        private const val EXTRA_DEBUG_OPEN = "lc.debug.open"
        private const val EXTRA_DEBUG_AUTO = "lc.debug.auto"
        /**
         * Private preference file holding the rotation index, the A/V offset and whether the
         * capture guide has been shown.
         */
        private const val PREFERENCES = "luminalink_ui"
        private const val KEY_ROTATION_INDEX = "video_rotation_index"
        private const val KEY_AV_OFFSET_MS = "avOffsetMs"
        private const val KEY_CAPTURE_GUIDE_SHOWN = "capture_guide_shown"
        /**
         * Valid rotation indexes are 0 to 2. selectedVideoRotation maps them to 0, 270 and 90
         * degrees.
         */
        private const val ROTATION_COUNT = 3
        /**
         * isLuminaLinkAccessory accepts an accessory only when its manufacturer, model and version
         * all equal these three strings exactly.
         */
        private const val USB_MANUFACTURER = "RenreTor"
        private const val USB_MODEL = "LuminaLink Wired"
        private const val USB_VERSION = "1.0"
        /**
         * WIRED_CONFIRM_MS delays the single recheck after a lit control tile fails.
         * WIRED_RETRY_MS spaces reprobes while there is no wired control target.
         * USB_UPGRADE_RETRY_MS spaces reprobes that try to move a Wi-Fi target onto the USB link.
         */
        private const val WIRED_CONFIRM_MS = 1500L
        private const val WIRED_RETRY_MS = 5000L
        private const val USB_UPGRADE_RETRY_MS = 10000L
        private val COLOR_BACKGROUND = Color.rgb(248, 249, 251)
        private val COLOR_CARD = Color.WHITE
        private val COLOR_BORDER = Color.rgb(225, 228, 233)
        private val COLOR_PRIMARY_TEXT = Color.rgb(30, 32, 36)
        private val COLOR_PRIMARY = Color.rgb(45, 103, 225)
        private val COLOR_PRIMARY_SOFT = Color.rgb(235, 241, 255)
        private val COLOR_SECONDARY_TEXT = Color.rgb(105, 110, 120)
        private val COLOR_SEARCHING = Color.rgb(184, 126, 20)
        private val COLOR_READY = Color.rgb(28, 151, 94)
        private val COLOR_CASTING = Color.rgb(45, 103, 225)
        private val COLOR_DANGER = Color.rgb(200, 53, 67)
    }

    /**
     * Only READY (start) and CASTING (stop) enable the primary button, and an ERROR tap reruns
     * discovery. SEARCHING and CONNECTING are shown as busy and ignore the tap.
     */
    private enum class UiState { SEARCHING, READY, CONNECTING, CASTING, ERROR }

    /**
     * Resolved on first use in startProjectionRequest. The !! throws at once if the system service
     * is absent.
     */
    private val projectionManager: MediaProjectionManager by lazy { getSystemService(MediaProjectionManager::class.java)!! }
    /**
     * Assigned in buildContentView during onCreate. Every render call dereferences it, so render
     * cannot run before the content view is built.
     */
    private lateinit var home: HomeScreen
    /** 当前选中的接收端。 */
    @Volatile private var receiver: LinkReceiver? = null
    /** 已探测出的控制通道目标（无线 ip 或 USB 链路）。 */
    @Volatile private var controlReceiver: LinkReceiver? = null
    /** 有线控制通道的状态提示（探测中/不可用）；null 表示无提示。 */
    @Volatile private var controlHint: String? = null
    /**
     * The wired retry, the wired confirm and the control-loss grace timer are fixed Runnable
     * instances posted here, so removeCallbacks in onStop and clearWiredControl can cancel them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /** 有线控制通道重探调度。 */
    private val wiredRetry = Runnable { revalidateWiredControl("定时重试") }
    /** 已点亮的控制通道探测失败后，先保持点亮，延时复核一次。 */
    private var wiredConfirmPending = false
    /**
     * Fires WIRED_CONFIRM_MS after a lit tile's probe failed. probeWiredControl sets
     * lastWiredProbeAt to 0 first, so this recheck is not pushed back by the one-second spacing.
     */
    private val wiredConfirm = Runnable { revalidateWiredControl("失败复核") }
    /** USB 链路断开时立即重探有线控制通道。 */
    private val usbDownListener: () -> Unit = { mainHandler.post { revalidateWiredControl("USB 链路断开") } }
    /**
     * Bumped whenever the choice of receiver changes: a discovery start, a link or scan choice, a
     * manual host or an adopted accessory. A discovery thread applies its result only if the value
     * it captured still matches.
     */
    private var discoveryGeneration = 0
    private var consentShowing = false
    /**
     * Kept within 0..ROTATION_COUNT-1. It is written to preferences on every change and again
     * before each capture.
     */
    private var rotationIndex = 0
    /**
     * Starts as muting the phone during a cast. Only the settings sheet changes it, and nothing in
     * this class persists it.
     */
    private var muteLocal = true
    /**
     * Kept within -300..600 ms, both when loaded and when changed.
     */
    private var avOffsetMs = 0
    /**
     * Both values come from CaptureService's casting broadcast and are reset on stopped.
     * projectorMuted picks the audio label and projectorSplit shows the fullscreen-me button.
     */
    private var projectorMuted = false
    private var projectorSplit = false
    /**
     * Set once from the launch intent in onCreate and passed on each capture start.
     */
    private var testToneEnabled = false
    private var debugOpenPending = false
    private var debugAutoSlides = false   // 调试：打开幻灯片后自动播放
    private var debugAutoSave = false     // 调试：打开涂写后自动保存
    /**
     * The last arguments given to render. rerender and the wired-probe updates reuse them to
     * repaint with only the hint or settings changed.
     */
    private var lastTitle = ""
    private var lastDetail = ""
    private var uiState = UiState.SEARCHING
    /**
     * These flags keep onStart from registering a receiver twice and onStop from unregistering one
     * that is not registered.
     */
    private var receiverRegistered = false
    private var accessoryReceiverRegistered = false
    /**
     * Non-null while a matching USB accessory is in use. It takes precedence over Wi-Fi receivers
     * when capture starts, in discovery and in the liveness listener.
     */
    @Volatile private var accessory: UsbAccessory? = null
    /**
     * Blocks a second permission request while one is pending. It is reset when the result
     * broadcast arrives or when requestPermission throws.
     */
    private var accessoryPermissionRequested = false

    /** 当前有线控制通道所对应的配件；配件变化时需重新探测。 */
    private var wiredControlFor: UsbAccessory? = null
    /** 有线探测代次，用于丢弃过期的探测结果。 */
    private var wiredControlGeneration = 0
    /**
     * Non-null only while registered. onStop unregisters the callback and clears this field.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /** 是否因控制通道掉线而从 READY 降为 ERROR。 */
    private var demotedByControlLoss = false
    private val controlLostGraceMs = 5000L

    /** 控制通道掉线宽限期结束后仍未重连，则提示接收端离线。 */
    private val controlLinkLost = Runnable {
        // Every condition is checked again when the timer fires, because the state may have
        // changed during the grace period. An attached accessory, a running cast or a screen that
        // is no longer READY all cancel the demotion.
        if (!isFinishing && accessory == null && !CaptureService.isRunning.get() && uiState == UiState.READY
            && ControlChannel.state().phase != ControlChannel.Phase.CONNECTED
        ) {
            // Marks the demotion so that a later CONNECTED can restore READY. An ERROR set by any
            // other path is not undone by a reconnect.
            demotedByControlLoss = true
            render(UiState.ERROR, getString(R.string.main_receiver_offline), getString(R.string.main_search_again))
        }
    }

    /**
     * Receives the result of the system screen-capture dialog. RESULT_OK with data hands the grant
     * to CaptureService as a foreground service start. A cancel, a denial or missing data shows
     * the not-started error instead.
     */
    private val capturePermission: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK && result.data != null) {
                // The volatile fields are read once here, so the null checks and the extras below
                // see the same values.
                val acc = accessory
                val r = receiver
                // The target can be cleared between asking and approving, for example by a USB
                // detach or by a discovery that found nothing. With no target there is nothing to
                // cast to.
                if (acc == null && r == null) {
                    render(UiState.ERROR, getString(R.string.main_receiver_offline), getString(R.string.main_search_again))
                    return@registerForActivityResult
                }
                // Rotation, mute, test tone and A/V offset are copied when the cast starts. Later
                // rotation and offset changes reach the service only through the UPDATE_ROTATION
                // and UPDATE_AV_OFFSET actions.
                val intent = Intent(this, CaptureService::class.java)
                    .setAction("com.renretor.link.START_CAPTURE")
                    .putExtra("result_code", result.resultCode)
                    .putExtra("result_data", result.data)
                    .putExtra("receiver_name", r?.name ?: getString(R.string.wired_receiver_name))
                    .putExtra("mute_local_audio", muteLocal)
                    .putExtra("video_rotation", selectedVideoRotation())
                    .putExtra("test_tone", testToneEnabled)
                    .putExtra("av_offset_ms", avOffsetMs)
                // The accessory wins over a wireless receiver. Only one transport's extras are
                // attached: either usb_accessory, or host, port, TLS port and fingerprint.
                if (acc != null) {
                    intent.putExtra("usb_accessory", acc)
                } else if (r != null) {
                    intent.putExtra("receiver_host", r.host)
                        .putExtra("receiver_port", r.port)
                        .putExtra("receiver_tls_port", r.tlsPort)
                        .putExtra("receiver_fingerprint", r.fingerprint)
                }
                ContextCompat.startForegroundService(this, intent)
                // The screen stays CONNECTING until CaptureService broadcasts casting, error or
                // stopped.
                render(UiState.CONNECTING, getString(R.string.main_establishing), r?.name ?: getString(R.string.wired_receiver_name))
            } else {
                render(UiState.ERROR, getString(R.string.main_cast_not_started), getString(R.string.main_need_share_screen))
            }
        }

    /**
     * Android 13+ notification request. Whatever the answer, the flow moves on to the audio step,
     * so a denial does not stop casting.
     */
    private val notificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { requestAudioThenProjection() }

    /**
     * The projection request follows in the same way, whether or not RECORD_AUDIO was granted.
     */
    private val audioPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { startProjectionRequest() }

    /** 接收 CaptureService 广播的投屏状态。 */
    private val stateReceiver = object : BroadcastReceiver() {
        // Registered not exported in onStart and unregistered in onStop, so it hears updates only
        // while the activity is started. onStart checks CaptureService.isRunning to catch up on
        // broadcasts missed in between.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.getStringExtra("state")) {
                "casting" -> {
                    // The name falls back from the broadcast, to the selected receiver, to an
                    // empty string.
                    val name = intent.getStringExtra("receiver_name") ?: receiver?.name ?: ""
                    projectorMuted = intent.getBooleanExtra("projector_muted", false)
                    projectorSplit = intent.getBooleanExtra("split_capable", false)
                    render(UiState.CASTING, getString(R.string.main_casting), name)
                }
                "error" -> {
                    // Reasons starting with receiver error: are mapped through friendlyStopReason.
                    // Other reasons are shown as they are, and a missing reason becomes the
                    // reconnect hint.
                    val reason = intent.getStringExtra("reason")
                    render(
                        UiState.ERROR,
                        getString(R.string.status_disconnected),
                        if (reason != null && reason.startsWith("receiver error:")) friendlyStopReason(reason)
                        else reason ?: getString(R.string.main_reconnect)
                    )
                }
                "stopped" -> {
                    projectorMuted = false
                    projectorSplit = false
                    val reason = intent.getStringExtra("reason")
                    // Only this exact reason closes the USB link and clears the wired state. For
                    // other stops the accessory is kept, so discoverReceiver below shows the
                    // wired-ready screen again.
                    if (reason == "usb accessory disconnected") {
                        accessory = null
                        UsbLink.close("投屏结束:USB 断开")
                        clearWiredControl()
                    }
                    // discoverReceiver right after renders its own state. If CaptureService still
                    // reports running it returns early, and this READY screen with the stop reason
                    // stays.
                    render(UiState.READY, getString(R.string.main_cast_ended), friendlyStopReason(reason))
                    discoverReceiver()
                }
            }
        }
    }

    /** LuminaLink 配件拔出时清理有线状态。 */
    private val accessoryReceiver = object : BroadcastReceiver() {
        // A detach broadcast without an accessory extra is treated as this app's accessory. A
        // detach of an unrelated accessory is ignored.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != UsbManager.ACTION_USB_ACCESSORY_DETACHED) return
            val detached = usbAccessory(intent)
            if (detached == null || isLuminaLinkAccessory(detached)) {
                accessory = null
                UsbLink.close("拔线")
                clearWiredControl()
                // Discovery is restarted only when no cast runs. The stopped broadcast path calls
                // discoverReceiver on its own.
                if (!CaptureService.isRunning.get()) discoverReceiver()
            }
        }
    }

    /**
     * Order matters here. Identity and the control channel are initialised first, the view is
     * built before any render, and a running cast short-circuits consent handling and discovery so
     * the casting screen is kept.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 投屏未在运行时，恢复上次异常退出遗留的本机静音。
        if (!CaptureService.isRunning.get()) LocalAudioMuteController.restoreAfterUnexpectedExit(this)
        LinkIdentity.init(this)
        ControlChannel.init(this)
        testToneEnabled = intent.getBooleanExtra(EXTRA_TEST_TONE, false)
        buildContentView()
        // A recreated activity (non-null saved state) does not reopen a debug page.
        debugOpenPending = savedInstanceState == null
        // 仅桌面图标冷启动时显示品牌闪屏。
        val splash = savedInstanceState == null && isLauncherStart(getIntent())
        if (splash) showBrandSplash()
        // While a cast runs, USB adoption and discovery are skipped completely. onStart renders
        // CASTING again as well.
        if (CaptureService.isRunning.get()) {
            render(UiState.CASTING, getString(R.string.main_casting), getString(R.string.main_casting_background))
            return
        }
        // 未同意隐私政策前不投屏、不发现，只显示待同意状态。
        if (!PrivacyConsent.isAccepted(this)) {
            renderAwaitingConsent()
            if (!splash) askConsent()  // 有闪屏时由闪屏结束后弹出
            return
        }
        // getIntent() here is the launch intent, which may be a USB attach, a luminalink view link
        // or a plain launcher start.
        startFromIntent(getIntent())
    }

    /** 调试入口：可调试包在控制通道就绪后打开指定功能页。 */
    private fun debugOpenIfRequested(intent: Intent) {
        // FLAG_DEBUGGABLE is a bit in applicationInfo.flags. Without it, every debug extra is
        // ignored.
        val debuggable = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        val f = intent.getStringExtra(EXTRA_DEBUG_OPEN) ?: return
        // The request is consumed once: debugOpenPending is cleared before dispatch, so later
        // calls through startFromIntent after consent do nothing.
        if (!debuggable || !debugOpenPending) return
        debugOpenPending = false
        // Settings opens after a fixed 3000 ms delay, and only if the activity is not finishing.
        // The legal pages open at once.
        if (f == "settings") { mainHandler.postDelayed({ if (!isFinishing) showCastSettings() }, 3000); return }
        if (f == "legal-privacy") { LegalActivity.open(this, LegalActivity.DOC_PRIVACY); return }
        if (f == "legal-terms") { LegalActivity.open(this, LegalActivity.DOC_TERMS); return }
        // Any other value is matched against Feature names without regard to case, and an unknown
        // name is dropped. Control pages get 30 one-second retries.
        val feature = HomeScreen.Feature.entries.find { it.name.equals(f, ignoreCase = true) } ?: return
        tryOpenFeature(intent.getBooleanExtra(EXTRA_DEBUG_AUTO, false), feature, 30)
    }

    /**
     * Polls controlReceiver, which prepareControl or a wired probe fills in. Starting with
     * attemptsLeft 30 gives 31 tries, the last one about 30 s after the first; when the count
     * reaches 0 the request is given up silently.
     */
    private fun tryOpenFeature(autoRun: Boolean, feature: HomeScreen.Feature, attemptsLeft: Int) {
        if (isFinishing) return
        if (controlReceiver != null) {
            // openFeature reads both flags while building its intents, so they must be set before
            // that call.
            debugAutoSlides = autoRun && feature == HomeScreen.Feature.SLIDESHOW
            debugAutoSave = autoRun && feature == HomeScreen.Feature.ANNOTATE
            openFeature(feature); return
        }
        // 控制通道未就绪时每秒重试，次数用尽则放弃。
        if (attemptsLeft > 0) mainHandler.postDelayed({ tryOpenFeature(autoRun, feature, attemptsLeft - 1) }, 1000)
    }

    /** 同意隐私政策后的分发：先 USB Intent/已插配件，再处理扫码链接或局域网发现。 */
    private fun startFromIntent(intent: Intent) {
        // Debug handling runs first so its retry loop is already polling when the wired or
        // wireless setup below fills in controlReceiver.
        debugOpenIfRequested(intent)
        // Short-circuit order: an attach intent is used first, then an already-plugged accessory.
        // Only when neither applies does Wi-Fi discovery run and a luminalink link get offered.
        if (handleAccessoryIntent(intent) || adoptAttachedAccessory()) renderWiredReady()
        else {
            discoverReceiver()
            handleLinkViewIntent(intent)
        }
    }

    /** 弹出隐私同意框，同意后再启动；consentShowing 防止重复弹出。 */
    private fun askConsent() {
        if (consentShowing || isFinishing) return
        consentShowing = true
        // Dispatches the activity's intent as it is when consent is given. onNewIntent may have
        // replaced it by then.
        PrivacyConsent.ask(this) { consentShowing = false; startFromIntent(intent) }
    }

    private fun renderAwaitingConsent() =
        render(UiState.ERROR, getString(R.string.main_await_consent_title), getString(R.string.main_await_consent_detail))

    /** 撤回同意：投屏中先停止投屏，稍后再撤回。 */
    private fun withdrawConsent() {
        val run: () -> Unit = {
            if (CaptureService.isRunning.get()) {
                startService(Intent(this, CaptureService::class.java).setAction("com.renretor.link.STOP_CAPTURE"))
                window.decorView.postDelayed({ PrivacyConsent.withdraw(this) }, 800)
            } else {
                PrivacyConsent.withdraw(this)
            }
        }
        BrandDialog(this)
            .title(getString(R.string.withdraw_title))
            .message(getString(R.string.withdraw_message))
            .secondary(getString(R.string.common_cancel))
            .primary(getString(R.string.withdraw_confirm), isDanger = true, run)
            .show()
    }

    /**
     * True only for a launcher icon start (MAIN plus LAUNCHER). USB or link intents do not show
     * the splash.
     */
    private fun isLauncherStart(i: Intent?): Boolean =
        i?.action == Intent.ACTION_MAIN && i.hasCategory(Intent.CATEGORY_LAUNCHER)

    /** 显示品牌闪屏；结束后若仍未同意隐私政策则弹出同意框。 */
    private fun showBrandSplash() {
        // The system bar colour is overridden for the splash and restored in its end callback.
        // Consent is asked there because onCreate skipped asking while a splash is shown.
        SystemBars.overrideColor(this, BrandSplashView.BG)
        addContentView(
            BrandSplashView(this) {
                SystemBars.clearOverride(this)
                if (!PrivacyConsent.isAccepted(this) && !CaptureService.isRunning.get()) askConsent()
            },
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    /**
     * Returns true once a luminalink VIEW intent is recognised, even if the user later cancels.
     * Nothing from the link is applied until Connect is tapped.
     */
    private fun handleLinkViewIntent(intent: Intent?): Boolean {
        val uri = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data ?: return false
        if (uri.scheme != "luminalink") return false
        val raw = uri.toString()
        // 外部链接需用户确认后才采用其中的接收端与指纹。
        val name = uri.getQueryParameter("name")?.ifBlank { null } ?: "RenreTor"
        // Only the first host is shown in the dialog. applyScannedUri later probes every host in
        // order.
        val host = uri.getQueryParameters("host").firstOrNull().orEmpty()
        BrandDialog(this)
            .title(getString(R.string.common_connect))
            .message(if (host.isEmpty()) name else "$name · $host")
            .secondary(getString(R.string.common_cancel))
            .primary(getString(R.string.common_connect)) {
                // Bumping the generation makes any discovery still running drop its result, so it
                // cannot overwrite the receiver taken from the link.
                discoveryGeneration += 1
                applyScannedUri(raw)
            }
            .show()
        return true
    }

    /**
     * setIntent keeps getIntent() current, so a consent granted later dispatches this newest
     * intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // 未同意隐私政策前不响应新 Intent（含 USB 配件）。
        if (!PrivacyConsent.isAccepted(this)) { askConsent(); return }
        // During a cast an attach still records the accessory but keeps the casting screen. Any
        // intent not taken here goes to the link handler, which ignores non-VIEW intents.
        if (handleAccessoryIntent(intent) && !CaptureService.isRunning.get()) renderWiredReady()
        else handleLinkViewIntent(intent)
    }

    /**
     * Each registration here has a matching removal in onStop, so broadcasts, liveness events,
     * network callbacks and USB-down events are handled only while started.
     */
    override fun onStart() {
        super.onStart()
        if (!receiverRegistered) {
            ContextCompat.registerReceiver(
                this,
                stateReceiver,
                IntentFilter("com.renretor.link.CAPTURE_STATE_CHANGED"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            receiverRegistered = true
        }
        if (!accessoryReceiverRegistered) {
            ContextCompat.registerReceiver(
                this,
                accessoryReceiver,
                IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED),
                ContextCompat.RECEIVER_EXPORTED
            )
            accessoryReceiverRegistered = true
        }
        // 监听无线控制通道存活，掉线时降级界面。
        ControlChannel.addListener(controlLivenessListener)
        ControlChannel.onAppForeground()
        // Catches up with the service. If a cast ended while the activity was stopped, uiState is
        // still CASTING with no stopped broadcast received, so the screen drops to READY and
        // discovery restarts.
        if (CaptureService.isRunning.get()) {
            render(UiState.CASTING, getString(R.string.main_casting), receiver?.name ?: "RenreTor")
        } else if (uiState == UiState.CASTING) {
            render(UiState.READY, getString(R.string.main_cast_ended), getString(R.string.main_reconnect_receiver))
            discoverReceiver()
        }
        registerNetworkWatch()
        UsbLink.addDownListener(usbDownListener)
        // 回到前台时复核有线控制通道。
        if (accessory != null && wiredControlFor != null) revalidateWiredControl("回到前台")
    }

    /** 控制通道状态监听，onStop 时移除。 */
    private val controlLivenessListener = ControlChannel.Listener { st ->
        mainHandler.post { onControlLiveness(st) }
    }

    /**
     * Applies the grace rule for wireless mode. DISCONNECTED with an error after an earlier
     * connection starts one 5 s timer, and CONNECTED cancels it and undoes a demotion. A
     * DISCONNECTED without an error, or one before any connection, is ignored.
     */
    private fun onControlLiveness(st: ControlChannel.State) {
        // 有线期间不参与，有线由 revalidateWiredControl 管理。
        if (accessory != null) return
        when (st.phase) {
            // 重连成功：取消宽限计时；若此前因掉线降级，则恢复为就绪。
            ControlChannel.Phase.CONNECTED -> { controlLinkWasConnected = true; mainHandler.removeCallbacks(controlLinkLost)
                // READY is restored only if the ERROR screen came from this demotion and a
                // receiver is still selected. Errors from other causes stay.
                if (demotedByControlLoss && uiState == UiState.ERROR && receiver != null && !CaptureService.isRunning.get()) {
                    demotedByControlLoss = false
                    val r = receiver!!
                    render(UiState.READY, getString(R.string.main_device_ready), "${r.name} · ${r.host}")
                } }
            // 曾经连通后因错误断开：宽限期内未重连才判定掉线。
            ControlChannel.Phase.DISCONNECTED -> if (controlLinkWasConnected && st.error != null && uiState == UiState.READY && !CaptureService.isRunning.get()) {
                // The 5000 ms grace starts at the first disconnect; failed reconnects neither
                // stack timers nor restart it, only CONNECTED cancels it.
                if (!mainHandler.hasCallbacks(controlLinkLost)) mainHandler.postDelayed(controlLinkLost, controlLostGraceMs)
            }
            ControlChannel.Phase.CONNECTING -> {}
        }
    }

    /**
     * Set on the first CONNECTED and never cleared in this class, so an error before any
     * successful connection does not start the offline timer.
     */
    private var controlLinkWasConnected = false

    /**
     * Cancels every fixed timer and resets wiredConfirmPending, so a half-finished confirm does
     * not carry over. onStart then revalidates the wired channel from scratch.
     */
    override fun onStop() {
        mainHandler.removeCallbacks(wiredRetry)
        mainHandler.removeCallbacks(wiredConfirm)
        mainHandler.removeCallbacks(controlLinkLost)
        ControlChannel.removeListener(controlLivenessListener)
        ControlChannel.onAppBackground()
        wiredConfirmPending = false
        unregisterNetworkWatch()
        UsbLink.removeDownListener(usbDownListener)
        if (receiverRegistered) { unregisterReceiver(stateReceiver); receiverRegistered = false }
        if (accessoryReceiverRegistered) { unregisterReceiver(accessoryReceiver); accessoryReceiverRegistered = false }
        super.onStop()
    }

    /**
     * The extra overrides the saved value and both are clamped. For example, an extra of 7 becomes
     * 2 and -1 becomes 0.
     */
    private fun buildContentView() {
        // 旋转档位钳到合法范围。
        rotationIndex = intent.getIntExtra(EXTRA_ROTATION_INDEX, preferences().getInt(KEY_ROTATION_INDEX, 0)).coerceIn(0, ROTATION_COUNT - 1)
        // Uses the same -300..600 ms clamp as applyAvOffset, so an out-of-range stored value is
        // corrected on load.
        avOffsetMs = preferences().getInt(KEY_AV_OFFSET_MS, 0).coerceIn(-300, 600)
        home = HomeScreen(this, object : HomeScreen.Actions {
            override fun onPrimary() {
                when (uiState) {
                    UiState.READY -> requestCapture()
                    // The stop goes through startService. The casting screen stays until the
                    // service broadcasts stopped.
                    UiState.CASTING -> startService(Intent(this@MainActivity, CaptureService::class.java).setAction("com.renretor.link.STOP_CAPTURE"))
                    UiState.ERROR -> discoverReceiver()
                    UiState.SEARCHING, UiState.CONNECTING -> Unit
                }
            }
            override fun onScan() {
                // Scanning and manual entry need privacy consent. Without it the consent dialog is
                // shown instead.
                if (PrivacyConsent.isAccepted(this@MainActivity)) startQrScan() else askConsent()
            }
            override fun onManualIp() {
                if (PrivacyConsent.isAccepted(this@MainActivity)) promptManualHost() else askConsent()
            }
            override fun onRescan() = discoverReceiver()
            override fun onSettings() = showCastSettings()
            // 单次连接发送“全屏显示我”动作后关闭。
            override fun onFullscreenMe() {
                // Prefers the resolved control target, which may be the USB link, over the raw
                // receiver. Without either, the tap does nothing.
                val target = controlReceiver ?: receiver ?: return
                Thread({
                try {
                // Opens a separate short-lived remote session on the control TLS port with no-op
                // callbacks. The socket is closed 300 ms after the send, and any failure is only
                // logged.
                val session = LinkSession(target, LinkProtocol.CONTROL_TLS_PORT, ControlPayloads.SESSION_REMOTE,
                    HelloPayload.CAP_REMOTE_INPUT, { _, _ -> }, { _ -> })
                session.connect()
                session.send(LinkProtocol.TYPE_REMOTE_ACTION,
                    ControlPayloads.encodeRemoteAction(ControlPayloads.ACTION_FULLSCREEN_ME, 0))
                Thread.sleep(300); session.close()
                } catch (e: Exception) { Log.w("RenreTor", "全屏显示我失败: ${e.message}") }
                }, "luminalink-fullscreen-me").start()
            }
            override fun onFeature(feature: HomeScreen.Feature) = openFeature(feature)
        })
        setContentView(home.root)
    }

    /**
     * QR-only, silent, portrait-locked scan using PortraitCaptureActivity. The result arrives in
     * qrScanner.
     */
    private fun startQrScan() {
        val options = ScanOptions()
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        options.setPrompt(getString(R.string.scan_prompt))
        options.setBeepEnabled(false)
        options.setOrientationLocked(true)
        options.setCaptureActivity(PortraitCaptureActivity::class.java)
        qrScanner.launch(options)
    }

    private fun showCastSettings() {
        CastSettingsSheet(
            context = this,
            rotationIndex = rotationIndex,
            muteLocal = muteLocal,
            castActive = uiState == UiState.CASTING,
            onRotationChanged = { applyRotation(it) },
            onMuteChanged = { muteLocal = it; rerender() },
            avOffsetMs = avOffsetMs,
            onAvOffsetChanged = { applyAvOffset(it) },
            onOpenLegal = { LegalActivity.open(this, it) },
            onWithdrawConsent = { withdrawConsent() },
        ).show()
    }

    /**
     * Saves the index and, during a cast, sends the new degrees to the running service; for
     * example, index 1 sends 270. Outside a cast the value is used at the next start.
     */
    private fun applyRotation(index: Int) {
        rotationIndex = index
        preferences().edit().putInt(KEY_ROTATION_INDEX, index).apply()
        if (uiState == UiState.CASTING) {
            startService(
                Intent(this, CaptureService::class.java)
                    .setAction("com.renretor.link.UPDATE_ROTATION")
                    .putExtra("video_rotation", selectedVideoRotation())
            )
        }
        rerender()
    }

    /**
     * The value is clamped before it is saved, so 800 is stored as 600. Only a running cast
     * receives UPDATE_AV_OFFSET.
     */
    private fun applyAvOffset(ms: Int) {
        avOffsetMs = ms.coerceIn(-300, 600)
        preferences().edit().putInt(KEY_AV_OFFSET_MS, avOffsetMs).apply()
        if (uiState == UiState.CASTING) {
            startService(Intent(this, CaptureService::class.java)
                .setAction("com.renretor.link.UPDATE_AV_OFFSET")
                .putExtra("av_offset_ms", avOffsetMs))
        }
    }

    /**
     * Every feature goes through openControl, which checks the connection and finds a control
     * target first. The lambda builds the intent only after a target is known.
     */
    private fun openFeature(feature: HomeScreen.Feature) {
        openControl {
        when (feature) {
            // 遥控器各页：0 按键、1 触控板、2 激光笔、3 文字。
            HomeScreen.Feature.REMOTE -> RemoteActivity.intent(this, 0)
            HomeScreen.Feature.TOUCHPAD -> RemoteActivity.intent(this, 1)
            HomeScreen.Feature.LASER -> RemoteActivity.intent(this, 2, 1)
            HomeScreen.Feature.TEXT -> RemoteActivity.intent(this, 3)
            HomeScreen.Feature.IMAGE -> Intent(this, ContentActivity::class.java)
            HomeScreen.Feature.SLIDESHOW -> Intent(this, SlideshowActivity::class.java).putExtra("lc.debug.autoplay", debugAutoSlides)
            HomeScreen.Feature.DOCUMENT -> Intent(this, ContentActivity::class.java).putExtra("lc.content.document", true)
            HomeScreen.Feature.ANNOTATE -> Intent(this, AnnotateActivity::class.java).putExtra("lc.debug.autosave", debugAutoSave)
            HomeScreen.Feature.MIRROR -> Intent(this, ScreenViewActivity::class.java)
        } }
    }

    /**
     * 打开控制类功能页：优先复用已探测的控制目标；否则在后台解析（有线走 resolveWiredControl，
     * 无线用当前接收端或现场发现），成功后打开目标页，失败则提示。
     */
    private fun openControl(target: () -> Intent) {
        // Control pages are allowed only in READY or CASTING.
        if (!isConnected()) { Toast.makeText(this, getString(R.string.toast_connect_first), Toast.LENGTH_SHORT).show(); return }
        val r = receiver
        // During a cast with no selected receiver, the receiver that CaptureService reports is
        // used for the host match.
        val effectiveReceiver = r ?: CaptureService.activeReceiver
        // 只复用与当前接收端同一主机的控制目标；USB 目标要求链路在线。
        var ctl = controlReceiver?.takeIf { effectiveReceiver == null || it.host == effectiveReceiver.host }
        if (ctl != null && ctl.usb && !UsbLink.isUp) ctl = null
        if (ctl != null) { startActivity(ReceiverExtras.put(target(), ctl)); return }
        // Treated as wired when an accessory is attached, or when a cast runs with no known
        // wireless receiver at all.
        val wired = accessory != null || (effectiveReceiver == null && CaptureService.isRunning.get())
        // The hint comes from the accessory's own report when that is not empty, and otherwise
        // from the saved hint. With no accessory the saved hint is used.
        val hint: WiredHint? = if (!wired) null else accessory?.let { WiredHint.of(it) }?.let { e ->
            if (!e.isEmpty()) e else WiredHint.load(this)
        } ?: WiredHint.load(this)
        Thread({
            val outcome = try {
                val resolved = if (wired) {
                    // A null wired resolution becomes an IllegalStateException carrying the
                    // user-facing text, and the failure branch shows that message as it is.
                    resolveWiredControl(accessory, hint!!) ?: error(getString(R.string.error_wired_needs_wifi))
                } else {
                    // Without any receiver, one fresh discovery round runs and its first result is
                    // used. KnownReceivers.resolve is applied to whichever receiver was chosen.
                    KnownReceivers.resolve(this, effectiveReceiver
                        ?: DiscoveryClient().discover().firstOrNull()
                        ?: error(getString(R.string.error_wired_needs_wifi)))
                }
                // Stored for later opens. In wired mode the searching or missing hint is cleared
                // because a target now exists.
                controlReceiver = resolved
                if (wired) controlHint = null
                Result.success(resolved)
            } catch (e: Exception) {
                Result.failure<LinkReceiver>(e)
            }
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                // After a wired success the screen is repainted so the control tile shows the
                // cleared hint. Messages from error() are shown directly, and other exceptions go
                // through connectErrorText.
                outcome.onSuccess { c ->
                    if (wired) rerender()
                    startActivity(ReceiverExtras.put(target(), c))
                }.onFailure { e ->
                    Toast.makeText(
                        this,
                        if (e is IllegalStateException && e.message != null) e.message else connectErrorText(e),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }, "luminalink-control-open").start()
    }

    private fun isConnected(): Boolean = uiState == UiState.READY || uiState == UiState.CASTING

    /** 后台预取接收端指纹，让控制目标提前就绪；目标未变则跳过，失败仅记日志。 */
    private fun prepareControl(r: LinkReceiver) {
        // A prefetch for the same host is skipped, unless a scanned code pinned another fingerprint.
        if (controlReceiver?.host == r.host && controlReceiver?.fingerprint == KnownReceivers.fingerprint(this, r.host)) return
        // Cleared first so openControl and tryOpenFeature do not use the previous host's target
        // while the new one resolves.
        controlReceiver = null
        Thread({
            try {
                // The resolved target is passed to ControlChannel.ensure. A failure leaves
                // controlReceiver null, and openControl then resolves on demand.
                controlReceiver = KnownReceivers.resolve(this, r).also { ControlChannel.ensure(it) }
            } catch (e: Exception) {
                Log.w("RenreTor", "预取投影指纹失败 ${r.host}: ${e.message}")
            }
        }, "luminalink-control-prepare").start()
    }

    /**
     * Pokes the control channel, then either rechecks a port-0 receiver or moves on to the guide
     * and permission chain.
     */
    private fun requestCapture() {
        val poke = controlReceiver ?: receiver
        // The poke goes to the resolved control target when there is one, and otherwise to the
        // selected receiver.
        if (poke != null) ControlChannel.pokeOpenScreencast(poke)
        val discovered = receiver
        // 无线接收端尚未开放投屏端口(port=0)：先重新发现同一主机，拿到端口后再投屏。
        if (accessory == null && discovered != null && discovered.port == 0) {
            render(UiState.SEARCHING, getString(R.string.main_checking_projector), discovered.name)
            Thread({
                // A 1500 ms discovery round looks for the same host. Any exception counts as not
                // found.
                val live = try { DiscoveryClient().discover(1500).firstOrNull { it.host == discovered.host } } catch (e: Exception) { null }
                runOnUiThread {
                    if (isFinishing) return@runOnUiThread
                    if (live != null && live.port > 0) {
                        // Only the port is taken from the fresh result; name, TLS port and
                        // fingerprint stay as before. requestCapture is called again and now
                        // passes the port check.
                        receiver = discovered.copy(port = live.port); requestCapture()
                    } else { render(UiState.ERROR, getString(R.string.main_open_on_projector), getString(R.string.casting_off_hint)) }
                }
            }, "luminalink-recheck").start()
            return
        }

        // The index in use, including one taken from the launch extra, is saved before each
        // capture.
        preferences().edit().putInt(KEY_ROTATION_INDEX, rotationIndex).apply()
        // 首次投屏先显示说明。
        val guideShown = preferences().getBoolean(KEY_CAPTURE_GUIDE_SHOWN, false)
        if (!guideShown) {
            showCaptureGuide()
        } else {
            beginCapturePermissionFlow()
        }
    }

    /**
     * The flag is set only on Continue, so cancelling shows the guide again on the next attempt.
     */
    private fun showCaptureGuide() {
        BrandDialog(this)
            .title(getString(R.string.capture_guide_title))
            .message(getString(R.string.capture_guide_message))
            .secondary(getString(R.string.common_cancel))
            .primary(getString(R.string.common_continue)) {
                preferences().edit().putBoolean(KEY_CAPTURE_GUIDE_SHOWN, true).apply()
                beginCapturePermissionFlow()
            }
            .show()
    }

    /**
     * Permission chain: notifications on Android 13+, then RECORD_AUDIO, then the projection
     * dialog. Each launcher's callback calls the next step.
     */
    private fun beginCapturePermissionFlow() {
        render(UiState.CONNECTING, getString(R.string.main_preparing), getString(R.string.main_confirm_share))
        // 通知权限仅 Android 13+ 需要运行时申请。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            requestAudioThenProjection()
        }
    }

    private fun requestAudioThenProjection() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            audioPermission.launch(Manifest.permission.RECORD_AUDIO)
        } else {
            startProjectionRequest()
        }
    }

    /**
     * On Android 14+ the request asks for capture of the default display through
     * MediaProjectionConfig. Older versions use the plain intent.
     */
    private fun startProjectionRequest() {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            projectionManager.createScreenCaptureIntent(
                MediaProjectionConfig.createConfigForDefaultDisplay()
            )
        } else {
            @Suppress("DEPRECATION")
            projectionManager.createScreenCaptureIntent()
        }
        capturePermission.launch(intent)
    }

    private fun promptManualHost() {
        val dialog = BrandDialog(this)
            .title(getString(R.string.manual_title))
        // The field is pre-filled with the current receiver's host, or left empty when there is
        // none.
        val input = dialog.input(getString(R.string.manual_hint), receiver?.host.orEmpty())
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        dialog
            .secondary(getString(R.string.common_cancel))
            .primary(getString(R.string.common_connect)) {
                // Input is trimmed and empty input is ignored. A manual host always uses the
                // session port.
                input.text.toString().trim().takeIf { it.isNotEmpty() }
                    ?.let { applyChosenReceiver(LinkReceiver("RenreTor", it, LinkProtocol.SESSION_PORT)) }
            }
            .show()
    }

    /**
     * A cancelled scan gives null contents and is ignored.
     */
    private val qrScanner: ActivityResultLauncher<ScanOptions> = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let(::applyScannedUri)
    }

    /**
     * Example: host=a&host=b&port=7000&tls=7443&fp=F probes a and then b on port 7443. Without fp,
     * or with tls 0, it probes port 7000 instead.
     */
    private fun applyScannedUri(raw: String) {
        val uri = try { Uri.parse(raw) } catch (e: Exception) { null }
        if (uri == null || uri.scheme != "luminalink") {
            render(
                UiState.ERROR,
                getString(R.string.qr_invalid),
                getString(R.string.qr_not_luminalink)
            )
            return
        }
        // Several host parameters may be present, and their order decides probe priority.
        val hosts = uri.getQueryParameters("host")
        // A missing or non-numeric port falls back to the session port.
        val controlPort = uri.getQueryParameter("port")?.toIntOrNull()
            ?: LinkProtocol.SESSION_PORT
        val name = uri.getQueryParameter("name")?.ifBlank { null } ?: "RenreTor"
        val fingerprint = uri.getQueryParameter("fp")?.ifBlank { null }
        // A missing or non-numeric tls value gives 0, which disables the TLS probe port below.
        val tlsPort = uri.getQueryParameter("tls")?.toIntOrNull() ?: 0
        // Reachability is checked on the TLS port only when a fingerprint is pinned and a TLS port
        // is given. Otherwise the control port is checked.
        val tcpPort = if (fingerprint != null && tlsPort > 0) tlsPort else controlPort
        if (hosts.isEmpty()) {
            render(
                UiState.ERROR,
                getString(R.string.qr_invalid),
                getString(R.string.qr_no_address)
            )
            return
        }
        render(UiState.SEARCHING, getString(R.string.main_verifying), hosts.first())
        Thread({
            // 逐个地址快速试连，取最先可达的作为最终目标
            val reachable = hosts.firstOrNull { host ->
                try {
                    // Each host gets up to 1500 ms for a plain TCP connect, and the socket is
                    // closed at once. Hosts are tried one after another, so three dead hosts take
                    // about 4.5 s.
                    Socket().use { s -> s.connect(InetSocketAddress(host, tcpPort), 1_500) }
                    true
                } catch (e: Exception) {
                    false
                }
            }
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                if (reachable != null) {
                    // The control port and TLS port are both kept on the receiver. A pinned
                    // fingerprint is remembered in applyChosenReceiver.
                    applyChosenReceiver(LinkReceiver(name, reachable, controlPort, tlsPort, fingerprint))
                } else {
                    render(
                        UiState.ERROR,
                        getString(R.string.main_unreachable),
                        getString(R.string.main_unreachable_detail)
                    )
                }
            }
        }, "luminalink-qr-probe").start()
    }

    /**
     * Choosing a wireless receiver drops any accessory and wired state and cancels running
     * discovery. A blank fingerprint is not stored.
     */
    private fun applyChosenReceiver(chosen: LinkReceiver) {
        val fingerprint = chosen.fingerprint?.takeIf { it.isNotBlank() }
        if (fingerprint != null) KnownReceivers.remember(this, chosen.host, fingerprint)
        discoveryGeneration += 1
        accessory = null
        clearWiredControl()
        receiver = chosen
        prepareControl(chosen)
        render(UiState.READY, getString(R.string.main_device_ready), "${chosen.name} · ${chosen.host}")
    }

    /**
     * Each call starts a new generation. For example, a search at generation 4 followed by a
     * rescan at 5 means the first thread's late result is dropped.
     */
    @Synchronized
    private fun discoverReceiver() {
        // 未同意隐私政策前不得启动发现。
        if (!PrivacyConsent.isAccepted(this)) { renderAwaitingConsent(); askConsent(); return }
        // 投屏进行中不发现，避免覆盖投屏状态。
        if (CaptureService.isRunning.get()) return
        // With an accessory attached, wired mode replaces discovery. The generation bump cancels
        // any search still running.
        if (accessory != null) { discoveryGeneration += 1; receiver = null; renderWiredReady(); return }
        val generation = ++discoveryGeneration
        receiver = null
        render(
            UiState.SEARCHING,
            getString(R.string.main_searching),
            getString(R.string.main_searching_detail)
        )
        Thread({
            val discovered = try { DiscoveryClient().discover().firstOrNull() } catch (e: Exception) { null }
            runOnUiThread {
                if (generation != discoveryGeneration || isFinishing) return@runOnUiThread
                // Set even when nothing was found, so an older choice is cleared.
                receiver = discovered
                when {
                    discovered == null -> render(
                        UiState.ERROR,
                        getString(R.string.main_not_found),
                        getString(R.string.main_not_found_detail)
                    )
                    // Port 0 means the receiver answered but has not opened casting. The screen is
                    // READY with a hint, and requestCapture rechecks the port before starting.
                    discovered.port == 0 -> { prepareControl(discovered); render(UiState.READY, getString(R.string.main_found, discovered.name), getString(R.string.casting_off_hint)) }
                    else -> { prepareControl(discovered); render(UiState.READY, getString(R.string.main_device_ready), getString(R.string.main_tap_to_cast)) }
                }
            }
        }, "luminalink-discovery-ui").start()
    }

    /**
     * Only a matching attached accessory is taken. Taking it clears the wireless receiver and
     * cancels running discovery.
     */
    private fun handleAccessoryIntent(intent: Intent): Boolean {
        if (intent.action != UsbManager.ACTION_USB_ACCESSORY_ATTACHED) return false
        val attached = usbAccessory(intent) ?: return false
        if (!isLuminaLinkAccessory(attached)) return false
        accessory = attached
        receiver = null
        discoveryGeneration += 1
        return true
    }

    /** 配件已插着时不会再收到 attached Intent，这里查询已插配件；无授权时申请授权。 */
    private fun adoptAttachedAccessory(): Boolean {
        // Calling it again is harmless: an accessory already held counts as adopted.
        if (accessory != null) return true
        val usb = getSystemService(UsbManager::class.java) ?: return false
        val found = try {
            // accessoryList may be null. The first matching accessory is used, and a query failure
            // is only logged.
            usb.accessoryList?.firstOrNull { isLuminaLinkAccessory(it) }
        } catch (e: Exception) {
            Log.w("RenreTor", "查询已插配件失败: ${e.message}")
            null
        } ?: return false
        // Without permission it returns false, so the caller falls back to discovery. The grant
        // broadcast retries adoption later.
        if (!usb.hasPermission(found)) { requestAccessoryPermission(usb, found); return false }
        accessory = found
        receiver = null
        discoveryGeneration += 1
        return true
    }

    /** 已插 LuminaLink 配件但本 App 无权限：向系统申请配件授权，授权后接管配件。 */
    private fun requestAccessoryPermission(usb: UsbManager, acc: UsbAccessory) {
        if (accessoryPermissionRequested) return
        accessoryPermissionRequested = true
        // A package-scoped action. The PendingIntent is made explicit with setPackage and is
        // mutable so the system can add EXTRA_PERMISSION_GRANTED.
        val action = "$packageName.USB_ACCESSORY_PERMISSION"
        val granted = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A one-shot receiver that unregisters itself on the first result.
                runCatching { unregisterReceiver(this) }
                accessoryPermissionRequested = false
                val ok = intent?.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) == true
                Log.i("RenreTor", "USB 配件授权结果: $ok")
                // On a grant, adoption is retried and now passes the permission check. A cast
                // started in the meantime keeps its screen.
                if (ok && !isFinishing && !CaptureService.isRunning.get() && adoptAttachedAccessory()) renderWiredReady()
            }
        }
        ContextCompat.registerReceiver(this, granted, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
        val pi = PendingIntent.getBroadcast(
            this, 0, Intent(action).setPackage(packageName),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        Log.i("RenreTor", "USB 配件插着但本 App 无权限,申请授权")
        // 申请失败时注销刚注册的接收器。
        try {
            usb.requestPermission(acc, pi)
        } catch (e: Exception) {
            accessoryPermissionRequested = false
            runCatching { unregisterReceiver(granted) }
            Log.w("RenreTor", "申请 USB 配件授权失败: ${e.message}")
        }
    }

    private fun renderWiredReady() {
        render(
            UiState.READY,
            getString(R.string.main_wired_connected),
            getString(R.string.main_wired_ready)
        )
        prepareWiredControl()
    }

    /** 为当前配件准备有线控制通道；配件变化时清掉旧目标并重新探测。 */
    private fun prepareWiredControl() {
        // The same accessory means the current probe state still applies. A new accessory bumps
        // the generation so older probe results are dropped.
        val targetAccessory = accessory ?: return
        if (wiredControlFor == targetAccessory) return
        wiredControlFor = targetAccessory
        wiredControlGeneration += 1
        // Resetting this lets the new probe start even if an older one has not returned. The older
        // result is then discarded by the generation check.
        wiredProbeInFlight = false

        controlReceiver = null
        controlHint = getString(R.string.home_control_wired_searching)
        // Repaints the current screen so the searching hint shows on the control tile.
        render(uiState, lastTitle, lastDetail)
        probeWiredControl(targetAccessory, "插线就绪")
    }

    /** 对当前配件重新探测有线控制通道；探测间隔至少 1 秒。 */
    private fun revalidateWiredControl(reason: String) {
        // Any pending retry is cancelled first, so at most one wiredRetry is queued.
        mainHandler.removeCallbacks(wiredRetry)
        val targetAccessory = accessory ?: return
        // Probes run only while the activity is started. onStart revalidates when the user comes
        // back.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        // A probe already running is not duplicated, and its result decides on any retry.
        if (wiredProbeInFlight) return
        if (wiredControlFor != targetAccessory) { prepareWiredControl(); return }
        // Probes are spaced at least 1000 ms apart. For example, a probe at 10 000 ms and a
        // request at 10 400 ms gives sinceLastProbe = 400, so wiredRetry is posted and runs at
        // about 11 400 ms.
        val sinceLastProbe = SystemClock.elapsedRealtime() - lastWiredProbeAt
        if (sinceLastProbe < 1000) { mainHandler.postDelayed(wiredRetry, 1000); return }
        probeWiredControl(targetAccessory, reason)
    }

    /** 后台探测一次有线控制通道，结果更新 controlReceiver 与提示。 */
    private fun probeWiredControl(targetAccessory: UsbAccessory, reason: String) {
        // The generation is captured so a result that arrives after a replug or clearWiredControl
        // is ignored.
        val gen = wiredControlGeneration
        wiredProbeInFlight = true
        lastWiredProbeAt = SystemClock.elapsedRealtime()
        // 优先使用配件本次上报的信息，为空时回落到已保存的信息。
        val hint = WiredHint.of(targetAccessory).takeIf { !it.isEmpty() } ?: WiredHint.load(this)
        // The hint in use is saved, so a later empty accessory report can fall back to it.
        hint.save(this)
        Log.i("RenreTor", "有线控制通道探测(${reason}),投影自报 ip=${hint.hosts} name=${hint.name} fp=${hint.fingerprint?.take(8)}")
        Thread({
            val discovered = try {
                resolveWiredControl(targetAccessory, hint)
            } catch (e: Exception) {
                Log.w("RenreTor", "有线投影控制通道准备失败: ${e.message}")
                null
            }
            runOnUiThread {
                if (gen != wiredControlGeneration || isFinishing) return@runOnUiThread  // 期间换线/插拔,丢弃
                wiredProbeInFlight = false
                // 已点亮的通道首次探测失败时保持点亮，延时复核一次。
                val wasConnected = controlReceiver != null && controlHint == null
                // Example: a lit tile's probe fails, the latch is set and a confirm is posted for
                // 1500 ms later. If that confirm also fails, the latch is already true, so the
                // tile turns grey and retries begin.
                val latch = wiredConfirmPending
                if (discovered == null && wasConnected && !latch) {
                    wiredConfirmPending = true
                    Log.i("RenreTor", "有线控制通道探测(${reason})失败,瓦片保持点亮,1500ms 后复核")
                    lastWiredProbeAt = 0  // 复核不受 1 秒节流限制
                    mainHandler.postDelayed(wiredConfirm, WIRED_CONFIRM_MS)
                } else {
                    wiredConfirmPending = false
                // A success or a confirmed failure ends here and replaces both the target and the
                // hint.
                controlReceiver = discovered
                controlHint = if (discovered != null) null else getString(R.string.home_control_wired_missing)
                Log.i("RenreTor", "有线控制通道探测(${reason})结果: ${if (discovered != null) "可用 ${discovered.host}" else "不可用"}${if (wasConnected != (discovered != null)) ",瓦片${if (discovered != null) "点亮" else "置灰"}" else ""}")
                render(uiState, lastTitle, lastDetail)
                // Schedules the next probe: after 5 s while there is no target, or after 10 s to
                // try moving a Wi-Fi target onto USB.
                scheduleWiredRetryIfNeeded()
                }
            }
        }, "luminalink-wired-control").start()
    }

    /**
     * 解析有线控制目标：投影支持 USB 复用且链路可用时走 USB 链路；
     * 否则交给 WiredControlResolver 经 Wi-Fi 解析。
     */
    private fun resolveWiredControl(accessory: UsbAccessory?, hint: WiredHint): LinkReceiver? {
        // When the hint reports mux and the USB link is up or can be brought up, the target is the
        // USB link. Otherwise it falls back to Wi-Fi; a null accessory can only use a link that is
        // already up.
        if (hint.mux) {
            if (UsbLink.isUp || (accessory?.let { UsbLink.ensure(this, it) } == true)) {
                val name = hint.name ?: getString(R.string.wired_receiver_name)
                // A USB target carries the host string usb with ports 0 and usb=true. openControl
                // reuses it only while UsbLink.isUp.
                return LinkReceiver(name, "usb", 0, 0, hint.fingerprint, usb = true)
            }
            Log.w("RenreTor", "投影支持 USB 复用但链路建不起来,退回 Wi-Fi")
        }
        return WiredControlResolver.resolve(this, hint, getString(R.string.wired_receiver_name))
    }

    /**
     * 有线控制通道不可用时定时重探；当前走 Wi-Fi 而投影支持 USB 复用时，
     * 以较长间隔尝试升级到 USB。
     */
    private fun scheduleWiredRetryIfNeeded() {
        // Clears first so at most one retry is pending. Nothing is scheduled when no accessory is
        // attached or the activity is stopped.
        mainHandler.removeCallbacks(wiredRetry)
        if (accessory == null || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        val current = controlReceiver
        if (current == null) {
            mainHandler.postDelayed(wiredRetry, WIRED_RETRY_MS)
            return
        }
        if (!current.usb) {
            // With a Wi-Fi target, a peer that reports mux is reprobed every 10 s to move onto
            // USB. Otherwise a working Wi-Fi target is left alone.
            if (UsbLink.peer?.mux == true) mainHandler.postDelayed(wiredRetry, USB_UPGRADE_RETRY_MS)
        }
    }

    // ---- 网络变化时重探有线控制通道 ----

    /** 最近一次有线探测时刻（用于节流）。 */
    private var lastWiredProbeAt = 0L
    /** 是否有有线探测正在进行。 */
    private var wiredProbeInFlight = false
    /**
     * Watches the default network only. Available, lost and link-property changes each post a
     * revalidate, which returns early without an accessory and keeps probes at least one second
     * apart.
     */
    private fun registerNetworkWatch() {
        if (networkCallback != null) return
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { mainHandler.post { revalidateWiredControl("网络可用") } }
            override fun onLost(network: Network) { mainHandler.post { revalidateWiredControl("网络断开") } }
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) { mainHandler.post { revalidateWiredControl("网络变化") } }
        }
        try {
            // networkCallback is set only after registration succeeds, so a failed registration is
            // tried again on the next onStart.
            cm.registerDefaultNetworkCallback(cb); networkCallback = cb
        } catch (e: Exception) {
            Log.w("RenreTor", "注册网络回调失败: ${e.message}")
        }
    }

    /**
     * The field is cleared before unregistering, so an exception during unregistration does not
     * leave it set.
     */
    private fun unregisterNetworkWatch() {
        val cb = networkCallback ?: return
        networkCallback = null
        try {
            getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb)
        } catch (e: Exception) {
        }
    }

    /** 清除有线控制通道状态，作废进行中的探测。 */
    private fun clearWiredControl() {
        // The generation bump makes in-flight probe results stale. The retry and confirm timers
        // are cancelled too.
        wiredControlGeneration += 1
        wiredControlFor = null
        wiredProbeInFlight = false
        wiredConfirmPending = false
        mainHandler.removeCallbacks(wiredRetry)
        mainHandler.removeCallbacks(wiredConfirm)
        // controlReceiver is cleared only while a hint is set. With a null hint the current target
        // stays in place.
        if (controlHint != null) {
            controlHint = null; controlReceiver = null
        }
    }

    /**
     * Uses the typed getParcelableExtra on Android 13+ and the deprecated untyped form on older
     * versions.
     */
    private fun usbAccessory(intent: Intent): UsbAccessory? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY, UsbAccessory::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY)
        }

    private fun isLuminaLinkAccessory(accessory: UsbAccessory): Boolean =
        accessory.manufacturer == USB_MANUFACTURER &&
            accessory.model == USB_MODEL &&
            accessory.version == USB_VERSION

    /**
     * Stores its arguments for rerender, then builds the whole HomeScreen.State from the state,
     * the receiver, the accessory and the settings fields.
     */
    private fun render(state: UiState, title: String, detail: String) {
        uiState = state
        lastTitle = title
        lastDetail = detail
        val r = receiver
        val usb = accessory != null
        // Label priority: casting first, then USB, then Wi-Fi.
        val linkLabel = when {
            state == UiState.CASTING -> getString(R.string.main_casting)
            usb -> getString(R.string.home_link_usb)
            else -> getString(R.string.home_link_wifi)
        }
        // 设备名：优先当前接收端，其次投屏中的接收端。
        val deviceName = (r?.name ?: CaptureService.activeReceiver?.name) ?: if (usb) getString(R.string.home_wired_device) else title
        val subtitle = when (state) {
            UiState.CASTING -> getString(R.string.home_detail_casting)
            UiState.CONNECTING -> detail
            else -> when {
                // Outside CASTING and CONNECTING, a port-0 receiver shows the open-on-projector
                // hint and any other receiver shows its host. USB shows the cable text, and
                // otherwise the caller's detail is used.
                r != null && r.port == 0 -> getString(R.string.home_detail_open_on_projector)
                r != null -> r.host
                usb -> getString(R.string.home_detail_cable)
                else -> detail
            }
        }
        val primaryLabel = when (state) {
            UiState.CONNECTING -> getString(R.string.home_primary_connecting)
            UiState.CASTING -> getString(R.string.home_primary_stop)
            else -> getString(R.string.home_primary_start)
        }
        // On ERROR, the caller's title and detail fill the offline panel and the rescan button is
        // shown. Other states use the default offline texts.
        val offline = state == UiState.ERROR
        // The USB tip shows only without an accessory, and the control hint only in wired mode.
        // connected also counts CONNECTING, while primaryEnabled does not.
        home.render(HomeScreen.State(
            connected = state == UiState.READY || state == UiState.CASTING || state == UiState.CONNECTING,
            casting = state == UiState.CASTING,
            busy = state == UiState.SEARCHING || state == UiState.CONNECTING,
            linkLabel = linkLabel,
            deviceName = deviceName,
            detail = subtitle,
            primaryText = primaryLabel,
            primaryEnabled = state == UiState.READY || state == UiState.CASTING,
            offlineTitle = if (offline) title else getString(R.string.home_offline_title),
            offlineDetail = if (offline) detail else getString(R.string.home_offline_detail),
            showRescan = offline,
            rotationLabel = rotationLabel(rotationIndex),
            audioLabel = getString(
                // 投屏中以投影端静音状态为准，否则显示本机静音设置。
                if (state == UiState.CASTING && projectorMuted) R.string.audio_projector_muted
                else if (muteLocal) R.string.audio_phone_muted else R.string.audio_phone_on
            ),
            showUsbTip = !usb,
            controlHint = if (usb) controlHint else null,
            showFullscreenMe = projectorSplit,
        ))
    }

    private fun rerender() = render(uiState, lastTitle, lastDetail)

    /**
     * Index 1 is labelled left and sent as 270 degrees, and index 2 right and 90. Any other index
     * is treated as no rotation.
     */
    private fun rotationLabel(index: Int): String = when (index) {
        1 -> getString(R.string.rotation_left)
        2 -> getString(R.string.rotation_right)
        else -> getString(R.string.rotation_none)
    }

    private fun selectedVideoRotation(): Int = when (rotationIndex) {
        1 -> 270
        2 -> 90
        else -> 0
    }

    /**
     * Maps CaptureService reasons to text. Null or user gives the safe-stop text, and receiver
     * error:<code> gives the split texts for their codes. For example, receiver error:abc parses
     * to null and gives the generic receiver text, and unmatched reasons give the other text.
     */
    private fun friendlyStopReason(reason: String?): String {
        if (reason == null || reason == "user") return getString(R.string.stop_reason_safe)
        if (reason == "usb accessory disconnected") return getString(R.string.stop_reason_usb)
        if (reason.startsWith("receiver error:")) {
            return when (reason.removePrefix("receiver error:").toIntOrNull()) {
                ControlPayloads.ERR_SPLIT_FULL -> getString(R.string.stop_reason_split_full)
                ControlPayloads.ERR_SPLIT_DISABLED -> getString(R.string.stop_reason_split_disabled)
                else -> getString(R.string.stop_reason_receiver)
            }
        }
        if (reason.contains("receiver disconnected")) return getString(R.string.stop_reason_receiver)
        return getString(R.string.stop_reason_other)
    }

    private fun preferences() = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private fun margins(top: Int = 0) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(top) }

    private fun roundedDrawable(color: Int, radiusDp: Int, strokeColor: Int? = null) =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            cornerRadius = dp(radiusDp).toFloat()
            strokeColor?.let { setStroke(dp(1), it) }
        }

    /**
     * Converts dp to pixels, truncating toward zero. For example, 8 dp at density 2.75 gives 22
     * px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}

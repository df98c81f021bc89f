package com.renretor.link

import com.journeyapps.barcodescanner.CaptureActivity

/** The QR scanner, locked to portrait by the manifest (screenOrientation="portrait"). */
class PortraitCaptureActivity : CaptureActivity()

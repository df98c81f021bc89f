package com.renretor.link.net

import java.io.IOException

/** The receiver has no known certificate fingerprint, so a pinned session can't be opened. */
class MissingFingerprintException(host: String) :
    IOException("no certificate fingerprint known for $host")

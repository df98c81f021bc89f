/*
 * An SSLException whose message carries the expected and actual certificate fingerprints.
 */
package com.renretor.link.net

import javax.net.ssl.SSLException

class FingerprintMismatchException(expected: String, actual: String) :
    SSLException("certificate fingerprint mismatch: expected $expected got $actual")

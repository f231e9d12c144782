/*
 * Connects FingerprintManager to a four-method Callback and passes on only the message text,
 * turned from CharSequence into String. Message ids and the authentication result are dropped.
 * startAuth creates the CancellationSignal that stopAuth later cancels and clears.
 */
package com.ixledor.screentime.feature.settings.pattern

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal

/**
 * Listens to the fingerprint sensor between startAuth and stopAuth and passes the results on.
 */
class FingerprintHandler(context: Context, private val callback: Callback) :
    FingerprintManager.AuthenticationCallback() {

    interface Callback {
        fun onAuthenticationError(errString: String?)
        fun onAuthenticationHelp(helpString: String?)
        fun onAuthenticationFailed()
        fun onAuthenticationSucceeded()
    }

    private var cancellationSignal: CancellationSignal? = null

    fun startAuth(manager: FingerprintManager?, cryptoObject: FingerprintManager.CryptoObject?) {
        // A new signal for each start; a cancelled CancellationSignal stays cancelled and could
        // not stop a later session.
        cancellationSignal = CancellationSignal()
        // With a null manager nothing starts and no callback ever comes.
        manager?.authenticate(cryptoObject, cancellationSignal, 0, this, null)
    }

    fun stopAuth() {
        cancellationSignal?.cancel()
        // Clearing the field makes a second stopAuth, or one before any start, do nothing.
        cancellationSignal = null
    }

    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
        // A null message stays null instead of becoming the text "null".
        callback.onAuthenticationError(errString?.toString())
    }

    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence?) {
        callback.onAuthenticationHelp(helpString?.toString())
    }

    override fun onAuthenticationFailed() {
        callback.onAuthenticationFailed()
    }

    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
        callback.onAuthenticationSucceeded()
    }
}

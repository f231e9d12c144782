/*
 * Locks the app behind a screen that accepts a saved unlock pattern or, when the setting is on, a
 * fingerprint. onStart builds an AndroidKeyStore AES key and cipher, wraps them in a CryptoObject
 * and passes them to FingerprintHandler, whose callbacks return to this class. PatternView reports
 * each finished pattern to onPatternDetected, which hashes it and compares the hash with the
 * stored one. Either kind of success asks mainViewModel to show HOME_TAG. Wrong patterns use up a
 * persisted attempt budget, and the last wrong attempt closes the app.
 */
package com.ixledor.screentime.feature.settings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.text.TextUtils
import android.view.View
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.ixledor.screentime.base.BaseFragment
import com.ixledor.screentime.feature.settings.pattern.FingerprintHandler
import com.ixledor.screentime.feature.settings.pattern.PatternUtils
import com.ixledor.screentime.feature.settings.pattern.PatternView
import com.ixledor.screentime.util.Constant
import com.ixledor.screentime.util.Util
import com.arainyday.pubgmode.gamemode.R

import es.dmoral.toasty.Toasty

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

import kotlinx.android.synthetic.main.fragment_lock.*

class LockFragment : BaseFragment(), PatternView.OnPatternListener, FingerprintHandler.Callback {
  // These crypto and fingerprint objects are set by initFingerprint, generateKey and cipherInit.
  // They stay null when permission is missing or no fingerprint is enrolled, so the stop paths
  // reach helper only through ?.
  private var keyStore: KeyStore? = null
  private var keyGenerator: KeyGenerator? = null
  private var cipher: Cipher? = null
  private var cryptoObject: FingerprintManager.CryptoObject? = null
  private var fingerprintManager: FingerprintManager? = null
  private var helper: FingerprintHandler? = null
  // Only pattern attempts seen while this is CONFIRM are checked; onResume sets it, so patterns
  // drawn before that are ignored.
  private var state = 0

  override fun getLayoutId(): Int {
    return R.layout.fragment_lock
  }

  // The error only stops the handler; no message is shown and pattern entry keeps working.
  override fun onAuthenticationError(help: String?) {
    if (Util.isFingerprintEnable(context!!)) {
      helper?.stopAuth()
    }
  }

  override fun onAuthenticationHelp(help: String?) {
    showToast(help!!)
  }

  override fun onAuthenticationFailed() {
    showToast(getString(R.string.no_match))
  }

  // Unlocks the same way a correct pattern does, but the stored failure count is not reset to 5
  // here.
  override fun onAuthenticationSucceeded() {
    mainViewModel.showFragmentEvent.value = Constant.HOME_TAG
  }

  override fun onStart() {
    super.onStart()
    // Fingerprint listening starts on every start only when the setting is on; onStop stops it
    // again.
    if (Util.isFingerprintEnable(context!!)) {
      initFingerprint()
    }
  }

  private fun showToast(content: String) {
    Toasty.info(context!!, content, Toast.LENGTH_SHORT, false).show()
  }

  private fun initFingerprint() {
    fingerprintManager = context!!.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?
    if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
      return
    }
    if (!fingerprintManager!!.hasEnrolledFingerprints()) {
      return
    }
    // A fresh key is generated under the same alias on every call, so each onStart produces a new
    // key that cipherInit then loads.
    generateKey()
    // When cipherInit returns false, no handler is created and the pattern stays the only way in.
    if (cipherInit()) {
      cryptoObject = FingerprintManager.CryptoObject(cipher)
      helper = FingerprintHandler(context!!, this)
      helper!!.startAuth(fingerprintManager, cryptoObject)
    }
  }

  // The alias is the package name, and cipherInit looks the key up by that same name. Because user
  // authentication is required, the key works only through a fingerprint-authenticated
  // CryptoObject. CBC with PKCS7 padding must match the "AES/CBC/PKCS7Padding" transformation that
  // cipherInit requests.
  protected fun generateKey() {
    try {
      keyStore = KeyStore.getInstance("AndroidKeyStore")
    } catch (e: Exception) {
      e.printStackTrace()
    }
    try {
      keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    } catch (e: NoSuchAlgorithmException) {
      throw RuntimeException("Failed to get KeyGenerator instance", e)
    } catch (e: NoSuchProviderException) {
      throw RuntimeException("Failed to get KeyGenerator instance", e)
    }

    try {
      // load(null) initialises the AndroidKeyStore without an input stream; it must run before
      // keys can be created or read.
      keyStore!!.load(null)
      keyGenerator!!.init(KeyGenParameterSpec.Builder(context!!.packageName, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
          .setUserAuthenticationRequired(true)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
          .build())
      keyGenerator!!.generateKey()
    } catch (e: NoSuchAlgorithmException) {
      throw RuntimeException(e)
    } catch (e: InvalidAlgorithmParameterException) {
      throw RuntimeException(e)
    } catch (e: CertificateException) {
      throw RuntimeException(e)
    } catch (e: IOException) {
      throw RuntimeException(e)
    }
  }

  // Returns true once the cipher is initialised for encryption with the stored key. It returns
  // false only when the key has been permanently invalidated. Every other failure is rethrown as a
  // RuntimeException.
  fun cipherInit(): Boolean {
    try {
      cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
    } catch (e: NoSuchAlgorithmException) {
      throw RuntimeException("Failed to get Cipher", e)
    } catch (e: NoSuchPaddingException) {
      throw RuntimeException("Failed to get Cipher", e)
    }

    try {
      keyStore!!.load(null)
      val key = keyStore!!.getKey(context!!.packageName,
          null) as SecretKey
      cipher!!.init(Cipher.ENCRYPT_MODE, key)
      return true
    } catch (e: KeyPermanentlyInvalidatedException) {
      return false
    } catch (e: KeyStoreException) {
      throw RuntimeException("Failed to init Cipher", e)
    } catch (e: CertificateException) {
      throw RuntimeException("Failed to init Cipher", e)
    } catch (e: UnrecoverableKeyException) {
      throw RuntimeException("Failed to init Cipher", e)
    } catch (e: IOException) {
      throw RuntimeException("Failed to init Cipher", e)
    } catch (e: NoSuchAlgorithmException) {
      throw RuntimeException("Failed to init Cipher", e)
    } catch (e: InvalidKeyException) {
      throw RuntimeException("Failed to init Cipher", e)
    }
  }

  override fun onResume() {
    super.onResume()
    // Full-screen mode turned on here is turned off again in onStop.
    state = Constant.CONFIRM
    mainViewModel.showTitleEvent.value = getString(R.string.mb_message_confirm_pattern)
    mainViewModel.showFullScreenEvent.value = true
  }

  private fun isCorrect(pa: String): Boolean {
    // An empty hash never counts as correct, even if the stored pattern is also empty.
    return !TextUtils.isEmpty(pa) && pa == Util.getPattern(context!!)
  }

  override fun onViewCreated(view: View?) {
    pattern.setOnPatternListener(this)
    statusDisplay.text = getString(if (!Util.isFingerprintEnable(context!!)) R.string.mb_label_draw_unlock_pattern else R.string.mb_label_use_fingerprint_or_draw_unlock_pattern)
  }

  override fun onPatternStart() {
    pattern.displayMode = PatternView.DisplayMode.Correct
  }

  override fun onPatternCellAdded(pattern: List<PatternView.Cell>?) {

  }

  private fun getNumberFail(): Int {
    // When no count has been saved yet, the user has 5 attempts.
    return Util.getInt(context!!, Constant.NUMBER_FAIL, 5)
  }

  private fun setNumberFail(number: Int) {
    Util.setInt(context!!, Constant.NUMBER_FAIL, number)
  }

  override fun onPatternDetected(patterns: List<PatternView.Cell>?) {
    // Patterns with fewer than 4 cells are rejected without using up an attempt.
    if (patterns!!.size < 4) {
      mainViewModel.showToastEvent.value = getString(R.string.mb_message_connect_4_dots)
      Util.vibrate(context!!)
      pattern.displayMode = PatternView.DisplayMode.Wrong
      pattern.postDelayed(clearPatternRunnable, 150)
    } else {
      val patternHash = PatternUtils.patternToSha1String(patterns)
      if (state == Constant.CONFIRM) {
        if (isCorrect(patternHash)) {
          pattern.postDelayed(clearPatternRunnable, 150)
          // A correct pattern restores the full budget of 5.
          setNumberFail(5)
          mainViewModel.showFragmentEvent.value = Constant.HOME_TAG
        } else {
          Util.vibrate(context!!)
          val numberFail = getNumberFail()
          // Example: if the stored count is 3, a wrong pattern saves 2 and shows "2 attempt left".
          // If the count is 1, the app is finished and the count stays at 1.
          if (numberFail == 1) {
            mainViewModel.showToastEvent.value = getString(R.string.mb_message_incorrect_pattern_draw)
            mainViewModel.finishAppEvent.call()
          } else {
            setNumberFail(numberFail - 1)
            if (numberFail == 2) {
              mainViewModel.showToastEvent.value = getString(R.string.mb_message_incorrect_pattern_draw) + " 1 " + getString(R.string.mb_message_attempt_left)
            } else {
              mainViewModel.showToastEvent.value = getString(R.string.mb_message_incorrect_pattern_draw) + " " + (numberFail - 1) + " " + getString(R.string.mb_message_attempt_left)
            }
            pattern.displayMode = PatternView.DisplayMode.Wrong
            pattern.postDelayed(clearPatternRunnable, 150)
          }
        }
      }
    }
  }

  // This runnable is posted 150 ms after each result, so the Wrong or Correct display stays
  // visible briefly before the grid clears.
  private val clearPatternRunnable = Runnable { pattern.clearPattern() }

  override fun onPatternCleared() {

  }

  override fun onStop() {
    // Removing the pending clear stops it from firing on the view after the fragment has stopped.
    pattern.removeCallbacks(clearPatternRunnable)
    mainViewModel.showFullScreenEvent.value = false
    if (Util.isFingerprintEnable(context!!)) {
      helper?.stopAuth()
    }
    super.onStop()
  }
}

/*
 * Shows a prompt that cannot be dismissed and stands in front of a blocked app. It lets the app
 * through after the user confirms and, when a pattern is set, draws that pattern or touches the
 * fingerprint sensor. onCreate reads the reason and target package from the intent and builds the
 * dialog. Its OK button either grants access at once or shows the pattern panel and starts
 * fingerprint listening. Correct patterns (in onPatternDetected) and accepted fingerprints (in the
 * FingerprintHandler callbacks) both call allowPackage and remove the task. Wrong patterns
 * decrement a failure counter kept through Util, and back or cancel open the home screen instead
 * of granting access.
 */
package com.ixledor.screentime.feature.settings

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat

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

class LockActivity : Activity(), FingerprintHandler.Callback, PatternView.OnPatternListener {

    /**
     * Set to LOGIN_STATE_CHECK in onCreate and changed to LOGIN_STATE_CHECK_SUCCESS after a
     * correct pattern; onPatternDetected only checks patterns in the first state, so drawings
     * after a success are ignored.
     */
    private var state: Int = 0

    private var patternView: PatternView? = null
    /**
     * The crypto fields are filled by initFingerprint, generateKey and cipherInit in that order;
     * cipherInit uses the keyStore that generateKey sets.
     */
    private var keyStore: KeyStore? = null
    private var cipher: Cipher? = null
    private var helper: FingerprintHandler? = null
    private var cryptoObject: FingerprintManager.CryptoObject? = null
    private var fingerprintManager: FingerprintManager? = null
    private var keyGenerator: KeyGenerator? = null
    /**
     * Posted with a delay after a pattern is judged, so the drawing stays on screen for a moment
     * before the view clears.
     */
    private val clearPatternRunnable = object : Runnable {
        override fun run() {
            patternView?.clearPattern()
        }
    }

    /**
     * Set by the two radio buttons, 0 for remind later and 1 for ignore limit, and read only by
     * allowPackage when from is 1; without a tap it stays 0, so the extra-time path is taken.
     */
    var limitPosition = 0
    // 0: downtime, 1: app limit, 2: pattern only
    private var from: Int = 0
    /**
     * Taken from the "pkg" extra and used as the key, or key prefix, for the values allowPackage
     * writes; it stays empty if the extra is absent.
     */
    private var desPackage = ""
    /**
     * Kept so that onDestroy can dismiss the prompt.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        state = LOGIN_STATE_CHECK
        if (intent != null) {
            // A missing "from" extra counts as 0, the downtime case.
            from = intent.getIntExtra("from", 0)
            val id = intent.getStringExtra("pkg")
            if (id != null) {
                desPackage = id
            }
        }
        showScheduleDialog()
    }

    override fun onAuthenticationError(errString: String?) {
        // Only fingerprint listening stops on an error; the pattern view still works.
        if (isFingerprintEnable) {
            helper?.stopAuth()
        }
    }

    override fun onAuthenticationHelp(helpString: String?) {
        showToast(helpString!!)
    }

    override fun onAuthenticationFailed() {
        showToast(getString(R.string.no_match))
    }

    override fun onAuthenticationSucceeded() {
        // Access is granted before the task is removed, matching the pattern success path.
        allowPackage()
        finishAndRemoveTask()
    }

    /**
     * Lets desPackage through: from downtime it is marked allowed; from an app limit the limit is
     * cleared (ignore) or 15 minutes are added for today (remind later).
     */
    private fun allowPackage() {
        // When from is 2 nothing is written, so a correct unlock only closes the screen.
        if (from == 0) {
            Util.setBoolean(this@LockActivity, desPackage, true)
        } else if (from == 1) {
            if (limitPosition == 1) {
                Util.setInt(this@LockActivity, desPackage + Constant.LIMIT_EXTRAS_PACKAGE, 0)
            } else {
                Util.addExtraTime(this@LockActivity, desPackage)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Any pause ends the attempt: fingerprint listening stops and the task is removed.
        if (isFingerprintEnable) {
            helper?.stopAuth()
        }
        finishAndRemoveTask()
    }

    /**
     * Read from Util on every access, so a changed setting takes effect without caching.
     */
    private val isFingerprintEnable: Boolean
        get() = Util.isFingerprintEnable(this)


    /**
     * Back never grants access; it closes the task and shows the launcher.
     */
    override fun onBackPressed() {
        finishAndRemoveTask()
        openHome()
    }

    fun openHome() {
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        // NEW_TASK lets the home activity start in its own task.
        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(startMain)
    }

    /**
     * One layout holds two panels: suggestContainer, with the explanation and, for app limits, the
     * radio choice; and patternContainer. For from == 2 the pattern panel shows at once, otherwise
     * the suggest panel comes first and OK may switch to the pattern.
     */
    private fun showScheduleDialog() {
        val reminderDialog: AlertDialog.Builder = AlertDialog.Builder(this)

        val view = LayoutInflater.from(this).inflate(R.layout.lock_screen_dialog, null)
        val suggestContainer: LinearLayout = view.findViewById(R.id.suggestContainer)
        val patternContainer: LinearLayout = view.findViewById(R.id.patternContainer)

        if (from == 2) {
            suggestContainer.visibility = View.GONE
            patternContainer.visibility = View.VISIBLE
        } else {
            val limitSelectContainer: RadioGroup = view.findViewById(R.id.limitSelectContainer)
            // The remind-later and ignore-limit choice only makes sense for app limits, so it is
            // hidden for downtime.
            limitSelectContainer.visibility = if (from == 1) View.VISIBLE else View.GONE
            val tvSuggest = view.findViewById<TextView>(R.id.statusDisplay)
            tvSuggest.text = getString(if (from == 1) R.string.suggest_allow_app_limit else R.string.suggest_allow_app_downtime)
        }

        patternView = view.findViewById(R.id.patternView)
        val statusPattern = view.findViewById<TextView>(R.id.statusPattern)
        // The label mentions the fingerprint only when fingerprint unlock is enabled.
        if (!Util.isFingerprintEnable(this)) {
            statusPattern.text = getString(R.string.mb_label_draw_unlock_pattern)
        } else {
            statusPattern.text = getString(R.string.mb_label_use_fingerprint_or_draw_unlock_pattern)
        }
        patternView?.setOnPatternListener(this)
        val remindLater: RadioButton = view.findViewById(R.id.remindLater)
        val ignoreLimit: RadioButton = view.findViewById(R.id.ignoreLimit)
        // The two buttons clear each other by hand and record the choice in limitPosition.
        remindLater.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ignoreLimit.isChecked = false
                limitPosition = 0
            }
        })
        ignoreLimit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                remindLater.isChecked = false
                limitPosition = 1
            }
        })


        val ok: TextView = view.findViewById(R.id.ok)
        ok.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // With no pattern set, OK grants access at once; otherwise it reveals the pattern
                // panel, and fingerprint listening starts only from here, not in onCreate.
                if (Util.isPatternEnable(this@LockActivity)) {
                    suggestContainer.visibility = View.GONE
                    patternContainer.visibility = View.VISIBLE
                    if (isFingerprintEnable) {
                        initFingerprint()
                    }
                } else {
                    allowPackage()
                    finishAndRemoveTask()
                }
            }
        })

        val cancel: ImageView = view.findViewById(R.id.cancel)
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openHome()
            }
        })

        reminderDialog.setView(view)
        // The dialog cannot be closed by back or an outside touch, so it ends only through OK,
        // cancel or an unlock.
        reminderDialog.setCancelable(false)
        val dialog = reminderDialog.create()
        this.dialog = dialog
        val window = dialog.window
        // The animation style has to be set on the window before show.
        window!!.attributes.windowAnimations = R.style.DialogTheme
        dialog.show()
    }

    override fun onDestroy() {
        // The prompt goes with the activity, whichever way it finishes.
        dialog?.dismiss()
        super.onDestroy()
    }

    override fun onPatternStart() {}

    override fun onPatternCleared() {

    }

    override fun onPatternCellAdded(pattern: List<PatternView.Cell>?) {}

    override fun onPatternDetected(pattern: List<PatternView.Cell>?) {
        // A pattern shorter than 4 cells only warns, vibrates and clears; it does not count
        // against the failure counter.
        if (pattern!!.size < 4) {
            showToast(getString(R.string.mb_message_connect_4_dots))
            Util.vibrate(this)
            patternView?.setDisplayMode(PatternView.DisplayMode.Wrong)
            patternView?.postDelayed(clearPatternRunnable, USER_WRONG_ERASE_DELAY_MILLIS)
        } else {
            // The drawn cells are hashed by PatternUtils and compared as strings in isCorrect.
            val patternHash = PatternUtils.patternToSha1String(pattern)
            when (state) {
                LOGIN_STATE_CHECK -> if (isCorrect(patternHash)) {
                    patternView?.postDelayed(clearPatternRunnable, ERASE_DELAY_MILLIS)
                    state = LOGIN_STATE_CHECK_SUCCESS
                    // A correct pattern restores the full allowance of 5 attempts.
                    setNumberFail(5)
                    finishAndRemoveTask()
                    allowPackage()
                } else {
                    Util.vibrate(this)
                    // Trace from the default 5: a miss stores 4 and shows 4 left, and so on until
                    // count 2 stores 1 and shows 1 left. The next miss reads 1 and opens the home
                    // screen without decrementing. The counter stays at 1 until a correct pattern
                    // resets it.
                    val count = getNumberFail()
                    if (count == 1) {
                        showToast(getString(R.string.mb_message_incorrect_pattern_draw))
                        openHome()
                    } else {
                        setNumberFail(count - 1)
                        // Both branches report count − 1 attempts left.
                        if (count == 2) {
                            showToast(getString(R.string.mb_message_incorrect_pattern_draw) + ", 1 " + getString(R.string.mb_message_attempt_left))
                        } else {
                            showToast(getString(R.string.mb_message_incorrect_pattern_draw) + ", " + (count - 1) + " " + getString(R.string.mb_message_attempt_left))
                        }
                        patternView?.setDisplayMode(PatternView.DisplayMode.Wrong)
                        patternView?.postDelayed(clearPatternRunnable, USER_WRONG_ERASE_DELAY_MILLIS)
                    }
                }
            }
        }
    }

    private fun showToast(content: String) {
        Toasty.info(this, content, Toast.LENGTH_SHORT, false).show()
    }

    /**
     * Returns quietly, leaving only the pattern, if USE_FINGERPRINT is not granted or no
     * fingerprint is enrolled. Otherwise it generates a key and, if cipherInit succeeds, starts
     * FingerprintHandler with a CryptoObject around the cipher; results come back through this
     * activity's callbacks.
     */
    @SuppressLint("NewApi")
    private fun initFingerprint() {
        fingerprintManager = getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        if (!fingerprintManager!!.hasEnrolledFingerprints()) {
            return
        }
        generateKey()
        if (cipherInit()) {
            cryptoObject = FingerprintManager.CryptoObject(cipher!!)
            helper = FingerprintHandler(this, this)
            helper!!.startAuth(fingerprintManager, cryptoObject)
        }
    }

    @SuppressLint("NewApi")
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
            // AndroidKeyStore must be loaded before keys are used; it takes no stream, hence null.
            keyStore!!.load(null)
            keyGenerator!!.init(KeyGenParameterSpec.Builder(packageName, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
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

    @SuppressLint("NewApi")
    fun cipherInit(): Boolean {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get Cipher", e)
        } catch (e: NoSuchPaddingException) {
            throw RuntimeException("Failed to get Cipher", e)
        }
        try {
            keyStore!!.load(null)
            // The alias must match the one generateKey used, or no key is found.
            val key = keyStore!!.getKey(packageName, null) as SecretKey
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

    private fun getNumberFail(): Int {
        // When nothing is stored yet, the count starts at 5.
        return Util.getInt(this, Constant.NUMBER_FAIL_CONFIRM, 5)
    }

    private fun setNumberFail(numberFail: Int) {
        Util.setInt(this, Constant.NUMBER_FAIL_CONFIRM, numberFail)
    }

    // Compares the hashed pattern with the stored one
    private fun isCorrect(pa: String): Boolean {
        // An empty hash is rejected; otherwise it must equal the value stored under
        // Constant.PATTERN.
        return !TextUtils.isEmpty(pa) && pa == Util.getData(this@LockActivity, Constant.PATTERN, "")
    }

    companion object {

        /**
         * Only LOGIN_STATE_CHECK has a branch in onPatternDetected; the success value exists to
         * stop further checks.
         */
        const val LOGIN_STATE_CHECK = 2
        const val LOGIN_STATE_CHECK_SUCCESS = 0
        /**
         * Both delays are 150 ms, so wrong and correct drawings stay visible equally long before
         * clearing.
         */
        private const val USER_WRONG_ERASE_DELAY_MILLIS: Long = 150
        private const val ERASE_DELAY_MILLIS: Long = 150
    }
}

/*
 * Base activity for Compose screens: subclasses supply ScreenContent, drawn inside AppTheme, and
 * may call launchQRCodeScanner, which stores the callback, opens an image picker and passes the
 * decoded QR text, or null, back once.
 */
package com.belvetec.ang.ui.base

import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import com.belvetec.ang.ui.compose.AppTheme
import com.belvetec.ang.util.QRCodeDecoder

/** Hosts a Compose screen in the app's theme and offers the QR scanner. */
abstract class HelperBaseComponentActivity : ComponentActivity() {
    /**
     * Holds one pending callback; a second launch before a result replaces the first.
     */
    private var scanCallback: ((String?) -> Unit)? = null

    // No camera here: the user picks a picture and its QR code is decoded.
    private val pickPicture = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val text = uri?.let {
            // A cancelled pick, an unreadable stream or an undecodable image all end as null.
            runCatching {
                contentResolver.openInputStream(it)?.use { input -> BitmapFactory.decodeStream(input) }
            }.getOrNull()?.let { bitmap -> QRCodeDecoder.syncDecodeQRCode(bitmap) }
        }
        scanCallback?.invoke(text)
        // Cleared so a later result cannot reach an old callback.
        scanCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AppTheme { ScreenContent() } }
    }

    @Composable
    abstract fun ScreenContent()

    /** Asks for a picture holding a QR code; [onResult] gets its text, or null. */
    fun launchQRCodeScanner(onResult: (String?) -> Unit) {
        scanCallback = onResult
        pickPicture.launch("image/*")
    }
}

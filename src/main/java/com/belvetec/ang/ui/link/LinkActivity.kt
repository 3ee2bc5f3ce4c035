/*
 * Hosts the link screen and passes a code to LinkViewModel, taken either from the launching intent
 * or from a scanned QR code. A successful entry returns RESULT_OK to the caller and closes the
 * activity.
 */
package com.belvetec.ang.ui.link

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import com.belvetec.ang.ui.base.HelperBaseComponentActivity

/** 远程链接界面承载。 */
class LinkActivity : HelperBaseComponentActivity() {
    private val viewModel: LinkViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this extra, nothing is granted until the user scans.
        intent.getStringExtra(EXTRA_CODE)?.let { viewModel.grantFromLink(it) }
    }

    @Composable
    override fun ScreenContent() {
        LinkScreen(
            viewModel = viewModel,
            onBackClick = { finish() },
            onEntered = { setResult(RESULT_OK, Intent()); finish() },
            onScanClick = {
                launchQRCodeScanner { scanned ->
                    if (scanned != null) viewModel.grantCode(codeOf(scanned))
                }
            }
        )
    }

    /** 扫码结果可能是完整带码链接，也可能只是一串号码，统一提炼成号码。 */
    private fun codeOf(scanned: String): String {
        // runCatching turns a parse failure into null, and a missing c parameter also gives null;
        // either way the raw scanned text is used instead.
        val fromQuery = runCatching { Uri.parse(scanned).getQueryParameter("c") }.getOrNull()
        // Keeps digits only, so a link with c=12-34 gives 1234 and the plain text 56 78 gives
        // 5678.
        return (fromQuery ?: scanned).filter { it.isDigit() }
    }

    companion object {
        const val EXTRA_CODE = "link_code"
    }
}

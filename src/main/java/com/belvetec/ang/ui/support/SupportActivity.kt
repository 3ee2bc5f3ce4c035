package com.belvetec.ang.ui.support

import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import com.belvetec.ang.ui.base.HelperBaseComponentActivity

/** Hosts the support chat. */
class SupportActivity : HelperBaseComponentActivity() {
    private val viewModel: SupportViewModel by viewModels()

    @Composable
    override fun ScreenContent() {
        SupportScreen(viewModel = viewModel, onBackClick = { finish() })
    }
}

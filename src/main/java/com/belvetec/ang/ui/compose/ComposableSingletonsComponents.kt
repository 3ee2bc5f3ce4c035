package com.belvetec.ang.ui.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

/**
 * Cached composable lambdas used by the shared components.
 */
object ComposableSingletonsComponents {
    /**
     * Empty slot content that draws nothing in the row. Each lambda is one stored instance, so
     * every caller gets the same reference.
     */
    private val noActions: @Composable RowScope.() -> Unit = {}

    /**
     * Getter of the lambda expression
     */
    fun getNoActions(): @Composable RowScope.() -> Unit = noActions

    /**
     * Full-width bar in the theme's secondary color, meant to be shown and hidden through
     * AnimatedVisibility.
     */
    private val loadingBar: @Composable AnimatedVisibilityScope.() -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.secondary,
        )
    }

    /**
     * Getter of the lambda expression
     */
    fun getLoadingBar(): @Composable AnimatedVisibilityScope.() -> Unit = loadingBar

    private val backIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_arrow_back_24dp),
            contentDescription = stringResource(id = R.string.acc_back),
        )
    }

    /**
     * Getter of the lambda expression
     *
     * Static singleton lambda expression to be cached
     */
    fun getBackIcon(): @Composable () -> Unit = backIcon

    /**
     * The drawable comes from the Android framework's resources (android.R), not the app's R.
     */
    private val clearIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(
                id = android.R.drawable.ic_menu_close_clear_cancel,
            ),
            contentDescription = "Clear",
        )
    }

    /**
     * Getter of the lambda expression
     *
     * Static singleton lambda expression to be cached
     */
    fun getClearIcon(): @Composable () -> Unit = clearIcon
}

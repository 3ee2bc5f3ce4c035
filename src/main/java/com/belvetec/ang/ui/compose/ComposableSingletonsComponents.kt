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
    private val lambda: @Composable RowScope.() -> Unit = {}

    /**
     * Getter of the lambda expression
     */
    fun getLambda(): @Composable RowScope.() -> Unit = lambda

    /**
     * Full-width bar in the theme's secondary color, meant to be shown and hidden through
     * AnimatedVisibility.
     */
    private val lambda2: @Composable AnimatedVisibilityScope.() -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.secondary,
        )
    }

    /**
     * Getter of the lambda expression
     */
    fun getLambda2(): @Composable AnimatedVisibilityScope.() -> Unit = lambda2

    private val lambda3: @Composable () -> Unit = {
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
    fun getLambda3(): @Composable () -> Unit = lambda3

    /**
     * The drawable comes from the Android framework's resources (android.R), not the app's R.
     */
    private val lambda4: @Composable () -> Unit = {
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
    fun getLambda4(): @Composable () -> Unit = lambda4
}

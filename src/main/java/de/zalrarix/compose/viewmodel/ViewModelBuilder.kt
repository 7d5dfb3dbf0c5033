/*
 * Remembers one view model per composition, built with its coroutine scope, and optionally
 * disposes of it when the composable leaves composition.
 */
package de.zalrarix.compose.viewmodel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope

@Composable
fun <T> buildViewModel(
    creator: (CoroutineScope) -> T,
    disposer: ((T) -> Unit)? = null
): T {
    val scope = rememberCoroutineScope()
    val viewModel = remember { creator(scope) }

    disposer?.let { d ->
        DisposableEffect(true) {
            onDispose {
                d(viewModel)
            }
        }
    }
    return viewModel
}

/*
 * Draws the refresh action's icon and picks its tint from a refreshing flag that the caller owns
 * and shares.
 */
package net.jaldador.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

// Tinted with the warning color while a refresh is in progress.
@Composable
private fun RefreshIcon(warningColor: Color, isRefreshing: MutableState<Boolean>) {
// Reading isRefreshing.value during composition makes the icon recompose with the new tint
// whenever the flag changes; when the flag is false it uses onSurface.
Icon(
    Icons.Default.Refresh, "Actualiser",
    tint = if (isRefreshing.value) warningColor else MaterialTheme.colorScheme.onSurface
)
}

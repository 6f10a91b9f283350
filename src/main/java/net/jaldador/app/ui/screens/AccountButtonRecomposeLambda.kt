/*
 * Keeps the arguments of one account button call in immutable fields, so that the Compose runtime
 * can call invoke with a fresh composer and flags to rerun that call.
 */
package net.jaldador.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

// Re-invokes the account button composable with its captured arguments on recomposition
class AccountButtonRecomposeLambda(
    val icon: ImageVector,
    val title: String,
    val onClick: () -> Unit,
    val backgroundColor: Long,
    val borderColor: Long,
    val textColor: Long,
    val isDestructive: Boolean,
    val changed: Int,
    val defaults: Int
) : Function2<Composer, Int, Any?> {
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        // The stored changed and defaults masks go through unchanged, and the new changedFlags
        // comes last after the composer.
        return recomposeAccountItem(icon, title, onClick, backgroundColor, borderColor, textColor, isDestructive, changed, defaults, composer, changedFlags)
    }
}

package net.jaldador.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

// Re-invokes the account item composable with its captured arguments on recomposition
class AccountScreenKtRecomposeLambda(
    val icon: ImageVector,
    val title: String,
    val onClick: () -> Unit,
    val firstColor: Long,
    val secondColor: Long,
    val thirdColor: Long,
    val enabled: Boolean,
    val changed: Int,
    val defaults: Int
) : Function2<Composer, Int, Any?> {
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        // The captured changed and defaults flags are passed unchanged, so the item recomposes
        // with the same arguments it was first called with.
        return recomposeAccountItem(icon, title, onClick, firstColor, secondColor, thirdColor, enabled, changed, defaults, composer, changedFlags)
    }
}

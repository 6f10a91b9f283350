package net.jaldador.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.jaldador.app.services.AuthService

@OptIn(DelicateCoroutinesApi::class)
private fun logoutAndDismissDialog(authService: AuthService, showLogoutDialog: MutableState<Boolean>) {
    // GlobalScope is not tied to the screen, so logout finishes and the dialog closes even if the
    // composable leaves first.
    GlobalScope.launch {
        authService.logout()
        showLogoutDialog.value = false
    }
}

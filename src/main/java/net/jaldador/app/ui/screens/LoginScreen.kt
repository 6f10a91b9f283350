/*
 * Shows the header above a login form whose identifiant, password and error text are local Compose
 * state. The button is enabled only while no login is loading and both fields are filled. A click
 * first checks NetworkService's current connectivity. It then launches AuthService.login in the
 * composition's coroutine scope and calls onLoginSuccess when login returns, or shows the
 * exception's message when it throws. AuthService's loading flag both disables the button and
 * swaps its label for a spinner, so a second submission cannot start while one is pending.
 */
package net.jaldador.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import net.jaldador.app.services.AuthService
import net.jaldador.app.services.NetworkService
import net.jaldador.app.ui.components.JaldaDorHeader

/**
 * Écran de connexion : identifiant et mot de passe envoyés à AuthService.login. MainScreen passe
 * aux onglets de lui-même quand isAuthenticated change.
 */
@Composable
fun LoginScreen(
    authService: AuthService,
    networkService: NetworkService,
    onLoginSuccess: () -> Unit
) {
    // Comes from AuthService rather than local state, so the spinner and the disabled button
    // follow the service's own loading flag.
    val isLoading by authService.isLoading.collectAsStateWithLifecycle()
    // Tied to this composition, so leaving the screen cancels a login coroutine that is still
    // running.
    val scope = rememberCoroutineScope()

    // Plain remember, not rememberSaveable, so the typed values and the error are lost when the
    // activity is recreated.
    var identifiant by remember { mutableStateOf("") }
    var motDePasse by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        JaldaDorHeader()

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = "Connexion",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )

            OutlinedTextField(
                value = identifiant,
                onValueChange = { identifiant = it },
                label = { Text("Identifiant") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )

            OutlinedTextField(
                value = motDePasse,
                onValueChange = { motDePasse = it },
                label = { Text("Mot de passe") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )

            // A null errorMessage hides the text, which is why each new attempt resets it to null
            // first.
            errorMessage?.let {
                Text(text = it, color = Color(0xFFFF0000), fontSize = 14.sp)
            }

            Spacer(Modifier.height(8.dp))

            Button(
                onClick = {
                    // Hors ligne, on le dit au lieu d'appeler le serveur
                    if (!networkService.isConnected.value) {
                        errorMessage = "🌐 Pas de connexion internet"
                        return@Button
                    }
                    errorMessage = null
                    scope.launch {
                        // onLoginSuccess runs only if login returns normally, and any exception
                        // thrown by login ends up in the catch below.
                        try {
                            // Only the identifiant is trimmed, so "marie " is sent as "marie"
                            // while spaces in the password are sent as typed.
                            authService.login(identifiant.trim(), motDePasse)
                            onLoginSuccess()
                        } catch (e: Exception) {
                            // APIService formule déjà ses erreurs pour l'utilisateur
                            errorMessage = e.message ?: "❌ Erreur de connexion"
                        }
                    }
                },
                enabled = !isLoading && identifiant.isNotBlank() && motDePasse.isNotEmpty(),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF0000))
            ) {
                // While loading the spinner replaces the label, and the button is disabled by the
                // same flag.
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("Se connecter", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

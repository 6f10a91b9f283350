/*
 * Notification settings screen with no state of its own. It collects notificationsEnabled and
 * dailySafetyTipFrequency from NotificationManagerService and writes every change back through the
 * service's setters. A header with a back icon hands control to onDismiss. Below it sit the enable
 * switch, one selectable row for each ReminderFrequency constant, and a button that posts a test
 * notification. While notifications are off, the frequency rows and the test button are disabled
 * but still show the stored choice.
 */
package net.jaldador.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.jaldador.app.models.ReminderFrequency
import net.jaldador.app.services.NotificationManagerService

/**
 * Réglages des notifications : activation, fréquence des conseils sécurité et notification de test
 */
@Composable
fun NotificationSettingsScreen(
    notificationManager: NotificationManagerService,
    onDismiss: () -> Unit
) {
    // Both values come from the service's flows, so the controls below change only when the
    // service publishes a new value after a setter call.
    val notificationsEnabled by notificationManager.notificationsEnabled.collectAsStateWithLifecycle()
    val frequency by notificationManager.dailySafetyTipFrequency.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // Header, comme celui de DebugScreen
        Surface(
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 4.dp
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The screen does not navigate by itself; going back is entirely up to the
                // caller's onDismiss.
                IconButton(onClick = onDismiss) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Retour"
                    )
                }
                Text(
                    text = "🔔 Notifications",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Activer les notifications", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // A controlled switch: checked is the collected flow value, so the toggle moves
                // only once setNotificationsEnabled is reflected in notificationsEnabled.
                Switch(
                    checked = notificationsEnabled,
                    onCheckedChange = { notificationManager.setNotificationsEnabled(it) }
                )
            }

            Text("Conseils sécurité", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // One row per enum constant in declaration order, labelled with displayName, so adding
            // a constant adds a row with no other change here. The selectable modifier makes the
            // whole row the click target.
            ReminderFrequency.values().forEach { option ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = option == frequency,
                            enabled = notificationsEnabled,
                            onClick = { notificationManager.setDailySafetyTipFrequency(option) }
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onClick is null so the radio button does not handle taps itself and the
                    // row's selectable does. selected compares enum constants, so exactly one row
                    // matches the stored frequency.
                    RadioButton(selected = option == frequency, onClick = null, enabled = notificationsEnabled)
                    Text(option.displayName, fontSize = 14.sp)
                }
            }

            // Disabled together with the frequency rows while notifications are off, so no test
            // notification can be requested then.
            Button(
                onClick = { notificationManager.sendTestNotification() },
                enabled = notificationsEnabled,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF0000))
            ) {
                Text("Envoyer une notification de test", color = Color.White)
            }
        }
    }
}

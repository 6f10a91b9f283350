/*
 * Draws a full-width dark header with a bold two-colour wordmark and sets the system bars to the
 * same dark colour. The system UI controller colours the bars after composition. The Box fills the
 * same colour behind the status bar area and places the text below it.
 */
package net.jaldador.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.accompanist.systemuicontroller.rememberSystemUiController

@Composable
fun JaldaDorHeader(
    modifier: Modifier = Modifier,
) {
    val systemUiController = rememberSystemUiController()
    // SideEffect runs after every successful composition, so the bar colour is applied again on
    // each recomposition, not just once.
    SideEffect {
        // Ensure system bar color matches the header background and icons are light on dark
        systemUiController.setSystemBarsColor(color = Color(0xFF121212), darkIcons = false)
    }
    // This must stay equal to the colour passed to setSystemBarsColor above, or the header and the
    // status bar will visibly differ.
    val headerColor = Color(0xFF121212)
    // The background is drawn before the inset padding, so the dark fill reaches under the status
    // bar, and the 60 dp top padding starts below that inset.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(headerColor)
            .windowInsetsPadding(WindowInsets.systemBars.only(WindowInsetsSides.Top))
            .padding(top = 60.dp, bottom = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = buildAnnotatedString {
                withStyle(
                    style = SpanStyle(
                        color = Color(0xFFFF0000),
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Bold
                    )
                ) {
                    append("ALERT")
                }
                // The two spans are appended with no separator, so they render as one word whose
                // first half is red and second half white.
                withStyle(
                    style = SpanStyle(
                        color = Color.White,
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Bold
                    )
                ) {
                    append("GUARD")
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center),
            textAlign = TextAlign.Center
        )
    }
}

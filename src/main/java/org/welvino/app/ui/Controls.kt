/*
 * Sets the app's shared Compose look: a Lexend font family with regular, medium and bold weights,
 * a Material light colour scheme, a text helper and three tappable shapes. T wraps Material Text
 * so every label uses Lexend, and Pill, Choice and BackButton all draw their labels through T.
 * Each of those three clips a Box to its shape before filling it and making it clickable, so the
 * fill and the touch ripple follow the rounded outline. Each also gives the Box an accessibility
 * role, so screen readers announce a button, a radio option or a button.
 */
package org.welvino.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.welvino.app.R

/** The app's shared controls: theme, text, buttons and choices. */

val Lexend = FontFamily(
    Font(R.font.lexend_regular, FontWeight.Normal),
    Font(R.font.lexend_medium, FontWeight.Medium),
    Font(R.font.lexend_bold, FontWeight.Bold),
)

/**
 * Only primary, background and surface are set here; every other Material colour keeps the
 * lightColorScheme default.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = C.Maroon, background = C.Cream, surface = C.Cream),
        content = content,
    )
}

/** Text in the Lexend family; size is in sp. */
@Composable
fun T(
    text: String, size: Int, weight: FontWeight = FontWeight.Normal, color: Color = C.Ink,
    modifier: Modifier = Modifier, align: TextAlign? = null,
) {
    // The positional arguments follow Text's own order: modifier, then color, then fontSize.
    // size.sp turns the plain Int into scaled pixels, so 16 becomes 16.sp.
    Text(text, modifier, color, size.sp, fontWeight = weight, fontFamily = Lexend, textAlign = align)
}

/** A rounded button: filled maroon when primary, a light chip otherwise. */
@Composable
fun Pill(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier, primary: Boolean = true,
    height: Dp = 52.dp,
) {
    // The corner radius is half the minimum height, so the ends are round. The default 52 dp gives
    // 26 dp corners, which is a full semicircle while the pill stays at 52 dp. Taller content
    // flattens the ends into rounded corners.
    Box(
        modifier.heightIn(min = height).clip(RoundedCornerShape(height / 2))
            .background(if (primary) C.Maroon else C.Chip)
            .clickable(role = Role.Button, onClick = onClick).padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) { T(text, 16, FontWeight.Bold, if (primary) Color.White else C.Maroon, align = TextAlign.Center) }
}

/** One option of a group; the selected one is filled maroon. */
@Composable
fun Choice(
    label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier,
    height: Dp = 48.dp, corner: Dp = 12.dp,
) {
    // When selected, the border takes the fill colour and blends into it. selectable reports the
    // selected state along with the RadioButton role.
    Box(
        modifier.heightIn(min = height).clip(RoundedCornerShape(corner))
            .background(if (selected) C.Maroon else C.Card)
            .border(1.dp, if (selected) C.Maroon else C.Line, RoundedCornerShape(corner))
            .selectable(selected, role = Role.RadioButton, onClick = onClick).padding(8.dp),
        contentAlignment = Alignment.Center,
    ) { T(label, 15, FontWeight.Bold, if (selected) Color.White else C.Ink, align = TextAlign.Center) }
}

/**
 * The arrow glyph is the only visible content, so the semantics block gives the button the spoken
 * description Back. The size is fixed at 44 dp, whereas Pill and Choice set only a minimum height.
 */
@Composable
fun BackButton(onBack: () -> Unit) {
    Box(
        Modifier.size(44.dp).clip(CircleShape).background(C.Chip)
            .clickable(role = Role.Button, onClick = onBack).semantics { contentDescription = "Back" },
        contentAlignment = Alignment.Center,
    ) { T("←", 20, FontWeight.Bold, C.Maroon) }
}

/*
 * Supplies two building blocks for the tool screens: a header row and a text field. ToolTop puts
 * BackButton, a 12 dp gap and the title in one vertically centred row. InputBox wraps
 * OutlinedTextField with Lexend text and fixed border and container colours. It passes each edit
 * straight to onChange, so the caller owns the value and can cut or reject text, as StepBreaker
 * does.
 */
package org.welvino.app.ui.tools

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.welvino.app.ui.BackButton
import org.welvino.app.ui.C
import org.welvino.app.ui.Lexend
import org.welvino.app.ui.T

/** A tool's header: the back button and its title. */
@Composable
fun ToolTop(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BackButton(onBack)
        Spacer(Modifier.size(12.dp))
        T(title, 22, FontWeight.Bold, C.Maroon)
    }
}

/** A one-line text field that shows its hint while empty. */
@Composable
fun InputBox(value: String, hint: String, onChange: (String) -> Unit) {
    // The field shows only the value it is given, so typing has no effect until the caller writes
    // the new text back into its state.
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), singleLine = true,
        textStyle = TextStyle(fontFamily = Lexend, fontSize = 16.sp, color = C.Ink),
        placeholder = { T(hint, 16, color = C.Soft) }, shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = C.Maroon, unfocusedBorderColor = C.Line,
            focusedContainerColor = C.Card, unfocusedContainerColor = C.Card,
        ),
    )
}

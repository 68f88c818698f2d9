/*
 * Draws a single-line, centered, widely spaced numeric text field bound to the shared code state.
 * Each edit goes through CodeInputFilter, which writes only ASCII digits, cut to six, back into
 * that state.
 */
package il.milenia

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp

internal class CodeField(private val code: MutableState<String>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // remember has no keys, so the filter created on first composition keeps the code state it
        // captured then.
        OutlinedTextField(
            value = code.value,
            onValueChange = remember { CodeInputFilter(code) },
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.headlineLarge.copy(
                letterSpacing = 6.sp,
                textAlign = TextAlign.Center,
            ),
            placeholder = { Text("000000") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
        )
    }
}

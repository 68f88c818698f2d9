package il.milenia

import androidx.compose.runtime.MutableState

// Keeps only ASCII digits, at most six of them
internal class CodeInputFilter(private val code: MutableState<String>) : (String) -> Unit { override fun invoke(it: String) { code.value = it.filter { c -> c in '0'..'9' }.take(6) } }

package il.milenia

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

/**
 * The peer's name; the current pair is marked after it.
 */
@Composable
fun PairButtonLabel(active: Boolean, pair: JSONObject) {
    Text(pair.optString("name") + if (active) " • נוכחי" else "", fontWeight = FontWeight.Bold)
}

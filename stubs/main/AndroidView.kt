// Stand-in for androidx.compose.ui.viewinterop.AndroidView: the desktop renderer cannot draw an
// Android View, so the view is made once by its factory with the LocalContext and its place is
// left as an empty box of the given modifier.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

val LocalContext = staticCompositionLocalOf<Context> { error("No Context provided") }

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    remember { factory(context) }
    Box(modifier)
}

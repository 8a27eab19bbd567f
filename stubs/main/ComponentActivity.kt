// Stand-in for androidx.activity.ComponentActivity, which Maven Central does not serve: a plain
// Activity that keeps the content given to setContent, so that the host's renderer can draw it.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    var content: (@Composable () -> Unit)? = null
}

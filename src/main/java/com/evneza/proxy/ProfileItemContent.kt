/*
 * Draws one profile row of a lazy list as a clickable card, tinted when its id matches the
 * activity's selected profile id. A click runs SelectProfileAction with the profile and the shared
 * connection state, and ProfileCardContent draws the card's body.
 */
package com.evneza.proxy

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ProfileItemContent(
    private val items: List<ProxyProfile>,
    private val activity: MainActivity,
    private val isConnected: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the list access throws.
        val profile = items[index]
        // Selection is read from the activity on each recomposition; if selected, the card uses a
        // fixed dark color instead of the theme surface.
        val selected = profile.id == activity.selectedProfileId
        // A new action object is built and invoked on every click.
        val modifier = Modifier
            .fillMaxWidth()
            .clickable { SelectProfileAction(activity, profile, isConnected)() }

        Card(
            modifier = modifier,
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (selected) Color(0xFF273244) else MaterialTheme.colorScheme.surface
            ),
            content = {
                ProfileCardContent(
                    activity = activity,
                    profile = profile,
                    selected = selected,
                    isConnected = isConnected,
                )
            }
        )
    }
}

/*
 * Draws one app row in a lazy list, with the app's name and a checkbox. Clicking the row or
 * ticking the checkbox adds the app's package name to activity.selectedPackages or removes it.
 */
package com.evneza.proxy

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AppSelectorItemContent(
    private val items: List<AppItem>,
    private val activity: MainActivity
) {
    /**
     * sel is read once when the row is composed. A row click therefore toggles from that snapshot,
     * while the checkbox acts on the checked value it receives. An index outside items throws. The
     * name gets weight 1f, so it fills the space left by the checkbox and is cut to one line.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) { val app = items[i]; val sel = activity.selectedPackages.contains(app.packageName); Row(Modifier.fillMaxWidth().clickable { if (sel) activity.selectedPackages.remove(app.packageName) else activity.selectedPackages.add(app.packageName) }.padding(vertical=6.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) { Text(app.name, Modifier.weight(1f), fontSize=13.sp, maxLines=1); Checkbox(sel, { if (it) activity.selectedPackages.add(app.packageName) else activity.selectedPackages.remove(app.packageName) }) } }
}

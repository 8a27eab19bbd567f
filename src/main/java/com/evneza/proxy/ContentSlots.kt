/*
 * Holds fixed composable lambdas as stored values that are built once when the object initializes,
 * so callers pass the same instance on every recomposition instead of allocating a new lambda.
 * Most are button labels typed as RowScope extensions, matching the content parameter of Material
 * buttons. The rest are plain () -> Unit slots used as labels, placeholders or titles. None hold
 * or share state, and only adBanner and addProfileButtonText read MaterialTheme, inside the lambda
 * body, so their colors resolve at composition time rather than at object creation.
 */
package com.evneza.proxy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, capture-free composable content slots used by the screens in MainActivity.
object ContentSlots {
  /**
   * The RowScope receiver lets this slot be passed directly as a button's content lambda. White
   * text at 11 sp assumes a filled background behind it.
   */
  internal val backupButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Backup",
      modifier = Modifier,
      color = Color.White,
      fontSize = 11.sp
    )
  }

  /**
   * Same size as the Backup label but bold, which sets it apart.
   */
  internal val buyProxyButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "BUY PROXY",
      modifier = Modifier,
      color = Color.White,
      fontSize = 11.sp,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * Background comes before padding in the chain, so the 4 dp vertical padding is painted with the
   * theme background color. Reversing the two would paint only the inner area and leave the padded
   * strip unpainted.
   */
  internal val adBanner: @Composable () -> Unit = {
    AdmobBannerView(
      modifier = Modifier.fillMaxWidth().background(color =
          MaterialTheme.colorScheme.background).padding(vertical = 4.dp)
    )
  }

  /**
   * No color is given, so the text takes the content color that the enclosing button provides.
   */
  internal val checkWhoerButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Check Whoer",
      modifier = Modifier,
      fontSize = 11.sp
    )
  }

  /**
   * Reads the primary color inside the lambda, so the label follows theme changes on
   * recomposition.
   */
  internal val addProfileButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "+ Add Profile",
      modifier = Modifier,
      color = MaterialTheme.colorScheme.primary
    )
  }

  internal val pingButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Ping",
      modifier = Modifier,
      fontSize = 11.sp
    )
  }

  /**
   * Copy, Edit and Delete use 12 sp, one step larger than the 11 sp labels above.
   */
  internal val copyButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Copy",
      modifier = Modifier,
      color = Color.LightGray,
      fontSize = 12.sp
    )
  }

  internal val editButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Edit",
      modifier = Modifier,
      fontSize = 12.sp
    )
  }

  /**
   * A fixed ARGB literal rather than a theme color, so it stays the same in light and dark
   * schemes.
   */
  internal val deleteButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "Delete",
      modifier = Modifier,
      color = Color(0xFFE57373),
      fontSize = 12.sp
    )
  }

  /**
   * Plain () -> Unit slots like this one fit the label and placeholder parameters of text fields.
   */
  internal val quickPasteLabel: @Composable () -> Unit = {
    Text(text = "Quick Paste (Auto-Fill)", modifier = Modifier)
  }

  /**
   * Shows the four-part, colon-separated layout for the quick-paste input.
   */
  internal val quickPastePlaceholder: @Composable () -> Unit = {
    Text(text = "host:port:user:pass", modifier = Modifier)
  }

  internal val profileNameLabel: @Composable () -> Unit = {
    Text(text = "Profile Name", modifier = Modifier)
  }

  internal val hostLabel: @Composable () -> Unit = {
    Text(text = "Server / Host", modifier = Modifier)
  }

  internal val portLabel: @Composable () -> Unit = {
    Text(text = "Port", modifier = Modifier)
  }

  internal val userLabel: @Composable () -> Unit = {
    Text(text = "Username (Optional)", modifier = Modifier)
  }

  internal val passLabel: @Composable () -> Unit = {
    Text(text = "Password (Optional)", modifier = Modifier)
  }

  internal val rotateUrlLabel: @Composable () -> Unit = {
    Text(text = "Rotate IP URL (Optional)", modifier = Modifier)
  }

  /**
   * The URL is only placeholder text and is never requested here.
   */
  internal val rotateUrlPlaceholder: @Composable () -> Unit = {
    Text(text = "https://api.proxy.com/change-ip", modifier = Modifier)
  }

  internal val saveButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Save", modifier = Modifier)
  }

  internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel", modifier = Modifier)
  }

  /**
   * Dialog titles are bold, unlike the field labels.
   */
  internal val appSelectorTitle: @Composable () -> Unit = {
    Text(text = "Select Apps for Proxy", modifier = Modifier,
        fontWeight = FontWeight.Bold)
  }

  internal val applyButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Apply", modifier = Modifier)
  }

  internal val appSelectorCloseButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Close", modifier = Modifier)
  }

  internal val backupTitle: @Composable () -> Unit = {
    Text(text = "Backup & Restore Profiles", modifier = Modifier,
        fontWeight = FontWeight.Bold)
  }

  internal val exportButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Copy All Profiles (Export JSON)", modifier = Modifier)
  }

  internal val importLabel: @Composable () -> Unit = {
    Text(text = "Paste JSON Here", modifier = Modifier)
  }

  /**
   * The escaped quotes render as a literal JSON array holding one example profile object.
   */
  internal val importPlaceholder: @Composable () -> Unit = {
    Text(text =
        "[{\"name\":\"Proxy 1\",\"host\":\"...\"}]", modifier = Modifier)
  }

  internal val importButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Import Profiles Now", modifier = Modifier)
  }

  // Empty content slot.
  internal val emptySlot: @Composable () -> Unit = {
  }

  /**
   * Identical to appSelectorCloseButtonText, so a wording change meant for every dialog must be
   * made in both.
   */
  internal val backupCloseButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Close", modifier = Modifier)
  }
}

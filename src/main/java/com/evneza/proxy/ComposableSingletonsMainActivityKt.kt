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
object ComposableSingletonsMainActivityKt {
  /**
   * The RowScope receiver means these slots can only be passed where row-scoped content is
   * expected, such as button content.
   */
  internal val `lambda$607100253`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Backup",
      modifier = Modifier,
      color = Color.White,
      fontSize = 11.sp
    )
  }

  internal val `lambda$-1060196901`: @Composable RowScope.() -> Unit = {
    Text(
      text = "BUY PROXY",
      modifier = Modifier,
      color = Color.White,
      fontSize = 11.sp,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * The background is read from MaterialTheme when this composes, so the banner strip follows the
   * active color scheme even though the lambda is shared.
   */
  internal val `lambda$2130397293`: @Composable () -> Unit = {
    AdmobBannerView(
      modifier = Modifier.fillMaxWidth().background(color =
          MaterialTheme.colorScheme.background).padding(vertical = 4.dp)
    )
  }

  internal val `lambda$-2146315407`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Check Whoer",
      modifier = Modifier,
      fontSize = 11.sp
    )
  }

  internal val `lambda$921661737`: @Composable RowScope.() -> Unit = {
    Text(
      text = "+ Add Profile",
      modifier = Modifier,
      color = MaterialTheme.colorScheme.primary
    )
  }

  internal val `lambda$1340688381`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Ping",
      modifier = Modifier,
      fontSize = 11.sp
    )
  }

  internal val `lambda$1520904063`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Copy",
      modifier = Modifier,
      color = Color.LightGray,
      fontSize = 12.sp
    )
  }

  internal val `lambda$-1180899466`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Edit",
      modifier = Modifier,
      fontSize = 12.sp
    )
  }

  /**
   * This uses a fixed color instead of a theme color, so it does not change between light and dark
   * schemes.
   */
  internal val `lambda$-1915315785`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Delete",
      modifier = Modifier,
      color = Color(0xFFE57373),
      fontSize = 12.sp
    )
  }

  internal val `lambda$153524421`: @Composable () -> Unit = {
    Text(text = "Quick Paste (Auto-Fill)", modifier = Modifier)
  }

  /**
   * Shown as the expected colon-separated order of fields for quick paste.
   */
  internal val `lambda$403625700`: @Composable () -> Unit = {
    Text(text = "host:port:user:pass", modifier = Modifier)
  }

  internal val `lambda$367696636`: @Composable () -> Unit = {
    Text(text = "Profile Name", modifier = Modifier)
  }

  internal val `lambda$1585976253`: @Composable () -> Unit = {
    Text(text = "Server / Host", modifier = Modifier)
  }

  internal val `lambda$-1490711426`: @Composable () -> Unit = {
    Text(text = "Port", modifier = Modifier)
  }

  internal val `lambda$-272431809`: @Composable () -> Unit = {
    Text(text = "Username (Optional)", modifier = Modifier)
  }

  internal val `lambda$945847808`: @Composable () -> Unit = {
    Text(text = "Password (Optional)", modifier = Modifier)
  }

  internal val `lambda$-2130839871`: @Composable () -> Unit = {
    Text(text = "Rotate IP URL (Optional)", modifier = Modifier)
  }

  /**
   * This is display text for the rotate-URL field, not a default value.
   */
  internal val `lambda$1993287968`: @Composable () -> Unit = {
    Text(text = "https://api.proxy.com/change-ip", modifier = Modifier)
  }

  internal val `lambda$-2020992928`: @Composable RowScope.() -> Unit = {
    Text(text = "Save", modifier = Modifier)
  }

  internal val `lambda$1713899823`: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel", modifier = Modifier)
  }

  internal val `lambda$-1680771075`: @Composable () -> Unit = {
    Text(text = "Select Apps for Proxy", modifier = Modifier,
        fontWeight = FontWeight.Bold)
  }

  internal val `lambda$1748751249`: @Composable RowScope.() -> Unit = {
    Text(text = "Apply", modifier = Modifier)
  }

  internal val `lambda$-1805926814`: @Composable RowScope.() -> Unit = {
    Text(text = "Close", modifier = Modifier)
  }

  internal val `lambda$-672123488`: @Composable () -> Unit = {
    Text(text = "Backup & Restore Profiles", modifier = Modifier,
        fontWeight = FontWeight.Bold)
  }

  internal val `lambda$1520488391`: @Composable RowScope.() -> Unit = {
    Text(text = "Copy All Profiles (Export JSON)", modifier = Modifier)
  }

  internal val `lambda$-730485775`: @Composable () -> Unit = {
    Text(text = "Paste JSON Here", modifier = Modifier)
  }

  /**
   * The escaped quotes render a one-element JSON array with "name" and "host" keys as the sample
   * shown in the import field.
   */
  internal val `lambda$221346064`: @Composable () -> Unit = {
    Text(text =
        "[{\"name\":\"Proxy 1\",\"host\":\"...\"}]", modifier = Modifier)
  }

  internal val `lambda$296770430`: @Composable RowScope.() -> Unit = {
    Text(text = "Import Profiles Now", modifier = Modifier)
  }

  // Empty content slot.
  internal val `lambda$417621660`: @Composable () -> Unit = {
  }

  /**
   * This has the same content as the other "Close" slot but is a separate instance, so changing
   * one does not change the other.
   */
  internal val `lambda$-985979301`: @Composable RowScope.() -> Unit = {
    Text(text = "Close", modifier = Modifier)
  }
}

package com.evneza.proxy

import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Starts the app as the host does, with two saved profiles, and saves its screen as target/screen.png.
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun start() {
        rule.launch()
        val bitmap = rule.onRoot().captureToImage().asSkiaBitmap()
        File("target/screen.png").writeBytes(Image.makeFromBitmap(bitmap).encodeToData(EncodedImageFormat.PNG)!!.bytes)
    }
}

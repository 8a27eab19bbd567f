/*
 * Maps a lazy list index to the key that key gives the app at that position in items.
 */
package com.evneza.proxy

class AppSelectorKeyItems(
    private val key: (AppItem) -> Any,
    private val items: List<AppItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}

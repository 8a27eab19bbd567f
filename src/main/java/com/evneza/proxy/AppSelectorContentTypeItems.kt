/*
 * Maps a lazy list index to the content type that contentType gives the app at that position in
 * items.
 */
package com.evneza.proxy

class AppSelectorContentTypeItems(
    private val contentType: (AppItem) -> Any?,
    private val items: List<AppItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}

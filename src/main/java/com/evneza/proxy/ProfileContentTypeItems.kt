/*
 * Maps a lazy list index to the content type that contentType gives the profile at that position.
 */
package com.evneza.proxy

class ProfileContentTypeItems(
    private val contentType: (ProxyProfile) -> Any?,
    private val items: List<ProxyProfile>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}

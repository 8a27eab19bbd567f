/*
 * Content type function that returns null for any item passed to it.
 */
package com.evneza.proxy

object AppSelectorNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

}

/*
 * Content-type function that returns null for every item it is given.
 */
package com.telnelix.tv.ui

object NoContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}

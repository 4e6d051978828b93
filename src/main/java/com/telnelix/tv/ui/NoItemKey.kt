/*
 * Key function that returns null for every item it is given.
 */
package com.telnelix.tv.ui

object NoItemKey : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}

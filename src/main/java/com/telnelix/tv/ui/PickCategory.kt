/*
 * Binds a category id to pick, giving a no-argument click action.
 */
package com.telnelix.tv.ui

private class PickCategory(
    private val pick: (String) -> Unit,
    private val id: String,
) : () -> Unit {
    override operator fun invoke(): Unit = pick(id)
}

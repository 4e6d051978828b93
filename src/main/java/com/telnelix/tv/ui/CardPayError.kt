/*
 * Failure kinds that CardPayState.error reports for the card payment hand-over.
 */
package com.telnelix.tv.ui

public enum class CardPayError {
    ALREADY_RUNNING,
    NETWORK,
    UNKNOWN,
}

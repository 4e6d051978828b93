/*
 * Serializable paging counts; each defaults to zero when its key is absent.
 */
package com.telnelix.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class PageMeta(val total: Int = 0, val limit: Int = 0, val offset: Int = 0)

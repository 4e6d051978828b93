/*
 * Reads strings and plurals through R ids in Robolectric, checking that a plain string, a
 * formatted one and both quantities of a plural come back as expected.
 */
package com.telnelix.tv.res

import android.content.Context
import com.telnelix.tv.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun stringsAndPluralsReadBackUnderTheIdsOfRJava() {
        assertEquals("TelneLix TV", context.getString(R.string.app_name))
        assertEquals("Paid until 1 May", context.getString(R.string.account_paid_until, "1 May"))
        // The count is passed twice, once to choose the plural form and once as the format
        // argument.
        assertEquals("3 channels", context.resources.getQuantityString(R.plurals.channel_count, 3, 3))
        assertEquals("1 channel", context.resources.getQuantityString(R.plurals.channel_count, 1, 1))
    }
}

package com.telnelix.tv.ui

import com.telnelix.tv.AppDriver
import com.telnelix.tv.R
import com.telnelix.tv.TestServer
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    @Before
    fun setUp() = TestServer.reset()

    @Test
    fun startsOnSignInWhenNoTokenIsSaved() {
        val app = AppDriver.start()
        app.waitForText(app.activity.getString(R.string.auth_welcome))
    }
}

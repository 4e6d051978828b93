package com.telnelix.tv.data

import java.io.IOException

/** API error carrying a status and an error code. */
class ApiException(val status: Int, val code: String, message: String) : IOException(message)

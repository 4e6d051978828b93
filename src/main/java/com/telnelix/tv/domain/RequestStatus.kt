package com.telnelix.tv.domain

/** State of a request. */
enum class RequestStatus { OPEN, FOUND, ADDED, REJECTED }

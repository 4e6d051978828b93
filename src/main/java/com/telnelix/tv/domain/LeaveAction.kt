package com.telnelix.tv.domain

/** What should happen when the viewer leaves. */
enum class LeaveAction { ENTER_PIP, KEEP_AUDIO, NOTHING }

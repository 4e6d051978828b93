package com.telnelix.tv.ui

import kotlinx.coroutines.delay

/** Locks the adult category again 29 minutes after unlocking. */
private suspend fun TvViewModel.lockAdultAfterDelay() {
  // 29 × 60,000 ms = 1,740,000 ms. If the coroutine is cancelled during the wait, lockAdult is not
  // called.
  delay(29 * 60_000L)
  lockAdult()
}

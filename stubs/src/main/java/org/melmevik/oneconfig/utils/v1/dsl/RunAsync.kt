/* Stand-in for the maker's config library's async helper (not fetched; written from its callers). */
package org.melmevik.oneconfig.utils.v1.dsl

import java.util.concurrent.Executors

private val ASYNC = Executors.newCachedThreadPool { Thread(it, "async").apply { isDaemon = true } }

/** Runs [block] on a background thread. */
fun runAsync(block: () -> Unit) {
    ASYNC.execute(block)
}

/*
 * Provides a single shared thread pool for background tasks across the program.
 */
package com.garrovia

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Cached pool reuses idle threads and creates new ones without limit.
 */
val threadExecutors: ExecutorService = Executors.newCachedThreadPool()

package com.quadara.ai.ui.viewmodel

import kotlinx.coroutines.CompletableDeferred

/** 等待优化后的转写结果。 */
internal suspend fun awaitOptimizedTranscript(deferred: CompletableDeferred<String>): String = deferred.await()

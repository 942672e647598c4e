/*
 * Suspends while the repository's news flow runs, passing each emitted list to a NewsCollector.
 */
package com.example.ui

internal suspend fun collectNews(viewModel: ForexViewModel) {
    viewModel.repository.allNews.collect(NewsCollector(viewModel))
}

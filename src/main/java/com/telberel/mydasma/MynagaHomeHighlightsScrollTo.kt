/*
 * Animates the highlight pager straight to the given page index.
 */
package com.telberel.mydasma

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollHomeHighlightTo(
    pagerState: PagerState,
    index: Int
) {
    pagerState.animateScrollToPage(index)
}

/*
 * Animates the highlight pager to the page that previousHomeCityHighlight picks from the current
 * page and the slide count.
 */
package com.telberel.mydasma

import androidx.compose.foundation.pager.PagerState

internal suspend fun showPreviousHomeHighlight(
    pagerState: PagerState,
    slides: List<HomeCityHighlight>
) {
    pagerState.animateScrollToPage(
        previousHomeCityHighlight(
            pagerState.currentPage,
            slides.size
        )
    )
}

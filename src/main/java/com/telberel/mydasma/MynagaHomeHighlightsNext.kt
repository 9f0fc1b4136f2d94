/*
 * Animates the highlight pager to the page that nextHomeCityHighlight picks from the current page
 * and the slide count.
 */
package com.telberel.mydasma

import androidx.compose.foundation.pager.PagerState

internal suspend fun showNextHomeHighlight(
    pagerState: PagerState,
    slides: List<HomeCityHighlight>
) {
    pagerState.animateScrollToPage(
        nextHomeCityHighlight(
            pagerState.currentPage,
            slides.size
        )
    )
}

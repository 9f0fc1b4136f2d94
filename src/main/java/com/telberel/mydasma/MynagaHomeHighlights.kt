/*
 * Draws a 16:9 picture carousel with one pager page per slide and the slide's title over each
 * picture, with a row of arrows and dots beneath. Each page gets its bitmap from
 * produceHomeHighlightBitmap, using a map shared by all pages, and shows only the container
 * background until the bitmap arrives. Arrow and dot taps launch page moves in a scope remembered
 * with the carousel. The dots read the pager's current page, so the selected dot follows swipes
 * too.
 */
package com.telberel.mydasma

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch

/**
 * The home's picture carousel. Each slide opens its City Guide module; the arrows wrap around and
 * the dots jump to a slide.
 */
@Composable
internal fun MynagaHomeHighlights(slides: List<HomeCityHighlight>, onNavigate: (String) -> Unit) {
    // With no slides nothing is drawn, not even the spacer above the carousel.
    if (slides.isEmpty()) return
    val context = LocalContext.current
    // Decoded pictures are kept while the home is shown, so paging back does not decode again.
    val bitmapCache = remember { ConcurrentHashMap<String, Bitmap>() }
    // The page count is read through the lambda, so it follows the size of the slides passed in on
    // recomposition.
    val pagerState = rememberPagerState { slides.size }
    val scope = rememberCoroutineScope()
    Spacer(Modifier.height(16.dp))
    HorizontalPager(pagerState, Modifier.fillMaxWidth()) { index ->
        val slide = slides[index]
        val title = citizenUiText(slide.title, slide.titleFilipino)
        // Starts as null and restarts when the page's slide changes. The shared cache and the
        // context go to the producer.
        val bitmap by produceState<Bitmap?>(null, slide) { produceHomeHighlightBitmap(bitmapCache, slide, context) }
        // The whole 16:9 box is the tap target, and it reads the slide title as its click label.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .background(MaterialTheme.colorScheme.primaryContainer, CitizenDesignTokens.cardShape)
                .clickable(onClickLabel = title, role = Role.Button) { onNavigate(slide.destination) }
        ) {
            // Until a bitmap exists only the primary container background shows. Once it arrives,
            // the picture is cropped to fill the box.
            bitmap?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            // An 85 percent opaque surface keeps the title readable over the picture.
            Surface(Modifier.align(Alignment.BottomStart).padding(10.dp), color = MaterialTheme.colorScheme.surface.copy(alpha = .85f), shape = CitizenDesignTokens.cardShape) {
                Text(title, Modifier.padding(horizontal = 10.dp, vertical = 6.dp), fontWeight = FontWeight.Medium)
            }
        }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // Page moves suspend, so they run in the remembered scope. The slides go to the helper
        // along with the pager state.
        IconButton({ scope.launch { showPreviousHomeHighlight(pagerState, slides) } }) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, citizenUiText("Previous highlight", "Nakaraang tampok"))
        }
        slides.indices.forEach { index ->
            val selected = pagerState.currentPage == index
            // The current page's dot is drawn larger and in the primary color. Its click label
            // counts from one, so index 0 reads as highlight 1.
            Box(
                Modifier
                    .padding(4.dp)
                    .size(if (selected) 10.dp else 8.dp)
                    .background(if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant, CircleShape)
                    .clickable(onClickLabel = citizenUiText("Show highlight ${index + 1}", "Ipakita ang tampok ${index + 1}"), role = Role.Button) {
                        // Tapping a dot jumps straight to its own slide, whatever page is showing.
                        scope.launch { scrollHomeHighlightTo(pagerState, index) }
                    }
            )
        }
        IconButton({ scope.launch { showNextHomeHighlight(pagerState, slides) } }) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, citizenUiText("Next highlight", "Susunod na tampok"))
        }
    }
}

package app.postcard

import ai.ellalin.lumaq.R
import pelnerex.gallery.GalleryUiState
import pelnerex.gallery.PlayMaterial
import pelnerex.gallery.PlayMaterialCategory
import pelnerex.gallery.PlayMaterialTheme
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import coil.imageLoader
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.util.Locale
import localization.pickLocalizedText

private val errorColor = Color(0xFFFF869B)
private val backgroundColor = Color(0xFF121218)
private val thumbnailBackground = Color(0x802A2A30)

@Composable
fun PelneRexGalleryScreen(
    state: GalleryUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onCategory: (PlayMaterialCategory) -> Unit,
    onMaterial: (PlayMaterialTheme, PlayMaterial) -> Unit,
    onMaterialVisible: (PlayMaterialTheme, PlayMaterial) -> Unit,
    onDismissPrepareFailure: () -> Unit,
) {
    // Only the first locale of the resource configuration is used, and it is passed to every
    // localized name on this screen.
    val locale = LocalContext.current.resources.configuration.locales[0]
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor)
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        app.ui.common.LumaQNavigationBar(stringResource(R.string.animal_meme_gallery_title), onBack, backgroundColor = backgroundColor)
        // The row's scroll state is remembered outside the conditional LazyRow, so it is kept
        // while categories go from empty to non-empty, and the effect below can use it even when
        // the row is not shown.
        val categoryState = rememberLazyListState()
        // The effect restarts, cancelling the previous run, whenever the selected category id or
        // the category list changes. Each run builds a lambda from 6, the row state and the
        // current state, then calls it once.
        LaunchedEffect(state.selectedCategoryId, state.categories) { app.photo.GestureEffectLambda(6, categoryState, state)() }
        if (state.categories.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.fillMaxWidth().height(48.dp),
                state = categoryState,
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                content = app.postcard.categoryRowLambda(state, onCategory, locale),
            )
        }
        val selected = state.selectedCategory
        // A null selected category gives an empty theme list, which ends in the empty message
        // unless one of the first two branches applies.
        val categoryThemes = selected?.themes.orEmpty()
        // Only themes that contain materials are listed.
        val themes = categoryThemes.filter { it.materials.isNotEmpty() }
        when {
            // Branch order matters here. The spinner and the failure text appear only while no
            // catalog exists. For example, if loading is true, a catalog is present and two themes
            // have materials, the list is shown, not the spinner.
            state.loading && state.catalog == null -> GalleryStatus(true, null, false, onRetry)
            // This is the only branch that shows the retry button.
            state.loadFailed && state.catalog == null -> GalleryStatus(false, stringResource(R.string.animal_meme_loading_failed), true, onRetry)
            themes.isEmpty() -> GalleryStatus(false, stringResource(R.string.animal_meme_empty), false, onRetry)
            else -> key(state.selectedCategoryId) {
                // The key on selectedCategoryId throws away this state when the category changes,
                // so a newly chosen category always starts scrolled to the top.
                val listState = rememberLazyListState()
                // The rows come from MaterialsGalleryBuilder. It gets only the filtered themes,
                // along with the list state and both material callbacks.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    content = app.postcard.MaterialsGalleryBuilder(
                        themes,
                        locale,
                        listState,
                        onMaterialVisible,
                        state,
                        onMaterial,
                    ),
                )
            }
        }
    }
    // The dialog sits outside the Column, so it draws over whichever branch is showing. It stays
    // up as long as prepareFailed remains true. Tapping outside and pressing the button both call
    // onDismissPrepareFailure.
    if (state.prepareFailed) {
        AlertDialog(
            onDismissRequest = onDismissPrepareFailure,
            confirmButton = @Composable { RegionProvider(onDismissPrepareFailure) },
            title = app.relight.pelneRexPrepareFailedTitle,
            text = app.relight.pelneRexPrepareFailedMessage,
            containerColor = Color(0xFF23232B),
            titleContentColor = Color.White,
            textContentColor = Color.White.copy(alpha = .82f),
        )
    }
}

/**
 * This returns the content lambda for the category LazyRow. Each category becomes one item keyed
 * by its id, and LazyRow rejects keys that appear twice. Every item's body comes from
 * ClickableItemContent invoked with that item's index.
 */
fun categoryRowLambda(
    state: GalleryUiState,
    onCategory: (PlayMaterialCategory) -> Unit,
    locale: Locale,
): LazyListScope.() -> Unit = {
    val categories = state.categories
    items(categories.size, key = { categories[it].id }) { index ->
        with(ClickableItemContent(categories, state, onCategory, locale)) { invoke(index) }
    }
}

/**
 * This is the dialog's confirm button. It only calls the dismiss callback it is given, and its
 * text uses errorColor.
 */
@Composable
fun RegionProvider(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) {
        Text(stringResource(R.string.animal_meme_ok), color = errorColor)
    }
}

/**
 * This is the label for GalleryStatus's retry OutlinedButton. It is a RowScope lambda because that
 * is the type the button's content slot takes.
 */
val retryButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.animal_meme_retry), color = errorColor)
}

@Composable
fun PlayMaterialHeading2(theme: PlayMaterialTheme, locale: Locale) {
    // Both names and the locale go to pickLocalizedText. The heading is held to one line and
    // ellipsized.
    Text(
        text = theme.nameZh.pickLocalizedText(theme.nameEn, locale),
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp),
        color = Color.White,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * The card has a fixed 150 by 156 dp size. Its parts stack to 140 dp: an 8 dp spacer, a 100 dp
 * thumbnail, 8 dp of top padding and a 24 dp label row, which leaves 16 dp empty at the bottom.
 * When enabled is false, clicks are blocked but nothing is dimmed; dimming follows showProgress.
 */
@Composable
fun GalleryMaterialCard(
    material: PlayMaterial,
    showProgress: Boolean,
    enabled: Boolean,
    label: String,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .width(150.dp)
            .height(156.dp)
            .clickable(enabled = enabled, onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(8.dp))
        Box(
            modifier = Modifier
                .width(150.dp)
                .height(100.dp)
                .clip(RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The thumbnail URL is used when it is non-null, even if empty; otherwise the full
            // image URL is used.
            GalleryMaterialThumbnail(material.thumbnailUrl ?: material.imageUrl, showProgress)
            if (showProgress) {
                // The spinner is centred over the thumbnail, which is dimmed at the same time
                // through the same flag.
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center).size(24.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label whatever width is left after the spacer and badge. A long
            // label is ellipsized instead of pushing the badge out of the card.
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(8.dp))
            // The badge is at least 48 dp wide. Its border uses the same 4 dp shape as the clip,
            // so the outline follows the rounded corners.
            Box(
                modifier = Modifier
                    .widthIn(min = 48.dp)
                    .height(24.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(thumbnailBackground)
                    .border(0.5.dp, Color.White.copy(alpha = .1f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.animal_meme_shoot_same),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * The image is loaded through the context's Coil image loader. The decoded bitmap is kept in
 * Compose state so the Image recomposes once it arrives.
 */
@Composable
fun GalleryMaterialThumbnail(url: String, dimmed: Boolean) {
    val context = LocalContext.current
    // This state is keyed on url, so a new url starts as null and shows only the placeholder
    // background until its load succeeds.
    val bitmap = remember(url) { mutableStateOf<ImageBitmap?>(null) }
    // Changing the context or the url disposes the old request and enqueues a new one.
    DisposableEffect(context, url) {
        val listener = object : ImageRequest.Listener {
            override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                // The result drawable is turned into a bitmap. Writing it into the state triggers
                // recomposition.
                bitmap.value = result.drawable.toBitmap().asImageBitmap()
            }
            // Errors are ignored, so the placeholder background stays.
            override fun onError(request: ImageRequest, result: ErrorResult) = Unit
        }
        val request = ImageRequest.Builder(context).data(url).listener(listener).build()
        val disposable = context.imageLoader.enqueue(request)
        onDispose {
            disposable.dispose()
            // The bitmap is cleared on dispose. Without this, a restart caused by a context change
            // with the same url would keep showing the old image until the new load finished.
            bitmap.value = null
        }
    }
    // The alpha covers the whole box, placeholder colour included. It drops to 0.55 while dimmed.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .alpha(if (dimmed) 0.55f else 1f)
            .background(Color(0xFF2A2A2E)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Crop fills the box and trims whatever spills past its edges.
        bitmap.value?.let { Image(it, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

/**
 * Each part of the status is optional on its own. The loading case passes only the spinner, the
 * failure case passes the message and retry, and the empty case passes only the message.
 */
@Composable
fun GalleryStatus(showProgress: Boolean, message: String?, showRetry: Boolean, onRetry: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (showProgress) CircularProgressIndicator(color = errorColor)
            // A null message draws no text.
            message?.let { Text(it, color = Color.White.copy(alpha = .7f), fontSize = 15.sp, textAlign = TextAlign.Center) }
            if (showRetry) {
                // The spacer appears only together with the retry button, so a status with just a
                // message gets no extra space below it.
                Spacer(Modifier.height(16.dp))
                OutlinedButton(onClick = onRetry, border = androidx.compose.foundation.BorderStroke(1.dp, errorColor), content = app.postcard.retryButtonContent)
            }
        }
    }
}

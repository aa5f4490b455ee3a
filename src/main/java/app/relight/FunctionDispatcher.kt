/*
 * One Function2 whose behaviour is chosen by kind, casting its two untyped arguments to what that
 * kind expects. It covers an Int pair check, a File pair that throws, postcard height-ratio
 * analytics, coroutine-context folds, map entries, five composable renderers and, by default, a
 * VersionDirectory comparator. The activity constructor always selects kind 2. For kinds 10 to 14,
 * p1 is the Composer and p2 the changed flags, both passed through renderComposable.
 */
package app.relight

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.postcard.TicketNotchShape
import app.update.VersionDirectory
import app.update.compareVersions
import java.io.File
import java.io.IOException
import java.util.AbstractMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CopyableThreadContextElement

class FunctionDispatcher(val kind: Int) : Function2<Any?, Any?, Any?> {

    /**
     * The activity is ignored. It only fixes the kind.
     */
    constructor(@Suppress("UNUSED_PARAMETER") activity: CameraCaptureActivity) : this(2)

    override fun invoke(p1: Any?, p2: Any?): Any? = when (kind) {
        0 -> {
            // Only the casts run, so non-Int arguments throw ClassCastException. Otherwise the
            // result is always true.
            p1 as Int
            p2 as Int
            true
        }
        1 -> {
            p1 as File
            p2 as File
            throw IOException("Web 实际 Source 文件不存在")
        }
        2 -> {
            val previousRatio = p1 as Float
            val heightRatio = p2 as Float
            // An unchanged ratio logs nothing. A change from 0.4 to 0.5 logs is_default true.
            val params = if (previousRatio != heightRatio) {
                mapOf("effect_id" to "postcard", "height_ratio" to heightRatio, "is_default" to (heightRatio == 0.5f))
            } else {
                null
            }
            if (params != null) {
                AnalyticsTracker.trackWithProperties(AnalyticsEvent.COLLAGE_AREA_ADJUST, params)
            }
            Unit
        }
        // Kinds 3 to 9 are coroutine context folds and map entry views.
        3 -> (p1 as String).let { acc -> if (acc.isEmpty()) (p2 as CoroutineContext.Element).toString() else "$acc, $p2" }
        4 -> (p1 as CoroutineContext) + (p2 as CoroutineContext.Element)
        // Becomes true once any folded element is a CopyableThreadContextElement.
        5 -> (p1 as Boolean) || (p2 as CoroutineContext.Element) is CopyableThreadContextElement<*>
        // Copyable elements are copied for the child before being added. Others are added as they
        // are.
        6 -> (p1 as CoroutineContext) + (p2 as CoroutineContext.Element).let { element ->
            if (element is CopyableThreadContextElement<*>) element.copyForChild() else element
        }
        7 -> p1
        8 -> AbstractMap.SimpleImmutableEntry(p1, p2)
        // Counts elements. The element is cast but its value is unused.
        9 -> (p2 as CoroutineContext.Element).let { (p1 as Int) + 1 }
        10 -> renderComposable(pelneRexPrepareFailedTitle, p1, p2)
        11 -> renderComposable(pelneRexPrepareFailedMessage, p1, p2)
        12 -> renderComposable(appUpdateCardBackground, p1, p2)
        13 -> renderComposable(appUpdateIllustration, p1, p2)
        14 -> renderComposable(appUpdateActionsFade, p1, p2)
        else -> {
            val first = p1 as VersionDirectory
            val second = p2 as VersionDirectory
            // 先按版本排序，版本相同时按名称排序
            val byVersion = compareVersions(first.versionName, second.versionName)
            // Equal versions, for example two directories on the same versionName, fall back to
            // comparing directory names.
            if (byVersion == 0) first.directoryName.compareTo(second.directoryName) else byVersion
        }
    }
}

internal val pelneRexPrepareFailedTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.animal_meme_prepare_failed_title))
}

internal val pelneRexPrepareFailedMessage: @Composable () -> Unit = {
    Text(stringResource(R.string.animal_meme_prepare_failed_message))
}

/**
 * A white card clipped to TicketNotchShape that fills its parent.
 */
internal val appUpdateCardBackground: @Composable () -> Unit = {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.White, TicketNotchShape)
            .testTag("app_update_card")
    )
}

internal val appUpdateIllustration: @Composable () -> Unit = {
    Image(
        painter = painterResource(R.drawable.app_update_illustration),
        contentDescription = null,
        modifier = Modifier.requiredSize(297.dp, 238.dp).testTag("app_update_illustration"),
        contentScale = ContentScale.Fit,
    )
}

/**
 * Fades from transparent at the top to opaque white at the bottom.
 */
internal val appUpdateActionsFade: @Composable () -> Unit = {
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color.White.copy(alpha = 0f), Color.White)))
            .testTag("app_update_actions_fade")
    )
}

/** Invokes a composable lambda through its compiled (Composer, changed) form. */
@Suppress("UNCHECKED_CAST")
private fun renderComposable(content: @Composable () -> Unit, composer: Any?, changed: Any?): Unit =
    (content as Any as (Composer, Int) -> Unit).invoke(composer as Composer, changed as Int)

/*
 * Shows a storage screen that reports how much space the app's cached data uses and lets the user
 * clear one of two categories. Sizes are read off the main thread into a shared state holder that
 * the summary and both category cards draw from. Tapping a category's clear button only records
 * that category, which opens a confirmation dialog. Confirming marks a clear as running, deletes
 * that category through the repository, shows a toast with the freed size, closes the dialog and
 * reloads the sizes before enabling the buttons again.
 */
@file:JvmName("ClearCacheComposablesKt")

package app.relight.debug

import ai.ellalin.lumaq.R
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.ColorPalette
import ai.ellalin.lumaq.ui.common.LumaQAlertDialog
import app.ui.common.LumaQBackButton
import java.text.DecimalFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The screen's state: stats holds all-zero sizes until the first load finishes, a non-null
 * category keeps the confirm dialog open, and clearing disables both clear buttons while a
 * deletion runs.
 */
@JvmName("clearCacheBackupScreen")
@Composable fun ClearCacheBackupScreen(onBack:()->Unit){
    val ctx=LocalContext.current
    // A smallestScreenWidthDp of 0 falls outside 1..374, so it gets the regular layout.
    val compact=LocalConfiguration.current.smallestScreenWidthDp in 1..374
    val repo=remember{CacheBackupRepository(ctx)}
    val scope=rememberCoroutineScope()
    // Kept as a MutableState object rather than a delegate so loadCacheStats can write into it
    // directly.
    val stats=remember{mutableStateOf(CacheBackupStats(0L,0,0L,0L))}
    var category by remember{mutableStateOf<CacheCategory?>(null)}
    var clearing by remember{mutableStateOf(false)}
    // Keyed on Unit, so the load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit){loadCacheStats(repo,stats)}
    Box(Modifier.fillMaxSize().background(ColorPalette.background).statusBarsPadding().navigationBarsPadding()){
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start=if(compact)14.dp else 16.dp,top=2.dp,end=if(compact)14.dp else 16.dp,bottom=if(compact)36.dp else 40.dp)){
            ClearCacheNavigationBar(onBack,compact); Spacer(Modifier.height(if(compact)58.dp else 62.dp))
            StorageSummary(stats.value,compact); Spacer(Modifier.height(if(compact)44.dp else 48.dp))
            // 52428 bytes is the same cutoff below which formatCacheSize prints zero, so the
            // button stays disabled whenever its card would read "0 MB".
            CacheSection(stringResource(R.string.settings_cache_app_album),stats.value.appAlbumBytes,stringResource(R.string.settings_cache_app_album_description),if(compact)90.dp else 96.dp,!clearing&&stats.value.appAlbumBytes>=52428L,compact){category=CacheCategory.APP_ALBUM}
            Spacer(Modifier.height(if(compact)22.dp else 24.dp))
            CacheSection(stringResource(R.string.settings_cache_temporary_file),stats.value.temporaryBytes,stringResource(R.string.settings_cache_temporary_file_description),if(compact)90.dp else 96.dp,!clearing&&stats.value.temporaryBytes>=52428L,compact){category=CacheCategory.TEMPORARY}
        }
        // The dialog stays on screen while a clear runs, because category is only reset inside the
        // coroutine after the deletion.
        category?.let{selected->ClearCacheConfirmDialog(selected,{category=null}){
            // Ignores further confirm taps while a clear is already running, so one deletion
            // cannot be started twice.
            if(clearing)return@ClearCacheConfirmDialog
            AnalyticsTracker.track(if(selected==CacheCategory.APP_ALBUM)AnalyticsEvent.CLEAR_ALL_PHOTOS_CONFIRM_CLICK else AnalyticsEvent.CLEAR_TEMP_FILES_CONFIRM_CLICK)
            // The clear method's return value is the byte count reported in the toast. The dialog
            // closes and the stats reload before clearing is reset, so the buttons re-enable
            // against fresh sizes.
            clearing=true;scope.launch{val size=when(selected){CacheCategory.APP_ALBUM->repo.clearAppAlbumCache();CacheCategory.TEMPORARY->repo.clearTemporaryFiles()}
                val formattedSize=formatCacheSize(size,ctx.getString(R.string.settings_cache_unit_mb),ctx.getString(R.string.settings_cache_unit_gb))
                Toast.makeText(ctx,when(selected){CacheCategory.APP_ALBUM->ctx.getString(R.string.settings_cache_toast_app_album,formattedSize);CacheCategory.TEMPORARY->ctx.getString(R.string.settings_cache_toast_temporary_file,formattedSize)},Toast.LENGTH_SHORT).show();category=null;loadCacheStats(repo,stats);clearing=false}}}
    }
}

@JvmName("clearCacheNavigationBar")
@Composable fun ClearCacheNavigationBar(onBack:()->Unit,compact:Boolean){
    // The title is centered across the full bar width, not in the space left beside the back
    // button.
    Box(Modifier.fillMaxWidth()){LumaQBackButton(onBack,Modifier.align(Alignment.CenterStart),if(compact)2.dp else 0.dp);Text(stringResource(R.string.settings_clear_cache_backup),Modifier.align(Alignment.Center),Color.White,fontSize=if(compact)15.sp else 16.sp,fontWeight=FontWeight.SemiBold,lineHeight=24.sp)}
}

/**
 * Shows the combined size as a large number with a smaller unit beside it, plus a photo count.
 */
@JvmName("ClearCache")
@Composable fun StorageSummary(stats:CacheBackupStats,compact:Boolean){
    val megabyteUnit=stringResource(R.string.settings_cache_unit_mb)
    // The total also includes filmNegativeBytes, which has no card of its own. The formatted text
    // is split at its first space, for example "1.5 GB" becomes "1.5" and "GB"; limit 2 keeps any
    // spaces inside the unit string.
    val total=stats.filmNegativeBytes+stats.appAlbumBytes+stats.temporaryBytes; val formatted=formatCacheSize(total,megabyteUnit,stringResource(R.string.settings_cache_unit_gb)).split(" ",limit=2)
    // The fallbacks cover a split that yields fewer than two non-blank parts.
    val value=formatted.getOrNull(0).orEmpty().ifBlank{"0"}; val unit=formatted.getOrNull(1).orEmpty().ifBlank{megabyteUnit}
    Column(Modifier.fillMaxWidth(),horizontalAlignment=Alignment.CenterHorizontally){
        Row(verticalAlignment=Alignment.Bottom){Text(value,color=Color.White,fontSize=if(compact)44.sp else 48.sp,fontWeight=FontWeight.SemiBold,textAlign=TextAlign.Center,lineHeight=if(compact)52.sp else 56.sp);Spacer(Modifier.width(if(compact)7.dp else 8.dp));Text(unit,color=Color.White,fontSize=if(compact)22.sp else 24.sp,fontWeight=FontWeight.SemiBold,textAlign=TextAlign.Center,lineHeight=if(compact)30.sp else 32.sp)}
        Spacer(Modifier.height(if(compact)7.dp else 8.dp))
        // photoCount is passed as the format argument of the plural-free string resource.
        Text(stringResource(R.string.settings_cache_photo_count,stats.photoCount),color=Color.White.copy(0.5f),fontSize=if(compact)11.sp else 12.sp,lineHeight=if(compact)15.sp else 16.sp,textAlign=TextAlign.Center)
    }
}

/**
 * A titled card with a fixed height: the formatted size and clear button sit at the top, and the
 * subtitle is pinned to the bottom edge.
 */
@JvmName("cacheSection")
@Composable fun CacheSection(title:String,size:Long,subtitle:String,height:Dp,enabled:Boolean,compact:Boolean,onClear:()->Unit){
    val megabyteUnit=stringResource(R.string.settings_cache_unit_mb); val gigabyteUnit=stringResource(R.string.settings_cache_unit_gb)
    val shape=RoundedCornerShape(if(compact)14.dp else 16.dp)
    Column(Modifier.fillMaxWidth()){
        Text(title,color=Color.White,fontSize=if(compact)15.sp else 16.sp,fontWeight=FontWeight.SemiBold,lineHeight=24.sp)
        Spacer(Modifier.height(if(compact)11.dp else 12.dp))
        // Clipping before the background makes the fill follow the rounded shape, and the border
        // is drawn with that same shape.
        Box(Modifier.fillMaxWidth().height(height).clip(shape).background(Color(0xFF25252A)).border(BorderStroke(1.dp,Color.White.copy(0.08f)),shape)){
            Row(Modifier.fillMaxWidth().padding(start=if(compact)14.dp else 16.dp,top=if(compact)11.dp else 12.dp,end=if(compact)14.dp else 16.dp),verticalAlignment=Alignment.CenterVertically){Text(formatCacheSize(size,megabyteUnit,gigabyteUnit),Modifier.weight(1f),Color.White,fontSize=if(compact)18.sp else 20.sp,fontWeight=FontWeight.Normal,lineHeight=if(compact)26.sp else 28.sp);Spacer(Modifier.width(if(compact)14.dp else 16.dp));ClearSmallButton(enabled,compact,onClear)}
            // Turning off font padding keeps the subtitle's bottom padding exact on Android.
            Text(subtitle,Modifier.align(Alignment.BottomStart).padding(start=if(compact)14.dp else 16.dp,end=if(compact)14.dp else 16.dp,bottom=if(compact)14.dp else 16.dp),Color.White.copy(0.5f),fontSize=if(compact)11.sp else 12.sp,lineHeight=if(compact)15.sp else 16.sp,style=TextStyle(platformStyle=PlatformTextStyle(includeFontPadding=false)))
        }
    }
}

/**
 * When disabled, the button is drawn at half opacity and its click handler is switched off.
 */
@JvmName("clearSmallButton")
@Composable fun ClearSmallButton(enabled:Boolean,compact:Boolean,onClick:()->Unit){
    Box(Modifier.width(64.dp).height(24.dp).clip(RoundedCornerShape(8.dp)).alpha(if(enabled)1f else .5f).background(ColorPalette.buttonBackground).clickable(enabled=enabled,onClick=onClick),contentAlignment=Alignment.Center){Text(stringResource(R.string.settings_cache_clear),color=Color.White,fontSize=if(compact)11.sp else 12.sp,fontWeight=FontWeight.Medium,lineHeight=16.sp)}
}

/**
 * Chooses the title and message for the category. The when covers both enum values, so no default
 * branch is needed.
 */
@Composable fun ClearCacheConfirmDialog(category:CacheCategory,onDismiss:()->Unit,onConfirm:()->Unit){
    val config=when(category){
        CacheCategory.APP_ALBUM->stringResource(R.string.settings_cache_clear_app_album_title) to stringResource(R.string.settings_cache_clear_app_album_message)
        CacheCategory.TEMPORARY->stringResource(R.string.settings_cache_clear_temporary_file_title) to stringResource(R.string.settings_cache_clear_temporary_file_message)
    }
    LumaQAlertDialog(config.first,config.second,stringResource(R.string.common_cancel),stringResource(R.string.common_continue),onDismiss,onConfirm)
}

/**
 * All four repository reads run on the IO dispatcher, and the result is assigned in a single
 * write, so the UI never shows a mix of old and new values.
 */
suspend fun loadCacheStats(repo:CacheBackupRepository,stats:MutableState<CacheBackupStats>){stats.value=withContext(Dispatchers.IO){CacheBackupStats(repo.filmNegativeBytes(),repo.filmNegativeCount(),repo.appAlbumBytes(),repo.temporaryBytes())}}
/**
 * Uses binary units. For example, 78643 bytes is about 0.075 MB and prints "0.1 MB", 5242880 bytes
 * prints "5 MB", and 1610612736 bytes prints "1.5 GB".
 */
fun formatCacheSize(bytes:Long,megabyteUnit:String,gigabyteUnit:String):String{
    // Sizes under 0.05 MB are shown as zero
    if(bytes<52428L)return "0 $megabyteUnit"
    // Below 1 GiB the size stays in megabytes, so 1000 MB prints as "1000 MB" rather than
    // switching units.
    val gb=bytes>=1024L*1024L*1024L; val value=when(gb){true->bytes/(1024.0*1024.0*1024.0);else->bytes/(1024.0*1024.0)}
    // "0.#" drops a trailing zero and rounds half-even using the default locale, so 52428 bytes
    // (about 0.04999 MB) still prints "0", and the decimal separator may be a comma.
    return "${DecimalFormat("0.#").format(value)} ${if(gb)gigabyteUnit else megabyteUnit}"
}

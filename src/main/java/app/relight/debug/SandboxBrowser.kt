/*
 * Builds a debug browser over the app's own storage directories: a list screen that walks folders
 * and an overlay that previews JSON or image files. SandboxBrowserScreen keeps two pieces of
 * state: currentDir, where null means the top list of storage roots, and selectedFile, where a
 * non-null value shows SandboxFilePreview on top of the list. fileKind decides, by file extension,
 * whether a row can be opened and how the preview loads it. The preview reads the file on the IO
 * dispatcher into a SandboxPreviewState. JSON goes through formatJson, which parses the text,
 * rebuilds it with sorted keys and indents it by two spaces.
 */
package app.relight.debug

import ai.ellalin.lumaq.R
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.relight.debug.files.DirectoryFirstComparator
import app.ui.common.LumaQBackButton
import java.io.File
import java.util.Locale
import java.util.TreeSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Shows a label and its value side by side on a rounded card.
 */
@Composable
internal fun DebugInfoRow(
    label: String,
    value: String
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(ThemeColors.secondaryText)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label and value share the width, so a long value is cut to two lines instead of
        // pushing the label out.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = ThemeColors.backgroundColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(modifier = Modifier.width(14.dp))
        Text(
            text = value,
            modifier = Modifier.weight(1f, fill = false),
            color = ThemeColors.overlayColor,
            fontSize = 13.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Draws the back button at the start and the title centred across the full width; the 56dp padding
 * on both sides keeps the title centred while leaving room for the button.
 */
@Composable
internal fun DebugNavigationBar(
    title: String,
    onBack: () -> Unit
) {
    Box(modifier = Modifier.fillMaxWidth()) {
        LumaQBackButton(
            onBack,
            Modifier.align(Alignment.CenterStart)
        )
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 56.dp),
            color = ThemeColors.backgroundColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Draws a small heading placed above a group of rows.
 */
@Composable
internal fun DebugSectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 2.dp, bottom = 12.dp),
        color = ThemeColors.overlayColor,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Fills the space it is given and centres one message from a string resource; the preview uses it
 * for its loading, missing and unsupported states.
 */
@Composable
fun PreviewMessage(messageRes: Int) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = stringResource(messageRes),
            color = ThemeColors.overlayColor,
            fontSize = 16.sp
        )
    }
}

/**
 * Shows the storage roots when currentDir is null and a folder's children otherwise; back steps up
 * one folder at a time and only calls onBack from the top list.
 */
@Composable
internal fun SandboxBrowserScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // getExternalFilesDir can return null when shared storage is unavailable, and listOfNotNull
    // drops it, so the top list may hold two roots instead of three.
    val sandboxRoots = remember {
        listOfNotNull(
            context.filesDir,
            context.cacheDir,
            context.getExternalFilesDir(null)
        )
    }
    var currentDir by remember { mutableStateOf<File?>(null) }
    var selectedFile by remember { mutableStateOf<File?>(null) }
    // Copying the delegated state into a local val lets the null checks below smart-cast it, and
    // gives the back lambda one fixed value.
    val directory = currentDir
    // The listing is re-read only when the directory changes. If listFiles returns null (the path
    // can't be listed), the storage roots are shown instead.
    val files = remember(directory) {
        val children = directory?.listFiles()?.toList() ?: sandboxRoots
        // Folders first, then names without regard to case.
        children.sortedWith(FileNameComparator(DirectoryFirstComparator()))
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ThemeColors.primaryText)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 40.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // A path such as "/" has an empty name, so the path itself becomes the title in that
            // case.
            val title = directory?.let { dir ->
                dir.name.ifEmpty { dir.path }
            } ?: stringResource(R.string.settings_sandbox_browser_root_title)
            DebugNavigationBar(
                title = title,
                onBack = {
                    val dir = directory
                    when {
                        // A root is checked before parentFile so that back from filesDir returns
                        // to the top list instead of climbing out of the sandbox. For example,
                        // from filesDir/logs, back goes to filesDir, then to the top list, then
                        // calls onBack. Roots are matched by path string.
                        dir != null && sandboxRoots.any { root ->
                            dir.path == root.path
                        } -> {
                            currentDir = null
                        }
                        dir != null -> {
                            // A null parentFile also lands on the top list, because null is the
                            // root state.
                            currentDir = dir.parentFile
                        }
                        else -> onBack()
                    }
                }
            )
            Spacer(modifier = Modifier.height(22.dp))
            // Tapping a directory opens it. A file is opened only if fileKind knows its type and
            // it can be read, so any other tap does nothing.
            files.forEach { file ->
                SandboxEntryRow(
                    file = file,
                    onClick = {
                        if (file.isDirectory) {
                            currentDir = file
                        } else if (
                            fileKind(file) != FileKind.NONE &&
                            file.canRead()
                        ) {
                            selectedFile = file
                        }
                    }
                )
                Spacer(modifier = Modifier.height(10.dp))
            }
            // An empty folder reuses the file-missing message.
            if (files.isEmpty()) {
                Text(
                    text = stringResource(R.string.settings_sandbox_browser_file_missing),
                    color = ThemeColors.overlayColor,
                    fontSize = 15.sp
                )
            }
        }

        // Drawn after the Column inside the same Box, so the preview sits on top of the list.
        selectedFile?.let { file ->
            SandboxFilePreview(
                file = file,
                onClose = { selectedFile = null }
            )
        }
    }
}

/**
 * The row is enabled for directories and previewable file types; the readability check is left to
 * the caller's onClick.
 */
@Composable
fun SandboxEntryRow(
    file: File,
    onClick: () -> Unit
) {
    val clickable = file.isDirectory || fileKind(file) != FileKind.NONE
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(ThemeColors.secondaryText)
            .clickable(
                enabled = clickable,
                onClick = onClick
            )
            .padding(horizontal = 16.dp, vertical = 13.dp)
    ) {
        // Square brackets around the name mark a directory.
        val name = if (file.isDirectory) "[${file.name}]" else file.name
        Text(
            text = name,
            color = ThemeColors.backgroundColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = file.path,
            color = ThemeColors.overlayColor,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Shows a full-screen overlay for one file and loads its content off the main thread into
 * previewState.
 */
@Composable
fun SandboxFilePreview(
    file: File,
    onClose: () -> Unit
) {
    // Keyed on file, so choosing another file resets the state to Loading before the new load
    // finishes.
    val previewState = remember(file) { mutableStateOf<SandboxPreviewState>(SandboxPreviewState.Loading) }
    val context = LocalContext.current

    // While the overlay is shown, system back closes it.
    BackHandler(onBack = onClose)

    // Restarts whenever file changes and is cancelled when the overlay leaves composition, so a
    // stale load can't overwrite a newer one.
    androidx.compose.runtime.LaunchedEffect(file) {
        previewState.value = withContext(Dispatchers.IO) {
            when (fileKind(file)) {
                FileKind.IMAGE -> {
                    // decodeFile returns null for data the platform decoder can't read, and that
                    // case is shown as Unsupported.
                    BitmapFactory.decodeFile(file.path)?.let { bitmap ->
                        SandboxPreviewState.BitmapPreview(
                            bitmap = bitmap,
                            width = bitmap.width,
                            height = bitmap.height
                        )
                    } ?: run {
                        SandboxPreviewState.Unsupported
                    }
                }

                FileKind.JSON -> {
                    // A parse failure or a non-object, non-array root becomes Unsupported through
                    // the Result.
                    formatJson(file.readText())
                        .fold(
                            onSuccess = { text ->
                                SandboxPreviewState.JsonPreview(text)
                            },
                            onFailure = {
                                SandboxPreviewState.Unsupported
                            }
                        )
                }

                // For a readable regular file with no known kind the preview reports Unsupported;
                // for anything else it reports FileMissing.
                FileKind.NONE -> {
                    if (file.isFile && file.canRead()) {
                        SandboxPreviewState.Unsupported
                    } else {
                        SandboxPreviewState.FileMissing
                    }
                }
            }
        }
    }

    val clickSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.72f))
            .clickable(
                interactionSource = clickSource,
                indication = null,
                // Swallows taps so they don't reach the list behind the overlay
                onClick = {}
            )
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF25252A))
                .padding(16.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The copy action appears only once the JSON has been formatted.
                if (previewState.value is SandboxPreviewState.JsonPreview) {
                    Text(
                        text = stringResource(R.string.settings_sandbox_browser_copy),
                        color = ThemeColors.accent,
                        fontSize = 14.sp,
                        modifier = Modifier.clickable {
                            // The state is read at click time, and the button exists only while it
                            // is JsonPreview.
                            val state = previewState.value as SandboxPreviewState.JsonPreview
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            // The clipboard receives the formatted text, not the raw file content.
                            clipboard.setPrimaryClip(
                                ClipData.newPlainText("relight-json", state.text)
                            )
                        }
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = file.name,
                        color = ThemeColors.backgroundColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Bytes divided by 1024 with two decimals, e.g. 1536 bytes gives "1.50 KB";
                    // the default locale sets the decimal separator.
                    Text(
                        text = String.format("%.2f KB", file.length() / 1024.0),
                        color = ThemeColors.overlayColor,
                        fontSize = 13.sp
                    )
                }
                Text(
                    text = stringResource(R.string.settings_sandbox_browser_close),
                    color = ThemeColors.accent,
                    fontSize = 14.sp,
                    modifier = Modifier.clickable(onClick = onClose)
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            when (val state = previewState.value) {
                SandboxPreviewState.Loading -> {
                    PreviewMessage(R.string.settings_sandbox_browser_loading)
                }

                SandboxPreviewState.FileMissing -> {
                    PreviewMessage(R.string.settings_sandbox_browser_file_missing)
                }

                SandboxPreviewState.Unsupported -> {
                    PreviewMessage(R.string.settings_sandbox_browser_unsupported_preview)
                }

                is SandboxPreviewState.JsonPreview -> {
                    // Scrolls vertically inside its dark panel, so long JSON doesn't grow the
                    // card.
                    Text(
                        text = state.text,
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color(0xFF18181D))
                            .padding(8.dp)
                            .verticalScroll(rememberScrollState()),
                        color = ThemeColors.backgroundColor,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }

                is SandboxPreviewState.BitmapPreview -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // weight(1f) gives the image the height left over after the size line, and
                        // Fit keeps its aspect ratio inside that space.
                        Image(
                            bitmap = state.bitmap.asImageBitmap(),
                            contentDescription = file.name,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth()
                                .sizeIn(minHeight = 1.dp),
                            contentScale = ContentScale.Fit
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // Shows the decoded pixel size, e.g. "w * h: 1080 * 1920".
                        Text(
                            text = "w * h: ${state.width} * ${state.height}",
                            color = ThemeColors.overlayColor,
                            fontSize = 13.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
        }
    }
}

/**
 * Trims the text and picks an object or array parser from the first character, then rebuilds the
 * value with sorted keys and indents it by two spaces. Scalars, malformed input and parser errors
 * all end up as a failed Result. For example, {"b":1,"a":{"d":2,"c":3}} comes out with a before b
 * and c before d.
 */
internal fun formatJson(raw: String): Result<String> {
    return runCatching {
        val trimmed = raw.trim()
        val root = when {
            trimmed.startsWith("{") -> JSONObject(trimmed) as Any
            trimmed.startsWith("[") -> JSONArray(trimmed)
            else -> throw IllegalArgumentException("JSON root must be an object or array")
        }
        when (val normalized = root.sortJsonKeys()) {
            is JSONObject -> normalized.toString(2)
            is JSONArray -> normalized.toString(2)
            else -> throw IllegalArgumentException("JSON root must be an object or array")
        }
    }
}

/**
 * The type comes from the extension alone, case-insensitively, so "PHOTO.JPG" is IMAGE. A
 * directory is always NONE, even one named "x.json".
 */
internal fun fileKind(file: File): FileKind {
    if (file.isDirectory) return FileKind.NONE
    // Locale.ROOT keeps lowercasing independent of the device language, for example a Turkish
    // dotless i.
    return when (file.extension.lowercase(Locale.ROOT)) {
        "json" -> FileKind.JSON
        "png", "jpg", "jpeg", "webp", "heic", "gif" -> FileKind.IMAGE
        else -> FileKind.NONE
    }
}

/**
 * Rebuilds objects and arrays recursively, adding each object's keys in sorted order. Android's
 * JSONObject keeps insertion order, so the printed output lists keys sorted at every depth.
 */
@Throws(JSONException::class)
private fun Any?.sortJsonKeys(): Any {
    return when (this) {
        is JSONObject -> JSONObject().also { sorted ->
            TreeSet<String>().apply {
                // TreeSet orders keys by plain String comparison, which is case-sensitive, so "Z"
                // sorts before "a".
                keys().forEachRemaining { add(it) }
            }.forEach { key ->
                sorted.put(key, get(key).sortJsonKeys())
            }
        }

        is JSONArray -> JSONArray().also { sorted ->
            for (index in 0 until length()) {
                // Array elements keep their order; only objects nested inside them are re-sorted.
                sorted.put(get(index).sortJsonKeys())
            }
        }

        else -> this ?: JSONObject.NULL
    }
}

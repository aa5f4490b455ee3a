/*
 * Both helpers run a preview loader on Dispatchers.IO and then assign its result, so the file read
 * stays off the calling thread and only the finished value is published.
 */
package app.relight.debug

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import app.relight.RelightDebugLocalEntry
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<Any?>.produceLocalEntry(entry: RelightDebugLocalEntry) {
    value = withContext(Dispatchers.IO) { loadLocalEntryPreview(entry) }
}

suspend fun loadFileInto(file: File, target: MutableState<FilePreview?>) {
    target.value = withContext(Dispatchers.IO) { loadFilePreview(file) }
}

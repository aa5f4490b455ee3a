/*
 * Zips the file logger's directory into logs.zip in the app's external files directory, then
 * shares the zip through the system chooser. archiveLogs reports its outcome as an UploadResult
 * carrying done, the output file (read back via callbackLatch), the file count (via rejectedCount)
 * and the failure (via result). The archive is written to a temp file and renamed into place.
 * Failure paths that know the output directory delete both the temp file and logs.zip.
 */
package app.logshare;

import ai.ellalin.lumaq.R;
import ai.ellalin.lumaq.diagnostics.UploadResult;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.album.CameraUtils;
import app.util.Logger;
import app.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class LogShareCoordinator {

    private static final String TAG = "AppLogShareCoordinator";
    public static final AtomicBoolean shareInProgress = new AtomicBoolean(false);

    /**
     * Archive the log directory into logs.zip, committing the archive by rename.
     */
    public static UploadResult archiveLogs(Context context) {
        final File logDirectory = Logger.logDir;
        final File externalFilesDir = context.getExternalFilesDir(null);

        // Without an external files directory there is nowhere to put the archive, so the result
        // carries no file.
        if (externalFilesDir == null) {
            final IOException failure = new IOException("External files directory is unavailable");
            Logger.error(TAG, "shareLogs: archive prerequisites unavailable, logDirectory=" + (logDirectory != null)
                    + ", externalFilesDir=false", failure);
            return new UploadResult(false, null, 0, failure);
        }
        // With no log directory, stale logs.zip and logs.zip.tmp are still deleted so an older
        // archive is not left in place. The result still names the archive path.
        if (logDirectory == null) {
            final IOException failure = new IOException("File logger directory is unavailable");
            Logger.error(TAG, "shareLogs: archive prerequisites unavailable, logDirectory=false, externalFilesDir=true",
                    failure);
            final File outputDirectory = new File(externalFilesDir, "examplevendor");
            final File archiveFile = new File(outputDirectory, "logs.zip");
            final File tempArchiveFile = new File(outputDirectory, "logs.zip.tmp");
            // Remove stale archive artifacts
            final java.io.IOException cleanupFailure = CameraUtils.deleteFiles(tempArchiveFile, archiveFile);
            if (cleanupFailure != null) {
                // addSuppressed is guarded because it throws on self-suppression. A cleanup error
                // is only attached to the main failure, never returned on its own.
                try {
                    failure.addSuppressed(cleanupFailure);
                } catch (Throwable ignored) {
                }
            }
            return new UploadResult(false, archiveFile, 0, failure);
        }

        // Failure is controlled locally instead of leaking an incomplete archive.
        Logger.info(TAG, "shareLogs: archive start source=" + logDirectory.getAbsolutePath());
        final File outputDirectory = new File(externalFilesDir, "examplevendor");
        final File archiveFile = new File(outputDirectory, "logs.zip");
        final File tempArchiveFile = new File(outputDirectory, "logs.zip.tmp");
        int fileCount = 0;
        Exception archiveFailure = null;
        try {
            java.io.File oldArtifact = archiveFile;
            // The old archive and temp files are removed before writing; if either cannot be
            // deleted, the run fails rather than writing over them.
            if (oldArtifact.exists() && !oldArtifact.delete()) {
                throw new java.io.IOException("Unable to remove old archive artifact");
            }
            java.io.File temporaryArtifact = tempArchiveFile;
            if (temporaryArtifact.exists() && !temporaryArtifact.delete()) {
                throw new java.io.IOException("Unable to remove old archive artifact");
            }
            if (!logDirectory.isDirectory()) {
                throw new java.io.IOException("Log directory is unavailable");
            }
            File outDir = outputDirectory;
            if (!outDir.isDirectory() && !outDir.mkdirs()) {
                throw new java.io.IOException("Unable to create archive output directory");
            }
            java.io.File rootDirectory = logDirectory;
            // The canonical root path is passed with the directory to collectLogFiles, which fills
            // files with FileEntry items.
            String rootPath = rootDirectory.getCanonicalPath();
            java.util.ArrayList<FileEntry> files = new java.util.ArrayList<>();
            CameraUtils.collectLogFiles(rootDirectory, rootPath, "", files);
            // An empty log directory counts as a failure, so no empty zip is written.
            if (files.isEmpty()) {
                throw new java.io.IOException("Log directory is empty");
            }
            java.util.ArrayList<FileEntry> list = files;
            java.io.File out = tempArchiveFile;
            // The zip is written under the temp name and then renamed, so logs.zip appears only
            // after writeZip returns. A failed rename is treated as a failure.
            CameraUtils.writeZip(list, out);
            if (!out.renameTo(archiveFile)) {
                throw new java.io.IOException("Unable to commit log archive");
            }
            // fileCount is set only after the rename succeeds; any throw leaves it at 0.
            fileCount = list.size();
        } catch (Throwable throwable) {
            // Errors and other non-Exception throwables are wrapped in an IOException, so result
            // always holds an Exception, which the cast below relies on.
            archiveFailure = throwable instanceof Exception ? (Exception) throwable : new java.io.IOException("Unexpected log archive failure", throwable);
            fileCount = 0;
        }
        UploadResult archiveResult;
        if (archiveFailure == null) {
            archiveResult = new UploadResult(true, archiveFile, fileCount, null);
        } else {
            java.io.File cleanupFile = archiveFile;
            java.io.File audioFile = tempArchiveFile;
            // Remove partial artifacts after a failed archive
            java.io.IOException cleanupFailure = CameraUtils.deleteFiles(audioFile, cleanupFile);
            if (cleanupFailure != null) {
                try {
                    archiveFailure.addSuppressed(cleanupFailure);
                } catch (Throwable ignored) {
                }
            }
            archiveResult = new UploadResult(false, archiveFile, 0, archiveFailure);
        }
        if (!archiveResult.done) {
            Exception failure = (Exception) archiveResult.result;
            Logger.error(TAG, "shareLogs: archive failed source=" + logDirectory.getAbsolutePath(), failure);
            return archiveResult;
        }

        // The result must point at an output file.
        File producedArchiveFile = (File) archiveResult.callbackLatch;
        // A done result is checked for a file before it is logged and returned, so a done result
        // from here carries a non-null file.
        if (producedArchiveFile == null) {
            final IOException failure = new IOException("Archive result has no output file");
            Logger.error(TAG, "shareLogs: archive result is invalid", failure);
            return new UploadResult(false, null, 0, failure);
        }
        Logger.info(TAG, "shareLogs: archive complete fileCount=" + archiveResult.rejectedCount + ", archiveBytes=" + producedArchiveFile.length());
        return archiveResult;
    }

    /**
     * Launch the system chooser for the produced zip artifact.
     */
    public static void shareArchive(Activity activity, File archiveFile) {
        // Every failure is logged and shown as a toast, and nothing is thrown to the caller. This
        // includes getUriForFile rejecting a file outside the provider's configured paths and no
        // app handling the chooser.
        try {
            // FileProvider hides the local file path and gives intent receivers a stream Uri.
            final Uri archiveUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", archiveFile);
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/zip");
            shareIntent.putExtra(Intent.EXTRA_STREAM, archiveUri);
            // The Uri is also placed in ClipData so the read grant added below applies to it when
            // the intent is wrapped in the chooser.
            shareIntent.setClipData(ClipData.newUri(activity.getContentResolver(), archiveFile.getName(), archiveUri));
            // Let the receiving app read the FileProvider Uri.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            final Intent chooserIntent = Intent.createChooser(shareIntent, activity.getString(R.string.settings_share_logs));
            activity.startActivity(chooserIntent);
        } catch (Throwable throwable) {
            Logger.error(TAG, "shareLogs: system share failed", throwable);
            // A failure while showing the toast is swallowed too, so shareArchive never throws.
            try {
                ToastUtils.showToast(activity, activity.getString(R.string.settings_share_logs_failed), Toast.LENGTH_SHORT);
            } catch (Throwable ignored) {
            }
        }
    }
}

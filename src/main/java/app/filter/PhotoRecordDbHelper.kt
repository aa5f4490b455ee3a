/*
 * Creates and migrates the SQLite table photo_records and keeps its columns matching a fixed set
 * of 14. onCreate builds the table directly. onUpgrade runs version steps in order and then checks
 * the schema. onOpen repeats that check every time the database opens. When the column names
 * differ from EXPECTED_COLUMNS, rebuildPhotoRecords renames the old table, creates the current
 * layout and copies the rows across with per-column normalization, all inside one transaction. The
 * same table definition and index appear in onCreate, in rebuildPhotoRecords and in the version
 * steps, so a schema change has to be made in each of them and in EXPECTED_COLUMNS.
 */
package app.filter

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.util.Logger

/**
 * The database name, cursor factory and version go straight to SQLiteOpenHelper, which decides
 * whether onCreate or onUpgrade runs.
 */
class PhotoRecordDbHelper(
    context: Context,
    name: String,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int
) : SQLiteOpenHelper(context, name, factory, version) {
    companion object {
        /**
         * These are the columns the current photo_records table must have. The check compares them
         * as a set, so column order plays no part; any missing or extra column counts as a
         * mismatch.
         */
        val EXPECTED_COLUMNS = setOf(
            "_id",
            "app_ver",
            "account_id",
            "source",
            "camera_mode",
            "lr_mirror",
            "captured_at",
            "modified_at",
            "deleted_at",
            "relight_material_model",
            "face_parse_ver",
            "timemark_id",
            "effect_id",
            "frame_id"
        )

        fun getColumnNames(db: SQLiteDatabase): LinkedHashSet<String> {
            val out = LinkedHashSet<String>()
            // The use block closes the cursor even when reading a row throws.
            db.rawQuery("PRAGMA table_info(photo_records)", null).use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                while (cursor.moveToNext()) {
                    out.add(cursor.getString(nameIndex))
                }
            }
            return out
        }

        // Recreates photo_records with the expected columns, normalizing values copied from the old table.
        fun rebuildPhotoRecords(db: SQLiteDatabase) {
            val columns = getColumnNames(db)
            // Set equality ignores order, so a table that already has exactly the expected columns
            // is left alone, and calling this function again is a no-op.
            if (columns == EXPECTED_COLUMNS) return

            // A missing or NULL app_ver becomes 0, and CAST forces the stored value to integer
            // affinity.
            val appVerExpr =
                if (columns.contains("app_ver")) {
                    "CAST(COALESCE(app_ver, 0) AS INTEGER)"
                } else {
                    "0"
                }
            // A NULL, empty or whitespace-only account becomes '_default', which satisfies the NOT
            // NULL column. For example, '  ' maps to '_default'.
            val accountIdExpr =
                if (columns.contains("account_id")) {
                    "CASE WHEN account_id IS NULL OR TRIM(account_id) = '' THEN '_default' ELSE account_id END"
                } else {
                    "'_default'"
                }
            // Only an exact 1 is kept. NULL, 2 or any other value becomes 0, so source ends up
            // strictly 0 or 1.
            val sourceExpr =
                if (columns.contains("source")) {
                    "CASE WHEN source = 1 THEN 1 ELSE 0 END"
                } else {
                    "0"
                }
            // A value is kept only when it is 'cm_' followed by three digits, for example
            // 'cm_042'. 'cm_12', 'cm_0420', an empty string or NULL all become 'cm_001'. In GLOB
            // each [0-9] matches exactly one character, so the length check and the pattern agree.
            val cameraModeExpr =
                if (columns.contains("camera_mode")) {
                    "CASE WHEN LENGTH(camera_mode) = 6 AND camera_mode GLOB 'cm_[0-9][0-9][0-9]' THEN camera_mode ELSE 'cm_001' END"
                } else {
                    "'cm_001'"
                }
            // Like source, this normalizes the mirror flag to 0 or 1, with NULL giving 0.
            val lrMirrorExpr =
                if (columns.contains("lr_mirror")) {
                    "CASE WHEN lr_mirror = 1 THEN 1 ELSE 0 END"
                } else {
                    "0"
                }
            // NULL capture times become 0 to satisfy NOT NULL.
            val capturedAtExpr =
                if (columns.contains("captured_at")) {
                    "COALESCE(captured_at, 0)"
                } else {
                    "0"
                }
            // This reuses the capture expression as its fallback. A row with modified_at NULL and
            // captured_at 1700 gets 1700, and one with both NULL gets 0. When the column is
            // missing entirely, the capture value is used directly.
            val modifiedAtExpr =
                if (columns.contains("modified_at")) {
                    "COALESCE(modified_at, " + capturedAtExpr + ")"
                } else {
                    capturedAtExpr
                }
            // deleted_at stays nullable, so NULL still means a row that was not deleted. A missing
            // column gives NULL for every row.
            val deletedAtExpr =
                if (columns.contains("deleted_at")) {
                    "deleted_at"
                } else {
                    "NULL"
                }
            val relightMaterialModelExpr =
                if (columns.contains("relight_material_model")) {
                    "relight_material_model"
                } else {
                    "NULL"
                }
            // Negative values become 0. NULL also becomes 0, because NULL > 0 is not true and so
            // the ELSE branch is taken.
            val faceParseVerExpr =
                if (columns.contains("face_parse_ver")) {
                    "CASE WHEN face_parse_ver > 0 THEN face_parse_ver ELSE 0 END"
                } else {
                    "0"
                }
            // NULL or missing ids become 0, the column default.
            val timemarkIdExpr =
                if (columns.contains("timemark_id")) {
                    "COALESCE(timemark_id, 0)"
                } else {
                    "0"
                }
            val effectIdExpr =
                if (columns.contains("effect_id")) {
                    "COALESCE(effect_id, 0)"
                } else {
                    "0"
                }
            val frameIdExpr =
                if (columns.contains("frame_id")) {
                    "COALESCE(frame_id, 0)"
                } else {
                    "0"
                }

            // If any statement throws, setTransactionSuccessful is skipped, endTransaction rolls
            // back, and the original table remains under its old name.
            db.beginTransaction()
            try {
                // The index is dropped before the rename so it does not travel with the renamed
                // table. It is recreated on the new table once the copy is done.
                db.execSQL("DROP INDEX IF EXISTS idx_photo_records_account_time")
                // The old rows are parked under a temporary name so the new table can take the
                // real name.
                db.execSQL("ALTER TABLE photo_records RENAME TO photo_records_v6")
                // This layout must stay identical to onCreate and match EXPECTED_COLUMNS, or every
                // open will trigger another rebuild.
                db.execSQL(
                    """
                    CREATE TABLE photo_records (
                        _id INTEGER PRIMARY KEY AUTOINCREMENT,
                        app_ver INTEGER NOT NULL DEFAULT 0,
                        account_id TEXT NOT NULL,
                        source INTEGER NOT NULL,
                        camera_mode TEXT NOT NULL,
                        lr_mirror INTEGER NOT NULL DEFAULT 0,
                        captured_at INTEGER NOT NULL,
                        modified_at INTEGER NOT NULL,
                        deleted_at INTEGER NULL,
                        relight_material_model TEXT NULL,
                        face_parse_ver INTEGER NOT NULL DEFAULT 0,
                        timemark_id INTEGER NOT NULL DEFAULT 0,
                        effect_id INTEGER NOT NULL DEFAULT 0,
                        frame_id INTEGER NOT NULL DEFAULT 0
                    )
                    """.trimIndent()
                )
                // Copying _id explicitly keeps every row's id unchanged. The SELECT list must stay
                // in the same order as the INSERT column list, because values are matched by
                // position.
                db.execSQL(
                    """
                INSERT INTO photo_records (
                    _id,
                    app_ver,
                    account_id,
                    source,
                    camera_mode,
                    lr_mirror,
                    captured_at,
                    modified_at,
                    deleted_at,
                    relight_material_model,
                    face_parse_ver,
                    timemark_id,
                    effect_id,
                    frame_id
                )
                SELECT
                    _id,
                    $appVerExpr,
                    $accountIdExpr,
                    $sourceExpr,
                    $cameraModeExpr,
                    $lrMirrorExpr,
                    $capturedAtExpr,
                    $modifiedAtExpr,
                    $deletedAtExpr,
                    $relightMaterialModelExpr,
                    $faceParseVerExpr,
                    $timemarkIdExpr,
                    $effectIdExpr,
                    $frameIdExpr
                FROM photo_records_v6
                """.trimIndent()
                )
                // The temporary table is dropped only after the copy has succeeded inside the same
                // transaction.
                db.execSQL("DROP TABLE photo_records_v6")
                // The index orders rows by account, then newest capture, with _id breaking ties
                // between equal capture times.
                db.execSQL(
                    "CREATE INDEX idx_photo_records_account_time ON photo_records(account_id, captured_at DESC, _id DESC)"
                )
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * A fresh database gets the current layout and index straight away, so no migration step runs
     * for it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE photo_records (
                _id INTEGER PRIMARY KEY AUTOINCREMENT,
                app_ver INTEGER NOT NULL DEFAULT 0,
                account_id TEXT NOT NULL,
                source INTEGER NOT NULL,
                camera_mode TEXT NOT NULL,
                lr_mirror INTEGER NOT NULL DEFAULT 0,
                captured_at INTEGER NOT NULL,
                modified_at INTEGER NOT NULL,
                deleted_at INTEGER NULL,
                relight_material_model TEXT NULL,
                face_parse_ver INTEGER NOT NULL DEFAULT 0,
                timemark_id INTEGER NOT NULL DEFAULT 0,
                effect_id INTEGER NOT NULL DEFAULT 0,
                frame_id INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
        db.execSQL(
            "CREATE INDEX idx_photo_records_account_time ON photo_records(account_id, captured_at DESC, _id DESC)"
        )
    }

    /**
     * This runs on every open, after any onCreate or onUpgrade. It repairs a table whose column
     * set has drifted even when the version number did not change.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        val columns = getColumnNames(db)
        if (columns != EXPECTED_COLUMNS) {
            Logger.warn("PhotoRecordDbHelper", "ensurePhotoRecordsSchema: rebuild unexpected photo_records schema.")
            rebuildPhotoRecords(db)
        }
    }

    /**
     * The steps cascade: each block runs when the old version is below its threshold. Upgrading
     * from 3 therefore runs all four steps in order and then the final check.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // This rebuilds from a pre-4 layout. account_id and captured_at are selected without a
        // fallback, so the old table must already have them; if not, the INSERT fails and the
        // transaction rolls back. lr_mirror and face_parse_ver are not copied, so they take their
        // default 0.
        if (oldVersion < 4) {
            db.beginTransaction()
            try {
                val columns =
                    run {
                        val out = LinkedHashSet<String>()
                        val cursor = db.rawQuery("PRAGMA table_info(photo_records)", null)
                        cursor.use {
                            val nameIndex = it.getColumnIndex("name")
                            while (it.moveToNext()) {
                                out.add(it.getString(nameIndex))
                            }
                        }
                        out
                    }

                db.execSQL("DROP INDEX IF EXISTS idx_photo_records_account_time")
                db.execSQL("ALTER TABLE photo_records RENAME TO photo_records_old")
                db.execSQL(
                    """
                    CREATE TABLE photo_records (
                        _id INTEGER PRIMARY KEY AUTOINCREMENT,
                        app_ver INTEGER NOT NULL DEFAULT 0,
                        account_id TEXT NOT NULL,
                        source INTEGER NOT NULL,
                        camera_mode TEXT NOT NULL,
                        lr_mirror INTEGER NOT NULL DEFAULT 0,
                        captured_at INTEGER NOT NULL,
                        modified_at INTEGER NOT NULL,
                        deleted_at INTEGER NULL,
                        relight_material_model TEXT NULL,
                        face_parse_ver INTEGER NOT NULL DEFAULT 0,
                        timemark_id INTEGER NOT NULL DEFAULT 0,
                        effect_id INTEGER NOT NULL DEFAULT 0,
                        frame_id INTEGER NOT NULL DEFAULT 0
                    )
                    """.trimIndent()
                )

                val appVerExpr =
                    if (columns.contains("app_ver")) {
                        "COALESCE(app_ver, 0)"
                    } else {
                        "0"
                    }
                val sourceExpr =
                    if (columns.contains("source")) {
                        "source"
                    } else {
                        "0"
                    }
                // A missing camera_mode becomes an empty string here. The later step for versions
                // below 7 then replaces it with 'cm_001', because an empty string fails the
                // length-6 pattern check.
                val cameraModeExpr =
                    if (columns.contains("camera_mode")) {
                        "camera_mode"
                    } else {
                        "''"
                    }
                // Rows without modified_at take their capture time, so the NOT NULL constraint
                // holds.
                val modifiedExpr =
                    if (columns.contains("modified_at")) {
                        "modified_at"
                    } else {
                        "captured_at"
                    }
                val deletedExpr =
                    if (columns.contains("deleted_at")) {
                        "deleted_at"
                    } else {
                        "NULL"
                    }
                val relightExpr =
                    if (columns.contains("relight_material_model")) {
                        "relight_material_model"
                    } else {
                        "NULL"
                    }
                val timemarkIdExpr =
                    if (columns.contains("timemark_id")) {
                        "timemark_id"
                    } else {
                        "0"
                    }
                val effectIdExpr =
                    if (columns.contains("effect_id")) {
                        "effect_id"
                    } else {
                        "0"
                    }
                val frameIdExpr =
                    if (columns.contains("frame_id")) {
                        "frame_id"
                    } else {
                        "0"
                    }

                // Values here are copied as stored, without the normalization that
                // rebuildPhotoRecords applies. A NULL captured_at would violate NOT NULL and abort
                // the step.
                db.execSQL(
                    """
                    INSERT INTO photo_records (
                        _id,
                        app_ver,
                        account_id,
                        source,
                        camera_mode,
                        captured_at,
                        modified_at,
                        deleted_at,
                        relight_material_model,
                        timemark_id,
                        effect_id,
                        frame_id
                    )
                    SELECT
                        _id,
                        $appVerExpr,
                        account_id,
                        $sourceExpr,
                        $cameraModeExpr,
                        captured_at,
                        $modifiedExpr,
                        $deletedExpr,
                        $relightExpr,
                        $timemarkIdExpr,
                        $effectIdExpr,
                        $frameIdExpr
                    FROM photo_records_old
                    """.trimIndent()
                )

                db.execSQL("DROP TABLE photo_records_old")
                db.execSQL(
                    "CREATE INDEX idx_photo_records_account_time ON photo_records(account_id, captured_at DESC, _id DESC)"
                )
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }

        // The column is added only when it is absent, so this step does no harm if the step for
        // versions below 4 already created it. The single ALTER runs without an explicit
        // transaction.
        if (oldVersion < 5) {
            val columns =
                run {
                    val out = LinkedHashSet<String>()
                    val cursor = db.rawQuery("PRAGMA table_info(photo_records)", null)
                    cursor.use {
                        val nameIndex = it.getColumnIndex("name")
                        while (it.moveToNext()) {
                            out.add(it.getString(nameIndex))
                        }
                    }
                    out
                }
            if (!columns.contains("relight_material_model")) {
                db.execSQL("ALTER TABLE photo_records ADD COLUMN relight_material_model TEXT NULL")
            }
        }

        // The table is rebuilt only when its column set differs from EXPECTED_COLUMNS. The copy
        // names twelve columns directly, so each of them must exist in the old table. lr_mirror
        // and face_parse_ver are not in the SELECT, so every copied row gets 0 for both.
        if (oldVersion < 6) {
            val columns =
                run {
                    val out = LinkedHashSet<String>()
                    val cursor = db.rawQuery("PRAGMA table_info(photo_records)", null)
                    cursor.use {
                        val nameIndex = it.getColumnIndex("name")
                        while (it.moveToNext()) {
                            out.add(it.getString(nameIndex))
                        }
                    }
                    out
                }
            if (columns != EXPECTED_COLUMNS) {
                db.beginTransaction()
                try {
                    db.execSQL("DROP INDEX IF EXISTS idx_photo_records_account_time")
                    db.execSQL("ALTER TABLE photo_records RENAME TO photo_records_v5")
                    db.execSQL(
                        """
                        CREATE TABLE photo_records (
                            _id INTEGER PRIMARY KEY AUTOINCREMENT,
                            app_ver INTEGER NOT NULL DEFAULT 0,
                            account_id TEXT NOT NULL,
                            source INTEGER NOT NULL,
                            camera_mode TEXT NOT NULL,
                            lr_mirror INTEGER NOT NULL DEFAULT 0,
                            captured_at INTEGER NOT NULL,
                            modified_at INTEGER NOT NULL,
                            deleted_at INTEGER NULL,
                            relight_material_model TEXT NULL,
                            face_parse_ver INTEGER NOT NULL DEFAULT 0,
                            timemark_id INTEGER NOT NULL DEFAULT 0,
                            effect_id INTEGER NOT NULL DEFAULT 0,
                            frame_id INTEGER NOT NULL DEFAULT 0
                        )
                        """.trimIndent()
                    )
                    db.execSQL(
                        """
                        INSERT INTO photo_records (
                            _id,
                            app_ver,
                            account_id,
                            source,
                            camera_mode,
                            captured_at,
                            modified_at,
                            deleted_at,
                            relight_material_model,
                            timemark_id,
                            effect_id,
                            frame_id
                        )
                        SELECT
                            _id,
                            app_ver,
                            account_id,
                            source,
                            camera_mode,
                            captured_at,
                            modified_at,
                            deleted_at,
                            relight_material_model,
                            timemark_id,
                            effect_id,
                            frame_id
                        FROM photo_records_v5
                        """.trimIndent()
                    )
                    db.execSQL("DROP TABLE photo_records_v5")
                    db.execSQL(
                        "CREATE INDEX idx_photo_records_account_time ON photo_records(account_id, captured_at DESC, _id DESC)"
                    )
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }

        // The full normalizing rebuild returns at once when the column set already matches, so for
        // an already-correct table this step changes nothing.
        if (oldVersion < 7) {
            rebuildPhotoRecords(db)
        }

        // This final check runs on every upgrade path, including upgrades from version 7 or later
        // where none of the steps above apply.
        val columns = getColumnNames(db)
        if (columns != EXPECTED_COLUMNS) {
            Logger.warn("PhotoRecordDbHelper", "ensurePhotoRecordsSchema: rebuild unexpected photo_records schema.")
            rebuildPhotoRecords(db)
        }
    }
}

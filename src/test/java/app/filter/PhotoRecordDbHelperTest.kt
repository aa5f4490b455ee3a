/*
 * Checks that PhotoRecordDbHelper brings an existing photo_records table to its expected columns
 * and valid values. legacy writes a database directly with SQLiteDatabase and sets its user
 * version. open then opens the file through the helper at version 7, checks the columns against
 * EXPECTED_COLUMNS and reads the rows as strings ordered by _id. One case has the current version
 * but a stray column, the other starts at version 3.
 */
package app.filter

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The album's photo_records table: older databases are carried to the current schema with their values made valid. */
@RunWith(RobolectricTestRunner::class)
class PhotoRecordDbHelperTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun legacy(name: String, version: Int, create: String, vararg rows: String) {
        // The database directory is created first, since opening a file path does not create
        // missing parent directories.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(name).apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL(create)
            rows.forEach { db.execSQL("INSERT INTO photo_records VALUES ($it)") }
            // The version is set after the rows, so the helper treats the file as an existing
            // database of that version.
            db.version = version
        }
    }

    private fun open(name: String): List<List<Any?>> {
        val db = PhotoRecordDbHelper(app, name, null, 7).readableDatabase
        assertEquals(PhotoRecordDbHelper.EXPECTED_COLUMNS, PhotoRecordDbHelper.getColumnNames(db))
        // Each cell is read as a string, or null for SQL NULL, so expected rows compare as text.
        return db.rawQuery("SELECT _id, account_id, source, camera_mode, lr_mirror, captured_at, modified_at, face_parse_ver FROM photo_records ORDER BY _id", null).use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { if (c.isNull(it)) null else c.getString(it) } else null }.toList()
        }
    }

    @Test
    fun unexpectedColumnsAreRebuiltAndNormalized() {
        // The version already matches, but the stray column makes the columns differ from the
        // expected set, so the table is rebuilt.
        legacy("rebuild.db", 7,
            "CREATE TABLE photo_records (_id INTEGER PRIMARY KEY, account_id TEXT, source INTEGER, camera_mode TEXT, lr_mirror INTEGER, captured_at INTEGER, modified_at INTEGER, face_parse_ver INTEGER, stray TEXT)",
            "1, 'u1', 1, 'cm_042', 1, 100, 150, 3, 'x'",
            "2, '  ', 2, 'cm_42', 7, 200, NULL, -1, NULL",
            "3, NULL, NULL, 'CM_042', NULL, NULL, NULL, NULL, NULL")
        // Normalization: a blank or null account becomes _default, source 2 or null becomes 0,
        // cm_42 and CM_042 become cm_001, lr_mirror 7 becomes 0, a null modified_at takes
        // captured_at, a null captured_at becomes 0, and face_parse_ver -1 or null becomes 0.
        assertEquals(listOf(
            listOf("1", "u1", "1", "cm_042", "1", "100", "150", "3"),
            listOf("2", "_default", "0", "cm_001", "0", "200", "200", "0"),
            listOf("3", "_default", "0", "cm_001", "0", "0", "0", "0"),
        ), open("rebuild.db"))
    }

    @Test
    fun version3DatabaseIsUpgraded() {
        // The version-3 table lacks source, lr_mirror, modified_at and face_parse_ver; after the
        // upgrade these read 0, 0, captured_at and 0.
        legacy("v3.db", 3,
            "CREATE TABLE photo_records (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id TEXT NOT NULL, captured_at INTEGER NOT NULL, camera_mode TEXT)",
            "5, 'u1', 500, 'cm_007'", "6, 'u1', 600, ''")
        assertEquals(listOf(
            listOf("5", "u1", "0", "cm_007", "0", "500", "500", "0"),
            // the upgrade copies values as they were: only the schema is made current
            listOf("6", "u1", "0", "", "0", "600", "600", "0"),
        ), open("v3.db"))
    }
}

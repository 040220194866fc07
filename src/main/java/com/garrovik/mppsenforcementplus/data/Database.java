/*
 * Base for table classes over one SQLite file. Every instance shares a single static SQLiteHelper,
 * made by whichever subclass is constructed first, while each instance keeps its own Context for
 * file paths. Besides clearing a table by name, it stores Base64-encoded images as files in an
 * images folder under the app's private files directory.
 */
package com.garrovik.mppsenforcementplus.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public abstract class Database {

    protected static SQLiteHelper sQLiteHelper;
    private Context context;

    private static final String DB_EXEC_CLEAR_TABLE = "delete from %s";
    private static final int DATABASE_VERSION = 5;

    public static final String ID_COLUMN = "_id";
    public static final String DATABASE_NAME = "garrovik_enforcement.db";

    /**
     * Only the first construction creates the helper, and later contexts never replace it, so the
     * database name and version here are read once.
     */
    public Database(Context context) {

        if (sQLiteHelper == null) {
            sQLiteHelper = new SQLiteHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        this.context = context;
    }

    private static final String IMAGE_FOLDER = "images";

    /**
     * Returns the folder path even when mkdir fails. mkdir makes only the last level, so the files
     * directory must already exist.
     */
    public String getImagesStorage() {

        String dest = context.getFilesDir().getAbsolutePath() + File.separator + IMAGE_FOLDER;

        File dir = new File(dest);
        if (!(dir.exists() && dir.isDirectory())) {
            dir.mkdir();
        }
        return dest;
    }

    /**
     * Builds a file name from a prefix and an id.
     *
     * @param prefix - type image dashboard , photoSideRF
     * @param id
     * @return result  incidents_dashboard_1
     */
    public String getFileNameById(String prefix, int id) {
        return prefix + "_" + Integer.toString(id);
    }

    /**
     * Null or empty input writes nothing. A file with the same name is overwritten, and bad Base64
     * or a write error is logged and swallowed, so the caller gets no signal.
     */
    public void saveBitmapBase64ToFile(String encodeString, String fileName) {

        if (encodeString != null && encodeString.length() > 0) {

            String filePath = "";

            try {

                filePath = getImagesStorage() + File.separator + fileName;
                try (FileOutputStream fileOutputStream = new FileOutputStream(new File(filePath))) {
                    fileOutputStream.write(Base64.decode(encodeString, Base64.DEFAULT));
                    fileOutputStream.flush();
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("MPay2ParkEnforcement", getClass().getName() + " Error save to file : " + filePath);
            }
        }
    }

    /**
     * Missing paths and directories are ignored, and the result of delete is not reported.
     */
    protected void deleteFile(String filePath) {

        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * The table name is formatted straight into the SQL, so it must be one of the table-name
     * constants.
     */
    protected void clearTable(String tableName) {

        SQLiteDatabase db = sQLiteHelper.getWritableDatabase();

        db.beginTransaction();
        String sql = String.format(DB_EXEC_CLEAR_TABLE, tableName);
        db.execSQL(sql);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    protected abstract void refreshItems(List<?> items);

}

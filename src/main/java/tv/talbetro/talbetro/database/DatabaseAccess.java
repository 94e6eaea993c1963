package tv.talbetro.talbetro.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the data access classes: they all work on the open database they are given.
 */
public class DatabaseAccess {
    /**
     * The database is held here, not opened. Opening and closing stay with the caller.
     */
    protected final SQLiteDatabase database;

    public DatabaseAccess(SQLiteDatabase database) {
        this.database = database;
    }
}

/*
 * Stand-in for net.sqlcipher.database.SQLiteException of SQLCipher for Android, whose native library
 * cannot load on a desktop JVM. The stand-in SQLiteDatabase and SQLiteStatement throw it where
 * Android's SQLite reports an error, as SQLCipher's own classes do.
 */
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {
    public SQLiteException(String error) {
        super(error);
    }
}

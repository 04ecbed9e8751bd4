/*
 * Stand-in for net.sqlcipher.database.SQLiteOpenHelper of SQLCipher for Android, whose native
 * library cannot load on a desktop JVM. greenDAO's SqlCipherEncryptedHelper (behind
 * DatabaseOpenHelper.getEncryptedWritableDb/getEncryptedReadableDb) extends it. It opens the
 * database through Android's own android.database.sqlite.SQLiteOpenHelper and hands its
 * onCreate/onUpgrade/onOpen on to the subclass; the password is accepted and ignored (no encryption).
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The factory argument is not passed on: Android's helper gets null, so every cursor comes
        // from Android's default factory. SQLCipher's helper hands the given factory to the
        // database it opens.
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onOpen(wrap(db));
            }
        };
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (database == null || database.getDelegate() != db) database = new SQLiteDatabase(db);
        return database;
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return open(true);
    }

    public synchronized SQLiteDatabase getWritableDatabase(char[] password) {
        return open(true);
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return open(false);
    }

    public synchronized SQLiteDatabase getReadableDatabase(char[] password) {
        return open(false);
    }

    private SQLiteDatabase open(boolean writable) {
        try {
            return wrap(writable ? helper.getWritableDatabase() : helper.getReadableDatabase());
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }
}

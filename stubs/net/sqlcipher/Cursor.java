/*
 * Stand-in for net.sqlcipher.Cursor of SQLCipher for Android (net.zetetic:android-database-sqlcipher),
 * whose native library cannot load on a desktop JVM: the cursor type that greenDAO's
 * EncryptedDatabase.rawQuery receives. getType comes from android.database.Cursor.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}

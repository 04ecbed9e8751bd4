/*
 * Stand-in for com.github.yuweiguocn.library.greendao.MigrationHelper of GreenDaoUpgradeHelper,
 * which no registry here serves. migrate() carries each given DAO's rows over a schema change:
 * it copies the table into a temporary table, has the listener drop and re-create all tables, then
 * copies back the columns that the old and the new table have in common and drops the copy.
 */
package com.github.yuweiguocn.library.greendao;

import android.database.Cursor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MigrationHelper {
    private static final String TEMP_SUFFIX = "_MIGRATION_TEMP";

    private MigrationHelper() {
    }

    public interface ReCreateAllTableListener {
        void onCreateAllTables(Database db, boolean ifNotExists);

        void onDropAllTables(Database db, boolean ifExists);
    }

    @SafeVarargs
    public static void migrate(Database db, ReCreateAllTableListener listener,
                               Class<? extends AbstractDao<?, ?>>... daoClasses) {
        List<String> tables = new ArrayList<>();
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            tables.add(new DaoConfig(db, daoClass).tablename);
        }

        List<String> copied = new ArrayList<>();
        for (String table : tables) {
            if (!tableExists(db, table)) continue;
            String temp = table + TEMP_SUFFIX;
            db.execSQL("DROP TABLE IF EXISTS " + quote(temp));
            db.execSQL("CREATE TEMPORARY TABLE " + quote(temp) + " AS SELECT * FROM " + quote(table));
            copied.add(table);
        }

        listener.onDropAllTables(db, true);
        listener.onCreateAllTables(db, false);

        for (String table : copied) {
            String temp = table + TEMP_SUFFIX;
            Map<String, Column> oldColumns = columns(db, temp);
            List<String> targets = new ArrayList<>();
            List<String> values = new ArrayList<>();
            for (Column column : columns(db, table).values()) {
                if (oldColumns.containsKey(column.name)) {
                    targets.add(quote(column.name));
                    values.add(quote(column.name));
                } else if (column.notNull && column.defaultValue == null && !column.primaryKey) {
                    // A new NOT NULL column without a default: the old rows get the type's zero.
                    targets.add(quote(column.name));
                    values.add(column.isNumeric() ? "0" : "''");
                }
            }
            if (!targets.isEmpty()) {
                db.execSQL("INSERT INTO " + quote(table) + " (" + String.join(", ", targets) + ") SELECT "
                        + String.join(", ", values) + " FROM " + quote(temp));
            }
            db.execSQL("DROP TABLE " + quote(temp));
        }
    }

    private static boolean tableExists(Database db, String table) {
        try (Cursor cursor = db.rawQuery(
                "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table})) {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        }
    }

    private static Map<String, Column> columns(Database db, String table) {
        Map<String, Column> columns = new LinkedHashMap<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null)) {
            while (cursor.moveToNext()) {
                Column column = new Column();
                column.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                column.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                column.notNull = cursor.getInt(cursor.getColumnIndexOrThrow("notnull")) != 0;
                int dflt = cursor.getColumnIndexOrThrow("dflt_value");
                column.defaultValue = cursor.isNull(dflt) ? null : cursor.getString(dflt);
                column.primaryKey = cursor.getInt(cursor.getColumnIndexOrThrow("pk")) != 0;
                columns.put(column.name, column);
            }
        }
        return columns;
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private static final class Column {
        String name;
        String type;
        boolean notNull;
        String defaultValue;
        boolean primaryKey;

        boolean isNumeric() {
            String t = type == null ? "" : type.toUpperCase(java.util.Locale.ROOT);
            return t.contains("INT") || t.contains("REAL") || t.contains("FLOA") || t.contains("DOUB")
                    || t.contains("NUM") || t.contains("BOOL");
        }
    }
}

/*
 * Builds game.db at version 1 with one table per name in TABLES, all sharing the same three
 * columns, and hands out its writable database inside a SQLiteDatabaseHolder.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Opens the game database, creating the tables that GameContentProvider serves on first use.
 */
public class GameDatabaseHelper {

    private static final String[] TABLES = {
            "achievements", "categories", "game_info", "rule_actions", "player_progress", "player", "player_actions"
    };

    private final SQLiteOpenHelper openHelper;

    public GameDatabaseHelper(Context context) {
        openHelper = new SQLiteOpenHelper(context, "game.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : TABLES) {
                    // Every table has _id, oid and name only, so a row carrying any other column
                    // fails to insert.
                    db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT, name TEXT)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public SQLiteDatabaseHolder getWritableDatabase() {
        // Each call makes a new holder, but SQLiteOpenHelper keeps its open database, so the
        // holders share one connection.
        return new SQLiteDatabaseHolder(openHelper.getWritableDatabase());
    }
}

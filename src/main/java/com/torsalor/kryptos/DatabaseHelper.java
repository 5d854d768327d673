package com.torsalor.kryptos;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: Phonebook holds the contacts, CallHistory one row per call with Date in Unix
 * seconds and Status 0 (incoming answered), 1 (outgoing) or 4 (missed).
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "kryptos.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Phonebook (Id INTEGER PRIMARY KEY, Name TEXT, Surname TEXT, No TEXT, Photo TEXT)");
		db.execSQL("CREATE TABLE CallHistory (No TEXT, Date INTEGER, Status INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

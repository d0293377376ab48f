/*
 * Stand-in for the main app's day provider (package ru.zalletix.miniapp, authority
 * ru.zalletix.miniapp.driverhome, path day), which can't be had here. It answers one row whose
 * columns are the keys of stubs/day.properties (another file with -Dday=FILE); no file, no row.
 */
package ru.zalletix.miniapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class DriverHomeProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        // MatrixCursor parses its string values for getInt, so the file's numbers read as integers.
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                if (!"/day".equals(uri.getPath())) return null;
                Properties p = new Properties();
                try (Reader r = Files.newBufferedReader(Paths.get(System.getProperty("day", "stubs/day.properties")))) { p.load(r); } catch (IOException e) { return new MatrixCursor(new String[0]); }
                String[] columns = p.stringPropertyNames().toArray(new String[0]); Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) row[i] = p.getProperty(columns[i]);
                MatrixCursor c = new MatrixCursor(columns); c.addRow(row); return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}

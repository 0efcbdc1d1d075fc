/*
 * Keeps a media store in memory for the example device: inserted rows go into the static rows
 * list, and each file opened gets a new temporary file recorded in files. A row's id is its index
 * in rows, so insert and update work as a pair: insert hands out the id, and update uses it to
 * find the row. Both lists are static, so onCreate clears them so each new provider starts empty.
 */
package com.elnotra.example;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's media store (Robolectric's device has none): rows in memory, each
 * row's data in a temporary file.
 */
public class MediaStoreProvider extends ContentProvider
{
    public static final List<ContentValues> rows = new ArrayList<ContentValues>();
    public static final List<File> files = new ArrayList<File>();

    @Override
    public boolean onCreate()
    {
        // A new device starts with an empty store.
        rows.clear();
        files.clear();
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // A copy is stored so that later changes to the caller's values don't reach the row.
        rows.add(new ContentValues(values));
        // The id is the new row's index. The first insert gets id 0, the third gets id 2.
        return ContentUris.withAppendedId(uri, rows.size() - 1);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        try
        {
            File file = File.createTempFile("media", null);
            // Each call makes a new file, even for a URI opened before, so repeated opens don't
            // share data.
            files.add(file);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        catch (IOException e)
        {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        // The URI's id is read as a list index. An id that insert never handed out makes List.get
        // throw.
        rows.get((int) ContentUris.parseId(uri)).putAll(values);
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }
}

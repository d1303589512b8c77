/*
 * Abstract content provider base holding a per-thread transaction flag.
 */
package com.norneNix.almunchedhamoodalkhder;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
    {
        private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
    }

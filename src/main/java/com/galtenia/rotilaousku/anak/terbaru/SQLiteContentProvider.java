/*
 * Abstract ContentProvider base that keeps one Boolean flag per calling thread.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}

/*
 * Abstract content provider base that keeps a separate transaction flag for each thread.
 */
package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

  private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}

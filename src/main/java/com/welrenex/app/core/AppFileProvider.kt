/*
 * Builds FileProvider content URIs for app files, using an authority made from the application
 * package name plus a fixed suffix.
 */
package com.welrenex.app.core

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

object AppFileProvider {
    private const val AUTHORITY_SUFFIX = ".fileprovider"

    fun authority(context: Context): String = context.applicationContext.packageName + AUTHORITY_SUFFIX

    fun uriForFile(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, authority(context), file)
}

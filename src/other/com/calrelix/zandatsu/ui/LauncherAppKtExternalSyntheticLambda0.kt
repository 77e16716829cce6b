/*
 * Forwards a received Uri, with the captured model and context, to handleImportedUri.
 */
package com.calrelix.zandatsu.ui

import android.content.Context
import android.net.Uri

class LauncherAppKtExternalSyntheticLambda0(
    val context: Context,
    val model: LauncherViewModel,
) : Function1<Any?, Any?> {

    override fun invoke(uri: Any?): Any? {
        // The argument must be a Uri; any other value, null included, makes the cast throw.
        return handleImportedUri(model, context, uri as Uri)
    }

}

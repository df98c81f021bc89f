@file:JvmName("AnnotationExportKt")

package com.renretor.link.control

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.renretor.link.R

/** 统一导出反馈：状态回调 + Toast。 */
fun onExportResult(
    context: Context,
    r: AnnotationExport.Result,
    status: (String) -> Unit,
) {
    // A when expression over the sealed Result must cover every subclass, so a new one will not
    // compile until it is handled here.
    val msg = when (r) {
        is AnnotationExport.Result.Saved -> context.getString(R.string.annot_saved, r.location)
        AnnotationExport.Result.Empty -> context.getString(R.string.annot_save_empty)
        AnnotationExport.Result.Failed -> context.getString(R.string.annot_save_failed)
    }
    Log.i("RenreTor-Annot", "保存结果: $msg")
    status(msg)
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}

package com.qualanor.android.listing

import android.content.Context
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.qualanor.android.models.GoodReadsImport
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

 class ImportCallback(
        val context: Context,
        val dialog: AlertDialog
    ) : Callback<GoodReadsImport> {
        override fun onResponse(call: Call<GoodReadsImport>, resp: Response<GoodReadsImport>) {

            val result = resp.body()
            if (resp.isSuccessful && result != null){
                // The progress dialog is closed before the import result dialog opens.
                dialog.dismiss()
                result.showDialog(context, resp.code(), "")
            }
            else {
                // With no error body the text "null" is parsed, which Gson turns into null, and a
                // body that is not JSON, such as a gateway's page, is taken as null too, so no
                // dialog is shown.
                val json = resp.errorBody()?.string() ?: "null"
                val gson = Gson()
                val err = try { gson.fromJson(json, GoodReadsImport::class.java) } catch (e: JsonSyntaxException) { null }
                // The error's title and message are shown with both counts set to 0.
                err?.let { GoodReadsImport(it.title, it.message, 0, 0).showDialog(context, resp.code(), "") }
                // Every unsuccessful response is logged and the progress dialog dismissed through
                // onFailure.
                onFailure(call, Exception(resp.code().toString() + ": " + result))
            }
        }

        override fun onFailure(call: Call<GoodReadsImport>, t: Throwable) {
            Log.e("ProfileSettingsFragment", "Are we canceling?" + t)
            dialog.dismiss()
        }
    }

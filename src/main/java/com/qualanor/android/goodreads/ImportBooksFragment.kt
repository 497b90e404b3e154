/*
 * Lets the user import a book list from a CSV export. Click handlers set in onActivityCreated
 * drive the flow: uploadFile opens a system chooser, onActivityResult passes the picked Uri to
 * fileSelected, and fileSelected copies the content into a cache temp file, stores it in
 * importFile and enables the start button. startImport then uploads importFile as a multipart
 * request and deletes the temp file once a response or failure arrives. The views bound in
 * onCreateView are lateinit, so onCreateView must run before onActivityCreated touches them.
 */
package com.qualanor.android.goodreads

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.models.GoodReadsImport
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady

import java.io.File
import java.io.FileOutputStream

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ImportBooksFragment : Fragment() {

    lateinit var act: Main
    lateinit var text_export_url: TextView
    lateinit var text_export_file: TextView
    lateinit var text_start_import: TextView
    lateinit var text_file_uploaded: TextView

    /**
     * Stays null until a copy succeeds, and startImport does nothing while it is null; each
     * successful pick replaces it.
     */
    var importFile: File? = null

    companion object {
        /**
         * onActivityResult ignores results that carry any other request code.
         */
        const val REQ_FILESYSTEM = 0
        const val TAG = "ImportBooksFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.importer_book_view, container, false)
        with (view) {
            // The host activity must be Main, otherwise this cast throws.
            act = activity as Main
            text_export_url = findViewById(R.id.text_export_url)
            text_export_file = findViewById(R.id.text_export_file)
            text_start_import = findViewById(R.id.text_start_import)
            text_file_uploaded = findViewById(R.id.text_file_uploaded)
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        text_export_url.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                act.app.openUrl("https://www.goodreads.com/review/import")
            }
        })

        text_export_file.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                uploadFile()
            }
        })

        text_start_import.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                startImport()
            }
        })
        // The start button stays disabled until fileSelected has a copied file.
        text_start_import.setEnabled(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or a result with no data changes nothing.
        if (requestCode == REQ_FILESYSTEM && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data
            if (uri != null) {
                // This name is used only for the log line; fileSelected gets the full Uri.
                val path = File(uri.getPath()).name
                Log.d(TAG, path)
                fileSelected(uri)
            }
        }
    }

    /**
     * Copies the selected content into a temp file in the cache dir, which is then used for the upload.
     */
    fun fileSelected(uri: Uri) {
        val act = activity as Main
        object : AsyncTask<Uri, Void, File?>() {
            override fun doInBackground(vararg params: Uri?): File? {
                // Returning null here makes onPostExecute leave the UI unchanged.
                if (act.isFinishing) { return null }
                try {
                    // Each pick gets a unique name with a "bs_import_" prefix and a ".csv" suffix
                    // in the cache directory.
                    val file = File.createTempFile("bs_import_", ".csv", act.cacheDir)
                    val inputStream = act.contentResolver.openInputStream(params[0]!!)
                    // Any exception, including a null input stream, is caught below, and the
                    // method then returns null.
                    FileOutputStream(file).use { inputStream!!.copyTo(it) }
                    return file
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return null
            }

            /**
             * Runs on the main thread and updates the UI only on success: the labels switch to
             * uploaded and replace, and the start button is restyled and enabled.
             */
            override fun onPostExecute(file: File?) {
                if (file != null) {
                    importFile = file
                    text_file_uploaded.text = act.resources.getString(R.string.import_csv_step2_file_uploaded)
                    text_export_file.text = act.resources.getString(R.string.import_csv_step2_action_replace)
                    text_start_import.setBackgroundDrawable(act.applicationContext.resources.getDrawable(R.drawable.btn_dialog_purple))
                    text_start_import.setEnabled(true)
                }
            }
        }.execute(uri)
    }

    fun uploadFile() {
        // Accepts any text MIME type, so the file is not checked to be CSV here.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "text/*"
        startActivityForResult(
            Intent.createChooser(intent, "Open CSV"),
            REQ_FILESYSTEM
        )
    }

    fun startImport() {
        importFile?.let {
            // Also returns when the fragment is detached, because a null activity counts as
            // finishing.
            if (activity?.isFinishing?:true) { return }
            QualaNor().api(act, object : OnReady<QualaNor.Methods> {
                override fun ready(api: QualaNor.Methods) {
                    // Captured when the API is ready, so both callbacks delete the same file that
                    // was sent.
                    val file = importFile
                    val callback = object : Callback<GoodReadsImport> {
                        override fun onResponse(
                            call: Call<GoodReadsImport>,
                            response: Response<GoodReadsImport>
                        ) {
                            if (act.isFinishing) { return }
                            // Non-2xx responses go through onFailure, so they get the same error
                            // dialog and file deletion as network errors.
                            if (!response.isSuccessful) {
                                onFailure(call, Exception("${response.code()}: ${response.errorBody()}"))
                            } else {
                                // The temp file is deleted only on success; if the body is null,
                                // nothing is shown.
                                file?.delete()
                                response.body()?.showStarted(act, response.code(), act)
                            }
                        }

                        override fun onFailure(call: Call<GoodReadsImport>, t: Throwable) {
                            Log.e(TAG, t.toString())
                            if (act.isFinishing) { return }
                            GoodReadsImport(act.getString(R.string.error_generic_title), act.getString(R.string.error_generic), 0, 0).showErrorAPI(act)
                            file?.delete()
                        }
                    }
                    // it is the importFile value captured by let when the user tapped start.
                    val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), it)
                    // The form field is named "file", with the absolute cache path as its
                    // filename; the format part tells the API to parse it as CSV.
                    val body = MultipartBody.Part.createFormData("file", it.absolutePath, requestFile)
                    val format = MultipartBody.Part.createFormData("format", "csv")
                    api.importCSVFile(
                        act.app.getBSUserId(), "goodreads",
                        body,
                        format
                    ).enqueue(callback)
                    // Disabled once the request is queued, so repeated taps cannot send the file
                    // twice; a new pick re-enables it through fileSelected.
                    text_start_import.setEnabled(false)
                }
            })
        }

    }
}

/*
 * Top-level helpers for an Android app that fill in views, share content, store values in
 * preferences and send requests. Network work goes through QualaNor().api or MixPanel(...).api,
 * which hand a Methods object to an OnReady callback; the request is then enqueued with a Retrofit
 * Callback that passes non-2xx responses on to its own onFailure. The list helpers chain these
 * calls: addToList can first run removeFromList, which looks up the user's lists before deleting.
 * Several helpers cast the passed Activity to Main, so they need to be called from that activity.
 */
package com.qualanor.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.core.content.FileProvider

import com.qualanor.android.common.BooksByAuthorIdPopup
import com.qualanor.android.common.BooksByAuthorPopup
import com.qualanor.android.models.AnalyticsPost
import com.qualanor.android.models.Book
import com.qualanor.android.models.ListCreate
import com.qualanor.android.models.MixPanelStream
import com.qualanor.android.models.Recommendation
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.MixPanel
import com.qualanor.android.services.OnReady
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Random
import java.util.TimeZone

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Applies the typeface that Typefaces.get returns for name f to the TextView; getFont below refers
 * to this same lambda.
 */
val font = { c : Context, t : TextView, f : String -> t.setTypeface(Typefaces.get(c, f)) }
val getFont = font

/**
 * Builds a list ordered by order, taking the first item in arr whose type matches each entry.
 * Items whose type is not in order are left out. When reverseBooks is set, each chosen item's
 * books list is replaced in place on the input object. If order repeats a type, that item is added
 * again and its books are reversed a second time.
 */
fun recommendationSort(order : Array<String>, reverseBooks : Boolean, arr : List<Recommendation>) : ArrayList<Recommendation> {
    var sorted = ArrayList<Recommendation>()
    for (type in order) {
        for (index in 0 until arr.size) {
            val item = arr[index]
            if (item.type == type) {
                if (reverseBooks) item.books = ArrayList(item.books.reversed())
                sorted.add(item)
                break
            }
        }
    }

    return sorted
}

/**
 * Reorders list.books by a comma-separated id string saved under a per-list key, then returns the
 * same object. If no string is saved, the list comes back unchanged.
 */
fun bookListSort(context: Context, list : Recommendation) : Recommendation {
    val key = context.getString(R.string.pref_user_list_order_preffix) + list.id
    val savedOrder = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null)
    savedOrder?.let {
        // Entries that are not numbers become -1 instead of throwing.
        val ids = it.split(",").map { i ->
            try { i.toInt() } catch (e : NumberFormatException) { -1 }
        }
        val book_arr = list.books.toTypedArray()
        // A book whose id is missing from the saved order gets index -1, so it sorts ahead of the
        // saved ones. For example, saved "7,3" with books [3,5,7] gives indices 1,-1,0, so the
        // order becomes [5,7,3]. Arrays.sort on objects is stable, so unsaved books keep their
        // relative order.
        Arrays.sort(book_arr, object : Comparator<Book> {
            override fun compare(first: Book, second: Book): Int {
                val i0 = ids.indexOf(first.id)
                val i1 = ids.indexOf(second.id)
                return when {
                    i0 > i1 -> 1
                    i0 < i1 -> -1
                    else -> 0
                }
            }
        })
        list.books = ArrayList(book_arr.toList())
    }
    return list
}

/**
 * Same as the three-argument version, with a callback that does nothing.
 */
fun setImageAndRemoveBackground(image : SimpleDraweeView, url : String?) {
    setImageAndRemoveBackground(image, url) {}
}

/**
 * Starts two things from one request: a pipeline fetch whose decoded bitmap, or null on failure,
 * goes to bmpCallback on a thread-pool thread rather than the UI thread, and a controller that
 * shows the image in the view.
 */
fun setImageAndRemoveBackground(image : SimpleDraweeView, url : String?, bmpCallback : (bmp : Bitmap?) -> Unit) {
    if (url != null) {
        val controllerListener = object : BaseControllerListener<ImageInfo>() {
            // Clears the placeholder background only once the final image is shown, so the
            // background stays visible while the image loads.
            override fun onFinalImageSet(id: String, imageInfo: ImageInfo?, anim: Animatable?) {
                image.hierarchy.setBackgroundImage(null)
            }
        }
        fun callback(bmp: Bitmap?) {
            bmpCallback(bmp)
        }

        val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build()
        val dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, image.context)
        dataSource.subscribe(object : BaseBitmapDataSubscriber() {
            override fun onNewResultImpl(bmp: Bitmap?) = callback(bmp)

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) = callback(null)
        }, AsyncTask.THREAD_POOL_EXECUTOR)

        val controller = Fresco.newDraweeControllerBuilder()
            .setImageRequest(request)
            .setControllerListener(controllerListener)
            .build()

        image.controller = controller
    } else {
        // Reached only when url is null, so the view is given a null URI.
        image.setImageURI(url as String?)
    }
}

/**
 * Sends the analytics body and only logs the result; it does nothing if the activity is null or
 * finishing.
 */
fun postAnalytics(body : AnalyticsPost, activity : Activity?) {
    if (activity == null || activity.isFinishing) return
    val callback = object : Callback<String> {
        override fun onResponse(call: Call<String>, resp: Response<String>) {
            if (!resp.isSuccessful) {
                // A non-2xx response is logged as an error with its status code and body.
                onFailure(call, Exception(resp.code().toString() + ": " + resp.body()))
            } else Log.d("Analytics", body.toString())
        }

        override fun onFailure(call: Call<String>, t: Throwable) {
            Log.e("Analytics", t.toString())
        }
    }

    QualaNor().api(activity, object : OnReady<QualaNor.Methods> {
        override fun ready(methods: QualaNor.Methods) {
            methods.postAnalytics(body).enqueue(callback)
        }
    })
}

/**
 * Adds bookId to the list named by type. Any type other than "read", "TBR" or "reading" is sent as
 * not-for-me. The activity must be a Main, or the cast throws.
 */
fun addToList(activity : Activity?, type : String, originalType : String?, bookId : Int, callback : Callback<Any>) {
    if (activity == null || activity.isFinishing) return
    // When the book is moving from another list, it is removed first. The call then repeats with
    // originalType null, so this branch runs only once. removeFromList runs its Runnable on
    // failure too, so the add still happens if the removal failed.
    if (originalType != null) {
        removeFromList(activity, bookId, object : Runnable {
            override fun run() {
                addToList(activity, type, null, bookId, callback)
            }
        })
        return
    }

    val act = activity as Main
    val app = act.app
    val bsUser = app.BSUserId

    val body = when (type) {
        "read" -> ListCreate.read(arrayOf(bookId))
        "TBR" -> ListCreate.tbr(arrayOf(bookId))
        "reading" -> ListCreate.reading(arrayOf(bookId))
        else -> ListCreate.notForMe(arrayOf(bookId))
    }

    QualaNor().api(act, object : OnReady<QualaNor.Methods> {
        override fun ready(methods: QualaNor.Methods) {
            methods.addToList(bsUser, body).enqueue(callback)
        }
    })
}

/**
 * Fetches the user's lists, deletes bookId from the first list that holds it, then runs onFinish.
 * onFinish also runs when no list holds the book, when the list body is null, or when any request
 * fails. A book in several lists is removed from only one.
 */
fun removeFromList(activity : Activity?, bookId : Int, onFinish : Runnable? = null) {
    if (activity == null || activity.isFinishing) return

    val act = activity as Main
    val app = act.app
    val bsUser = app.BSUserId

    // Logs the message and still runs onFinish, so a caller chained on it, such as addToList, goes
    // ahead either way.
    fun failed(message : String) {
        Log.d(app.TAG, message)
        onFinish?.run()
    }

    val callback = object : Callback<Any> {
        override fun onResponse(call: Call<Any>, resp: Response<Any>) {
            if (!resp.isSuccessful) {
                onFailure(call, Exception(resp.code().toString() + ": " + resp.body()))
            } else onFinish?.run()
        }

        override fun onFailure(call: Call<Any>, t: Throwable) {
            failed(t.toString())
        }
    }

    QualaNor().api(act, object : OnReady<QualaNor.Methods> {
        override fun ready(api: QualaNor.Methods) {
            api.userBookLists(bsUser).enqueue(object : Callback<ArrayList<Recommendation>> {
                override fun onResponse(call: Call<ArrayList<Recommendation>>, resp: Response<ArrayList<Recommendation>>) {
                    if (!resp.isSuccessful) {
                        onFailure(call, Exception(resp.code().toString() + ": " + resp.body()))
                    } else {
                        var found = false
                        for (rec in (resp.body() ?: ArrayList())) {
                            if (rec.books.map { it.id }.contains(bookId)) {
                                found = true
                                api.deleteFromList(rec.id, bookId).enqueue(callback)
                                break
                            }
                        }
                        if (!found) onFinish?.run()
                    }
                }

                override fun onFailure(call: Call<ArrayList<Recommendation>>, t: Throwable) {
                    failed(t.toString())
                }
            })
        }
    })
}

/**
 * Returns a click listener that opens the author-id popup with the id and the clicked text. It
 * must be set on a TextView, and it ignores clicks when the text is empty.
 */
fun authorIdClick(authorId : Int) : View.OnClickListener  {
    return object : View.OnClickListener {
        override fun onClick(v: View) {
            val view = v as TextView
            val author = view.text.toString()
            if (author.isEmpty()) return

            val intent = Intent(view.context, BooksByAuthorIdPopup::class.java)
            intent.putExtra("author_id", authorId)
            intent.putExtra("author_title", author)
            view.context.startActivity(intent)
        }
    }
}

/**
 * Same as authorIdClick, but the popup is given the author's name as a search query instead of an
 * id.
 */
fun authorClick() : View.OnClickListener {
    return object : View.OnClickListener {
        override fun onClick(v: View) {
            val view = v as TextView
            val author = view.getText().toString()
            if (author.isEmpty()) return

            val intent = Intent(view.context, BooksByAuthorPopup::class.java)
            intent.putExtra("query", author)
            view.context.startActivity(intent)
        }
    }
}

/**
 * Opens the share sheet with text. A file path in image is attached through the app's
 * FileProvider, whose authority must be the package name plus ".provider".
 */
fun share(context: Context, text: String, image: String? = null) {
    val shareIntent = Intent(Intent.ACTION_SEND)
    shareIntent.type = "text/plain"

    shareIntent.putExtra(Intent.EXTRA_TEXT, text)
    image?.let {
        val imageUri = FileProvider.getUriForFile(
            context, context.packageName + ".provider", File(it))
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
    }

    // FLAG_ACTIVITY_NEW_TASK is set on both intents so that a non-activity context can start them.
    shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    val chooserIntent = Intent.createChooser(shareIntent, null)
    chooserIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(chooserIntent)
}

/**
 * Hides the soft keyboard for the window that v is attached to.
 */
fun hideKbd(v : View) {
    val imm = v.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(v.windowToken, 0)
}

fun randomUserPicPlaceholder(pic : SimpleDraweeView) {
    // nextInt(3) gives 0 to 2, so choice is 1 to 3 and picks a drawable named profile_pic_1 to
    // profile_pic_3.
    val choice = Random().nextInt(3) + 1
    val id = pic.context.resources.getIdentifier("profile_pic_" + choice, "drawable", pic.context.packageName)
    pic.hierarchy.setPlaceholderImage(id, ScalingUtils.ScaleType.FIT_CENTER)
}

// Reads the stored value once; the key is removed afterwards
inline fun <reified T> readFromPrefs(context: Context, key: String) : T {
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    // A missing key gives "", which Gson turns into null even though T may not be nullable.
    val value = prefs.getString(key, "")
    prefs.edit().remove(key).apply()
    // The reified T inside an anonymous TypeToken keeps generic arguments, so types like
    // List<Book> come back typed correctly.
    return Gson().fromJson<T>(value, object : TypeToken<T>() {}.type)
}

/**
 * Stores data as JSON under key, in the format readFromPrefs reads. apply updates the in-memory
 * value at once and writes to disk in the background.
 */
fun saveToPrefs(context: Context, key: String, data: Any) {
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    prefs.edit().putString(key, Gson().toJson(data)).apply()
}

/**
 * Formats the current time in UTC, whatever the device's time zone. A new formatter is made on
 * each call.
 */
fun getCurrentDate(date_format : String) : String {
    val sdf = SimpleDateFormat(date_format)
    sdf.timeZone = TimeZone.getTimeZone("UTC")
    val cal = Calendar.getInstance()
    return sdf.format(cal.time)
}

/**
 * Returns the versionName of this app's own installed package.
 */
fun getAppVersion(context : Context) : String {
    return context.packageManager.getPackageInfo(context.packageName, 0).versionName
}

/**
 * Sends one click event to MixPanel. The user id is used as both ids in the context, and the date
 * and timestamp are in UTC. The outcome is only logged.
 */
fun recordToMixPanel(name : String, text : String, elementType : String, action : String, page : String, outcome : String, act : Context, userId : Int) {
    MixPanel(act).api(act, object : OnReady<MixPanel.Methods> {
        override fun ready(methods: MixPanel.Methods) {
            val callback = object : Callback<Any> {
                override fun onResponse(call: Call<Any>, resp: Response<Any>) {
                    if (!resp.isSuccessful) {
                        onFailure(call, Exception(resp.code().toString() + ": " + resp.body()))
                    } else resp.body()?.apply {
                        Log.d("MIXPANEL", resp.body().toString())
                    }
                }

                override fun onFailure(call: Call<Any>, err: Throwable) {
                    Log.e("MIXPANEL", err.toString())
                }

            }
            // "click" and "cell" are fixed, so every event is recorded as a click on a cell.
            val params = MixPanelStream.Params("click", elementType, name, text, "cell", action, outcome)
            val ctx = MixPanelStream.Context(userId.toString(), userId.toString(), Build.PRODUCT, "", page, getAppVersion(act), getCurrentDate("yyy-MM-dd"), getCurrentDate("yyyy-MM-dd'T'HH:mm:ss"))
            methods.recMixPanel(MixPanelStream(name, params, ctx)).enqueue(callback)
        }
    })
}

fun emojiParse(emojiString: String): String {
    try {
        var firstPass = emojiString
        var sencondParse = ""
        while(true) {
            val first = firstPass.indexOf("\\u")
            if (first == -1) break

            if (first != 0) {
                sencondParse += firstPass.substring(0, first)
            }

            val code = firstPass.substring(first + "\\u".length, first + "\\uD3E3".length)
            firstPass = firstPass.substring(first + "\\uD3E3".length)
            val point = Integer.parseInt(code, 16)
            sencondParse += point.toChar()
        }
        sencondParse += firstPass
        // Matches a backslash and three digits. For example, \101 is octal 65, which is A. Digits
        // 8 or 9 make parseInt throw, and then the digits are kept without the backslash.
        val regex = Regex("[\\\\]\\d{3}")
        var index = 0
        var thirdParse = ""
        for (match in regex.findAll(sencondParse)) {
            val range = match.range
            var code = match.value.substring("\\".length, match.value.length)
            if (range.first != 0) {
                thirdParse += sencondParse.substring(index, range.first)
            }
            thirdParse += try {
                val point = Integer.parseInt(code, 8)
                point.toChar()
            } catch (e : Exception) {
                // not an octal code, keep the digits as they are
                code
            }
            // index marks the end of the last match, so the text between matches and after the
            // last one is copied unchanged.
            index = range.endInclusive + 1
        }

        thirdParse += sencondParse.substring(index)

        // The double-escaped forms are replaced before the single ones. Otherwise a \\n would
        // leave a stray backslash in front of the new line.
        return thirdParse.replace("\\\\n", System.lineSeparator())
            .replace("\\n", System.lineSeparator())
            .replace("\\\\\"", "\"")
            .replace("\\\"", "\"")
            .replace("\\\\\'", "\'")
            .replace("\\\'", "\'")
    } catch (e : Exception) {
        return ""
    }
}


/**
 * Builds a long dynamic link locally, with no network call. It carries Android and iOS parameters
 * and social tags. The description and image are set only when given.
 */
fun dynamicLink(context: Context, link : String, title : String, description : String?, icon : Uri?) : DynamicLink {
    val packageName = context.packageName
    val iosParams = DynamicLink.IosParameters.Builder(context.getString(R.string.ios_bundle))
        .setAppStoreId(context.getString(R.string.ios_store_id))
        .build()
    val androidParams = DynamicLink.AndroidParameters.Builder(packageName)
        .build()

    val socialBuilder = DynamicLink.SocialMetaTagParameters.Builder()
    socialBuilder.setTitle(title)
    icon?.let { socialBuilder.setImageUrl(it) }
    description?.let { socialBuilder.setDescription(it) }
    val socialTags = socialBuilder.build()

    return FirebaseDynamicLinks.getInstance().createDynamicLink()
        .setLink(Uri.parse(link))
        .setDomainUriPrefix(context.getString(R.string.dynamic_link_prefix_book))
        .setAndroidParameters(androidParams)
        .setIosParameters(iosParams)
        .setSocialMetaTagParameters(socialTags)
        .buildDynamicLink()
}

/**
 * Builds a link with only a title in its social tags.
 */
fun dynamicLink(context: Context, link : String, title : String) : DynamicLink {
    return dynamicLink(context, link, title, null, null)
}

/**
 * Asks Firebase to shorten the link. On failure the long link is passed instead, so the callback
 * gets a string on either outcome.
 */
fun shortDynamicLink(longLink : Uri, callback: (link: String) -> Unit) {
    FirebaseDynamicLinks.getInstance().createDynamicLink()
        .setLongLink(longLink)
        .buildShortDynamicLink()
        .addOnSuccessListener(object : OnSuccessListener<ShortDynamicLink> {
            override fun onSuccess(result: ShortDynamicLink) {
                callback("${result.shortLink}")
            }
        })
        .addOnFailureListener(object : OnFailureListener {
            override fun onFailure(err : Exception) {
                callback(longLink.toString())
            }
        })
}

/**
 * Writes the launcher icon to a new PNG file in the cache on each call and returns a content URI
 * for it through the app's FileProvider. PNG is lossless, so the quality value of 90 has no
 * effect.
 */
fun iconUriForShare(act : Activity) : Uri {
    val icon = BitmapFactory.decodeResource(act.resources, R.drawable.ic_launcher)

    val outputDir = act.cacheDir
    val outputFile = File.createTempFile("qualanor-", ".png", outputDir)

    val outputStream = FileOutputStream(outputFile)
    icon.compress(Bitmap.CompressFormat.PNG, 90, outputStream)
    outputStream.close()

    return FileProvider.getUriForFile(act, act.packageName + ".provider", outputFile)
}

/**
 * Shares a dynamic link to the app's store page, using the unshortened long link, together with
 * the icon file as the attached stream.
 */
fun shareThisApp(activity : Activity) {
    val link = "https://play.google.com/store/apps/details?id=" + activity.packageName
    val image = iconUriForShare(activity)
    val shareLink = dynamicLink(activity, link, activity.getString(R.string.dynamic_link_prefix_book), null, image)

    val sendIntent = Intent().apply {
        action = Intent.ACTION_SEND
        putExtra(Intent.EXTRA_TEXT, shareLink.uri.toString())
        putExtra(Intent.EXTRA_STREAM, image)
        type = "text/plain"
    }

    val chooser = Intent.createChooser(sendIntent, null)
    activity.startActivity(chooser)
}

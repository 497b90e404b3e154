/*
 * Collects an email and a twice-typed password, checks them on the device, then creates the
 * account in two chained network calls. submit checks the fields in order, stops at the first
 * problem with a snackbar, and otherwise shows the spinner, detaches the button listener and calls
 * startRegistration. That method first enqueues a signed request for an access token; only inside
 * the token callback does it enqueue the account creation that uses the token. The creation
 * callback either finishes the host activity with a result, hands off to the linking popup for an
 * existing uid, or goes to the shared fail lambda. Error paths reach fail through onFailure, and
 * fail is what hides the spinner and reattaches the listener.
 */
package com.qualanor.android.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.qualanor.android.R
import com.qualanor.android.Main
import com.qualanor.android.Typefaces
import com.qualanor.android.hideKbd
import com.qualanor.android.recordToMixPanel
import com.qualanor.android.models.ApiUser
import com.qualanor.android.models.ApiUserCreateToken
import com.qualanor.android.models.User
import com.qualanor.android.models.UserFirebaseCreate
import com.qualanor.android.models.UserFirebaseError
import com.qualanor.android.models.UserFirebaseRequest
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FirebaseRegisterFragment: Fragment() {

    /**
     * Views are bound in onCreateView and used from onActivityCreated onward, so touching them
     * earlier throws an uninitialized-property error.
     */
    lateinit var email: LoginInputView
    lateinit var password: LoginInputView
    lateinit var passwordConfirm: LoginInputView
    lateinit var submit: TextView
    lateinit var terms: TextView
    lateinit var login: TextView
    lateinit var progress: View

    val TAG="FirebaseRegFragment"

    override fun onCreateView(li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v=li.inflate(R.layout.firebase_register,container,false)

        email=v.findViewById(R.id.email)
        password=v.findViewById(R.id.password)
        passwordConfirm=v.findViewById(R.id.password_confirm)
        submit=v.findViewById(R.id.submit)
        terms=v.findViewById(R.id.notice)
        login=v.findViewById(R.id.login)
        progress=v.findViewById(R.id.progress)

        return v
    }

    /**
     * Configures link handling, fonts and the submit listener here, after onCreateView has
     * assigned every lateinit view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        terms.movementMethod = LinkMovementMethod.getInstance()
        val act=activity!!

        // tapping the login link closes this screen
        val linkMovementMethod = LoginLinkMovementMethod(act)
        linkMovementMethod.callback = {
            activity?.finish()
        }
        login.movementMethod = linkMovementMethod
        // The two link-style texts get the light face and the submit button gets the regular face.
        arrayOf(login, terms).forEach { it.typeface = Typefaces.get(act, "OpenSans-Light.ttf") }
        submit.typeface = Typefaces.get(act, "OpenSans-Regular.ttf")
        submit.setOnClickListener{
            submit()
        }
    }

    /**
     * Each failed check returns right away, so only one snackbar shows, anchored to the first
     * field that failed.
     */
    fun submit(){
        val main=activity as Main
        hideKbd(submit)
        if(email.value.length==0){
            main.showSnack(email, R.string.login_error_email_empty, R.color.red, R.color.light_red)
            return
        }
        if(!Patterns.EMAIL_ADDRESS.matcher(email.value).matches()){
            main.showSnack(email, R.string.login_error_email_invalid, R.color.red, R.color.light_red)
            return
        }
        // Six characters pass and five are rejected; no other strength rule is applied.
        if(password.value.length<6){
            main.showSnack(password, R.string.login_error_password_short, R.color.red, R.color.light_red)
            return
        }
        // This runs only after the length check, so a short password is reported as short even
        // when the two fields also differ.
        if(password.value!=passwordConfirm.value){
            main.showSnack(passwordConfirm, R.string.login_error_password_match, R.color.red, R.color.light_red)
            return
        }
        // Removing the listener stops a second tap from starting a parallel registration while
        // requests are in flight.
        progress.visibility=View.VISIBLE
        submit.setOnClickListener(null)
        startRegistration(main,email.value,password.value)
    }

    fun startRegistration(act: Main, userEmail:String, userPassword: String){
        // All failures from both callbacks share this lambda: log the throwable, show a generic
        // error, then undo what submit did before it started the requests.
        val fail: (t:Throwable)->Unit = { t:Throwable->
            Log.e(TAG,t.toString())
            t.printStackTrace()
            act.showSnack(submit, R.string.login_error_firebase, R.color.red, R.color.light_red)
            submit.setOnClickListener{submit()}
            progress.visibility=View.GONE
        }

        // The email and current time form the token request, whose signature field is logged
        // before sending.
        val time=System.currentTimeMillis()
        val firebasePayload=UserFirebaseRequest(userEmail,time)

        // creation of the firebase user itself
        val createCallback = object:Callback<ApiUser>{
            override fun onResponse(call: Call<ApiUser>, resp: Response<ApiUser>) {
                if(!resp.isSuccessful){
                    Log.d(TAG, "ERROR WITH TOKEN")
                    // check this error, if its uid-already-exists, then offer the login process
                    val code=resp.code()
                    val body=resp.errorBody()
                    val errorString=body?.string()?:"null"
                    val errorPayload=Exception("$code: $errorString")
                    // Only a 400 is parsed for an error code; for example a 401 or 500 skips
                    // parsing and goes straight to failure with the message "code: body text".
                    if(code==400){
                        val errorObj=try{Gson().fromJson<UserFirebaseError>(errorString,UserFirebaseError::class.java)}catch(e:JsonSyntaxException){null}
                        // Gson returns null for an empty body, and a body that is not JSON (an
                        // HTML error page) is taken as none, so an unparseable 400 also falls
                        // through to a failure.
                        if(errorObj!=null){
                            // user already exists, hand over to the account linking popup
                            if(errorObj.code=="auth/uid-already-exists"){
                                val linkIntent=Intent(act,FirebaseLinkAccountPopup::class.java)
                                linkIntent.putExtra("extra_email",userEmail)
                                linkIntent.putExtra("extra_pass",userPassword)
                                // Login's request goes on, so it checks the session once linking ends
                                linkIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                                act.startActivity(linkIntent)
                                // Finishing here skips fail, so the spinner and listener are not
                                // restored on this path.
                                act.finish()
                            }
                            else onFailure(call,errorPayload)
                        }
                        else onFailure(call,errorPayload)
                    }
                    else onFailure(call,errorPayload)
                    return
                }
                val postFirebase=resp.body()
                // A null body, or a fragment no longer attached to an activity, is treated as a
                // failure.
                if(postFirebase==null || activity==null){
                    onFailure(call,Exception("null user received"))
                    return
                }
                val activity=activity!!

                recordToMixPanel("Sign Up Email","Email login $userEmail", "button", "open", "login", "discover", act, 0)

                // View and result changes are posted through runOnUiThread, so they run on the
                // main thread whichever thread afterCreate calls back on; a finishing activity is
                // left alone.
                User.afterCreate(activity,postFirebase.user,postFirebase.token,{errors->
                    if(activity.isFinishing)return@afterCreate
                    activity.runOnUiThread {
                        progress.visibility=View.GONE
                        // Either way the activity finishes; the errors flag only picks canceled
                        // versus OK for the caller.
                        if(errors)activity.setResult(Activity.RESULT_CANCELED)
                        else activity.setResult(Activity.RESULT_OK)
                        activity.finish()
                    }
                })
            }
            override fun onFailure(call: Call<ApiUser>, t: Throwable) {
                fail(t)
            }
        }

        // qualanor permission token
        QualaNor().api(act,object: OnReady<QualaNor.Methods> {
            // The request in ready is enqueued only when the QualaNor API object is available, so
            // no network call starts before this.
            override fun ready(api:QualaNor.Methods) {
                // createCallback is declared first because this callback enqueues it once the token arrives.
                val tokenCallback = object:Callback<ApiUserCreateToken>{
                    override fun onResponse(call: Call<ApiUserCreateToken>, resp: Response<ApiUserCreateToken>) {
                        Log.d(TAG,"the response of tokenCallback create")
                        if(!resp.isSuccessful){
                            //if signature is mismatched
                            Log.d(TAG,"ERROR WITH SIGNATURE")
                            // Retrofit gives a null body for an unsuccessful response, so this
                            // message reads like "403: null".
                            onFailure(call,Exception("${resp.code()}: ${resp.body()}"))
                            return
                        }
                        val payload=resp.body()
                        if(payload==null){
                            onFailure(call,Exception("${resp.code()}: ${resp.body()}"))
                            return
                        }
                        val accessToken=payload.accessToken
                        val createPayload=UserFirebaseCreate(userEmail,userPassword,accessToken)
                        // The same service method name takes the create payload here and the
                        // signed token request below; the payload type decides which reply type
                        // and callback are used.
                        api.userFirebaseCreate(createPayload).enqueue(createCallback)
                    }

                    override fun onFailure(call: Call<ApiUserCreateToken>, t: Throwable) {
                        fail(t)
                    }
                }
                Log.d(TAG,"payload "+firebasePayload.signature+" "+firebasePayload.email+" "+firebasePayload.timestamp)
                // This is the first request of the chain; createCallback runs only if this token
                // reply succeeds.
                api.userFirebaseCreate(firebasePayload).enqueue(tokenCallback)
            }
        })
    }
}

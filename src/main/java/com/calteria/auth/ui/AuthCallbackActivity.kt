/*
 * Runs the sign-up, login and logout flows and hands their outcome back to the calling activity as
 * an activity result. Callers start it through the companion helpers, which set the action and,
 * for logout, a web-logout flag. onCreate reads that action and asks the view model to start auth
 * or log out, then collects the view model's auth state. Each state either finishes the activity
 * with an error or a user, opens a sign-in or logout URL, or waits. The redirect comes back as a
 * deep link in onCreate or onNewIntent, and its code is passed to the view model, while startAuth
 * and authCode let onResume tell a first resume from a return without a code.
 */
package com.calteria.auth.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.calteria.auth.CalteriaAuth
import com.calteria.auth.R
import com.calteria.auth.util.ApiOutdatedException
import com.calteria.auth.util.AuthUtil
import com.calteria.auth.util.InjectorUtil
import com.calteria.auth.util.Pkce
import com.calteria.auth.util.Utils
import com.calteria.auth.util.getLocalizedString
import com.calteria.auth.util.setResultAndFinish
import kotlinx.coroutines.launch

internal class AuthCallbackActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "AuthCallbackActivity"
        private const val CODE_PARAM = "code"
        private const val LOGOUT_PARAM = "logout"

        private const val ACTION_LOGIN = "com.calteria.android.auth.action.LOGIN"
        private const val ACTION_LOGOUT = "com.calteria.android.auth.action.API_LOGOUT"
        private const val ACTION_SIGNUP = "com.calteria.android.auth.action.SIGNUP"

        private const val EXTRA_WEB_LOGOUT = "web_logout"

        /**
         * The caller receives RESULT_OK with EXTRA_USER after sign-in, or RESULT_OK with
         * EXTRA_ERROR after a failure.
         */
        fun signupAction(ctx: Activity) {
            ctx.startActivityForResult(Intent(ctx, AuthCallbackActivity::class.java).apply {
                action = ACTION_SIGNUP
            }, CalteriaAuth.REQUEST_CODE_AUTH)
        }

        fun getSignupIntent(ctx: Context) = Intent(ctx, AuthCallbackActivity::class.java).apply {
            action = ACTION_SIGNUP
        }

        fun loginAction(ctx: Activity) {
            ctx.startActivityForResult(Intent(ctx, AuthCallbackActivity::class.java).apply {
                action = ACTION_LOGIN
            }, CalteriaAuth.REQUEST_CODE_AUTH)
        }

        fun getLoginIntent(ctx: Context) = Intent(ctx, AuthCallbackActivity::class.java).apply {
            action = ACTION_LOGIN
        }

        /**
         * onSignedOut reads the flag back: a logout URL is opened only when the flag is true and
         * the view model supplies one, and otherwise the activity finishes at once.
         */
        fun logoutAction(ctx: Activity, webLogout: Boolean) {
            ctx.startActivityForResult(Intent(ctx, AuthCallbackActivity::class.java).apply {
                action = ACTION_LOGOUT
                putExtra(EXTRA_WEB_LOGOUT, webLogout)
            }, CalteriaAuth.REQUEST_CODE_LOGOUT)
        }

        fun getLogoutIntent(ctx: Context, webLogout: Boolean) = Intent(ctx, AuthCallbackActivity::class.java).apply {
            action = ACTION_LOGOUT
            putExtra(EXTRA_WEB_LOGOUT, webLogout)
        }
    }

    /**
     * The view model survives configuration changes, so its authState can tell a recreated
     * activity that an auth is already under way.
     */
    private val viewModel: AuthCallbackViewModel by viewModels {
        AuthCallbackViewModelFactory(
            repository = InjectorUtil.provideRepository(this),
            codeVerifier = Pkce.getCodeVerifier(),
            redirectUri = AuthUtil.buildRedirectUri(this),
        )
    }

    private lateinit var actionTextView: TextView

    /**
     * Only picks the status text in updateUI; a null or unknown action shows the empty string.
     */
    private var targetAction: String? = ACTION_LOGIN
    /**
     * Set whenever onCreate starts or resumes a flow, so the onResume that follows doesn't finish
     * the activity.
     */
    private var startAuth = false
    // On an activity recreated while the browser shows the sign-in page, the URL that it shows.
    private var openedAuthUrl: String? = null

    /**
     * Set from a deep link; a non-empty code keeps onResume from finishing while the view model
     * exchanges it.
     */
    private var authCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth_callback)

        actionTextView = findViewById(R.id.auth_callback_action)

        // Collection runs while the activity is at least CREATED, so states emitted while it is
        // stopped behind the browser are still handled.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel.authState.collect {
                    onAuthState(it)
                }
            }
        }

        // updateUI needs actionTextView, which is why this comes after findViewById.
        targetAction = intent.action
        updateUI()

        // Recreated by a configuration change while the browser shows the sign-in page: the view
        // model goes on with that auth, which is neither started nor opened again.
        openedAuthUrl = viewModel.authState.value.authUrl
        if (openedAuthUrl != null) {
            startAuth = true
            return
        }

        // Sign-up and login both call startAuth, and the argument is true only for the sign-up
        // action; any other action falls through to handleDeepLinks.
        when (intent.action) {
            ACTION_SIGNUP -> {
                startAuth = true
                viewModel.startAuth(intent.action == ACTION_SIGNUP)
                return
            }
            ACTION_LOGIN -> {
                startAuth = true
                viewModel.startAuth(intent.action == ACTION_SIGNUP)
                return
            }
            ACTION_LOGOUT -> {
                startAuth = true
                viewModel.logout()
                return
            }
        }

        handleDeepLinks(intent)
    }

    /**
     * Cases are checked in a fixed order (error, signed out, signed in, pending URL) and each
     * returns, so a state with both an error and signedIn reports only the error.
     */
    fun onAuthState(state: AuthState) {
        state.error?.let {
            Log.e(TAG, "onAuthState", it)
            setErrorResult(it.message.toString())

            // The error result is already set, so it stands whether the activity stays open for
            // ApiIssueDialog or finishes here.
            if (it is ApiOutdatedException) {
                ApiIssueDialog.show(this, true)
            } else {
                finish()
            }

            return@onAuthState
        }

        if (state.signedOut) {
            onSignedOut(state.webLogoutUrl)
            return
        }

        if (state.signedIn) {
            val data = Intent()
            data.putExtra(CalteriaAuth.EXTRA_USER, CalteriaAuth.getUser(this) as Parcelable)
            setResultAndFinish(Activity.RESULT_OK, data)
            return
        }

        val authUrl = state.authUrl
        // Skips the URL a recreated activity already had open; any other URL is still launched.
        if (authUrl != null && authUrl != openedAuthUrl) {
            Utils.launchUrl(this, authUrl)
        }
    }

    private fun onSignedOut(webLogoutUrl: String?) {
        val webLogout = intent.getBooleanExtra(EXTRA_WEB_LOGOUT, false)
        // With web logout the activity stays open while the logout page shows, and it finishes
        // when the logout deep link reaches handleDeepLinks.
        if (webLogout && webLogoutUrl != null) {
            Utils.launchUrl(this, webLogoutUrl)
            return
        }

        setResultAndFinish(Activity.RESULT_OK)
    }

    private fun updateUI() {
        val actionTextRes = when (targetAction) {
            ACTION_LOGIN -> R.string.com_calteria_sdk_loggingin
            ACTION_SIGNUP -> R.string.com_calteria_sdk_signingup
            ACTION_LOGOUT -> R.string.com_calteria_sdk_signingout
            else -> R.string.com_calteria_sdk_empty_str
        }
        actionTextView.text = getLocalizedString(actionTextRes, viewModel.getLocale())
    }

    private fun setErrorResult(errMessage: String) {
        val data = Intent()
        data.putExtra(CalteriaAuth.EXTRA_ERROR, errMessage)
        // The result code stays RESULT_OK, so callers tell a failure by the EXTRA_ERROR extra.
        setResult(Activity.RESULT_OK, data)
    }

    override fun onResume() {
        super.onResume()

        // If the user pressed the back button or closed the view
        if (startAuth == false && TextUtils.isEmpty(authCode)) {
            finish()
        }

        // Only the first resume after starting a flow is skipped; a later resume without a code,
        // such as returning from the browser with back, finishes the activity.
        startAuth = false
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeepLinks(intent)
    }

    private fun handleDeepLinks(intent: Intent) {
        val uri = intent.data
        if (uri != null) {
            // The query carries the authorization code, so it is left out of the log
            Log.d(TAG, "Deep link: ${uri.buildUpon().clearQuery().build()}")

            // A logout redirect only needs to finish with RESULT_OK; no code is read from it.
            if (uri.getQueryParameter(LOGOUT_PARAM) != null) {
                setResultAndFinish(RESULT_OK)
                return
            }

            // A redirect with no code leaves authCode null, so the next onResume finishes the
            // activity; a URI with code=abc calls proceedAuth("abc"), and the resulting signedIn
            // or error state then finishes it.
            authCode = uri.getQueryParameter(CODE_PARAM)
            authCode?.let {
                viewModel.proceedAuth(it)
            }
        }
    }
}

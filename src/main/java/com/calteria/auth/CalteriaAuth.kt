package com.calteria.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.calteria.auth.model.DataPoint
import com.calteria.auth.model.PaymentInfo
import com.calteria.auth.model.QuestData
import com.calteria.auth.model.Token
import com.calteria.auth.model.User
import com.calteria.auth.model.Whitelabel
import com.calteria.auth.ui.ApiIssueDialog
import com.calteria.auth.ui.AuthCallbackActivity
import com.calteria.auth.util.ApiOutdatedException
import com.calteria.auth.util.InjectorUtil
import com.calteria.auth.util.tryStartActivity
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object CalteriaAuth {
    private const val TAG = "CalteriaAuth"

    /**
     * The request code for the login/registration activity result.
     */
    const val REQUEST_CODE_AUTH = 256

    /**
     * The request code for the logout activity result.
     */
    const val REQUEST_CODE_LOGOUT = 257

    /**
     * The key of the user extra in activity results.
     */
    const val EXTRA_USER = "com.calteria.android.auth.extra.USER"

    /**
     * The key of the error extra in activity results.
     */
    const val EXTRA_ERROR = "com.calteria.android.auth.extra.ERROR"

    /**
     * General Calteria auth initialization method.
     *
     * It will set the client ID for this app.
     *
     * @param ctx The context (Activity, Application, Service).
     * @param clientId Your client ID.
     */
    @JvmStatic
    fun init(ctx: Context, clientId: String) {
        Log.i(TAG, "v1.5.5")
        // Stored trimmed, so leading or trailing whitespace in the supplied id never reaches the
        // repository.
        InjectorUtil.provideRepository(ctx).clientId = clientId.trim()
    }

    /**
     * Starts the registration activity.
     *
     * @param ctx The context (must be an activity!).
     * @param locale The locale for login/registration UI.
     */
    @JvmStatic
    fun signup(ctx: Activity, locale: Locale = Locale.ENGLISH) {
        // The locale is stored on the repository before the activity is launched, so it is already
        // set when the auth screen starts.
        InjectorUtil.provideRepository(ctx).locale = locale
        AuthCallbackActivity.signupAction(ctx)
    }

    /**
     * Same as [signup] but returns an intent instead of starting an activity.
     *
     * @param ctx The context (does not have to be an activity).
     * @param locale The locale for login/registration UI.
     */
    @JvmStatic
    fun getSignupIntent(ctx: Context, locale: Locale = Locale.ENGLISH): Intent {
        // The locale is stored when the intent is built, not when it is started. Another call with
        // a different locale before the intent starts replaces it.
        InjectorUtil.provideRepository(ctx).locale = locale
        return AuthCallbackActivity.getSignupIntent(ctx)
    }

    /**
     * Starts the login activity.
     *
     * @param ctx The context (must be an activity!).
     * @param locale The locale for login/registration UI.
     */
    @JvmStatic
    fun login(ctx: Activity, locale: Locale = Locale.ENGLISH) {
        InjectorUtil.provideRepository(ctx).locale = locale
        AuthCallbackActivity.loginAction(ctx)
    }

    /**
     * Same as [login] but returns an intent instead of starting an activity.
     *
     * @param ctx The context (does not have to be an activity).
     * @param locale The locale for login/registration UI.
     */
    @JvmStatic
    fun getLoginIntent(ctx: Context, locale: Locale = Locale.ENGLISH): Intent {
        InjectorUtil.provideRepository(ctx).locale = locale
        return AuthCallbackActivity.getLoginIntent(ctx)
    }

    /**
     * This is a deprecated method to perform a login with username and password as string
     * parameters. You should rather use the new [login] method.
     *
     * @param ctx The context.
     * @param username The username.
     * @param password The password.
     * @param listener The listener which will be called on successful login and on error.
     */
    @JvmStatic
    @Deprecated(message = "Use the login() method instead.")
    fun loginByPassword(ctx: Context,
                        username: String?,
                        password: String?, listener: OnResult<Void>) {
        getCoroutineScope(ctx).launch {
            // Carries the exception out of the withContext block to the failure branch. It stays
            // null when the repository returns null without throwing, and then onFailure receives
            // null.
            val t = Ref.ObjectRef<Throwable?>()
            // The repository call runs on the IO dispatcher. The result check and the listener
            // call come back on the scope's main-thread dispatcher.
            val user = withContext(Dispatchers.IO) {
                // Only Exception is caught. An Error thrown by the repository escapes the
                // coroutine and no listener is called.
                try {
                    loginByPasswordUser(
                        ctx, requireNotNull(username) { "The username can't be null." },
                        requireNotNull(password) { "The password can't be null." }, t
                    )
                } catch (e: Exception) {
                    t.element = e
                    null
                }
            }

            // The user object is discarded. The listener type is Void, so success always passes
            // null.
            if (user != null) {
                listener.onSuccess(null)
            } else {
                // Only this call and loadWhitelabel show the API-outdated dialog. It is shown
                // before the listener hears of the failure.
                if (t.element is ApiOutdatedException) {
                    ApiIssueDialog.show(ctx)
                }
                listener.onFailure(t.element)
            }
        }
    }

    /**
     * This is a deprecated method to perform a registration with parameters. You should rather use
     * the new [signup] method.
     *
     * @param ctx The context.
     * @param clientSecret Your client secret.
     * @param username The username.
     * @param password The password.
     * @param email User's email.
     * @param checkTermsOfUse Whether the terms of use are accepted.
     * @param listener The listener which will be called on success and on error.
     */
    @JvmStatic
    @Deprecated(message = "Use the signup() method instead.")
    fun registerUser(ctx: Context, clientSecret: String, username: String?, password: String?, email: String?, checkTermsOfUse: Boolean, listener: OnResult<Void>) {
        getCoroutineScope(ctx).launch {
            val t = Ref.ObjectRef<Throwable?>()
            val registerUserResp = withContext(Dispatchers.IO) {
                try {
                    registerUserResp(
                        ctx, clientSecret, requireNotNull(username) { "The username can't be null." },
                        requireNotNull(password) { "The password can't be null." },
                        requireNotNull(email) { "The email can't be null." }, checkTermsOfUse, t
                    )
                } catch (e: Exception) {
                    t.element = e
                    null
                }
            }

            // Success needs both a non-null response and isValid(). An invalid response that threw
            // nothing reaches onFailure with null.
            if (registerUserResp?.isValid() == true) {
                listener.onSuccess(null)
            } else {
                listener.onFailure(t.element)
            }
        }
    }

    /**
     * Starts the logout activity.
     *
     * @param ctx The context (must be an activity).
     * @param webLogout If true then it will also perform a web logout.
     */
    @JvmStatic
    @JvmOverloads
    fun logout(ctx: Activity, webLogout: Boolean = false) {
        AuthCallbackActivity.logoutAction(ctx, webLogout)
    }

    /**
     * Same as [logout] but returns an intent instead of starting an activity.
     *
     * @param ctx The activity.
     * @param webLogout If true then it will also perform a web logout.
     */
    @JvmStatic
    fun getLogoutIntent(ctx: Activity, webLogout: Boolean = false): Intent {
        return AuthCallbackActivity.getLogoutIntent(ctx, webLogout)
    }

    /**
     * Returns the cached user information.
     *
     * @param ctx The context.
     *
     * @return The user, if available, null otherwise.
     */
    @JvmStatic
    fun getUser(ctx: Context): User? {
        return InjectorUtil.provideRepository(ctx).user
    }

    /**
     * Reloads the user data of the current user.
     *
     * @param ctx The context.
     * @param listener The listener which will be called on success and on error.
     */
    @JvmStatic
    fun reloadUser(ctx: Context, listener: OnResult<Void>) {
        getCoroutineScope(ctx).launch {
            val t = Ref.ObjectRef<Throwable?>()
            val user = withContext(Dispatchers.IO) {
                try {
                    reloadUserResult(ctx, t)
                } catch (e: Exception) {
                    t.element = e
                    null
                }
            }

            if (user != null) {
                listener.onSuccess(null)
            } else {
                listener.onFailure(t.element)
            }
        }
    }

    /**
     * Returns the cached token.
     *
     * @param ctx The context.
     * @return [Token] if one was cached, null otherwise.
     */
    @JvmStatic
    fun getToken(ctx: Context): Token? {
        return InjectorUtil.provideRepository(ctx).token
    }

    /**
     * Tries to refresh the token.
     *
     * @param ctx The context.
     * @param listener The listener which will be called on success and on error.
     */
    @JvmStatic
    fun refreshToken(ctx: Context, listener: OnResult<Void>) {
        getCoroutineScope(ctx).launch {
            val t = Ref.ObjectRef<Throwable?>()
            val token = withContext(Dispatchers.IO) {
                try {
                    refreshTokenResult(ctx, t)
                } catch (e: Exception) {
                    t.element = e
                    null
                }
            }

            if (token != null) {
                listener.onSuccess(null)
            } else {
                listener.onFailure(t.element)
            }
        }
    }

    /**
     * Returns the cached whitelabel data or null.
     *
     * @param ctx The context.
     * @return Whitelabel data or null if not cached.
     */
    @JvmStatic
    fun getWhitelabel(ctx: Context): Whitelabel? {
        return InjectorUtil.provideRepository(ctx).whitelabel
    }

    /**
     * Loads whitelabel data for this app.
     *
     * @param ctx The context.
     * @param listener The listener which will be called on success and on error.
     */
    @JvmStatic
    fun loadWhitelabel(ctx: Context, listener: OnResult<Void>) {
        getCoroutineScope(ctx).launch {
            val t = Ref.ObjectRef<Throwable?>()
            val wl = withContext(Dispatchers.IO) {
                try {
                    loadWhitelabelData(ctx, t)
                } catch (e: Exception) {
                    t.element = e
                    null
                }
            }

            // A null whitelabel without an exception reaches onFailure with null.
            if (wl != null) {
                listener.onSuccess(null)
            } else {
                if (t.element is ApiOutdatedException) {
                    ApiIssueDialog.show(ctx)
                }
                listener.onFailure(t.element)
            }
        }
    }

    /**
     * Proceeds a payment.
     *
     * @param ctx The context.
     * @param paymentId The payment id.
     * @param amount The amount for the payment, may be null.
     * @param listener The listener which will be called on success and on error.
     */
    @JvmStatic
    fun proceedPayment(ctx: Context, paymentId: String?, amount: Int?, listener: OnResult<Void>) {
        getCoroutineScope(ctx).launch {
            val t = Ref.ObjectRef<Throwable?>()
            val baseStatusResp = withContext(Dispatchers.IO) {
                try {
                    proceedPaymentResp(ctx, requireNotNull(paymentId) { "The paymentId can't be null." }, amount, t)
                } catch (e: Exception) {
                    t.element = e
                    null
                }
            }

            if (baseStatusResp != null) {
                listener.onSuccess(null)
            } else {
                listener.onFailure(t.element)
            }
        }
    }

    /**
     * Adds data points.
     *
     * @param ctx The context.
     * @param dataPoints The data points to be added.
     * @param listener The listener which will be called on success and on error.
     */
    @JvmStatic
    @Deprecated(message = "Will be removed.")
    fun addDataPoints(ctx: Context, dataPoints: List<DataPoint>, listener: OnResult<Void>) {
        getCoroutineScope(ctx).launch {
            val t = Ref.ObjectRef<Throwable?>()
            val baseStatusResp = withContext(Dispatchers.IO) {
                try {
                    addDataPointsBaseStatusResp(ctx, dataPoints, t)
                } catch (e: Exception) {
                    t.element = e
                    null
                }
            }

            if (baseStatusResp != null) {
                listener.onSuccess(null)
            } else {
                listener.onFailure(t.element)
            }
        }
    }

    /**
     * Loads the current quest.
     *
     * @param ctx The context.
     * @param listener The listener which will be called with the quest data on success and on error.
     */
    @JvmStatic
    fun loadCurrentQuest(ctx: Context, listener: OnResult<QuestData>) {
        getCoroutineScope(ctx).launch {
            val t = Ref.ObjectRef<Throwable?>()
            val questData = withContext(Dispatchers.IO) {
                try {
                    loadCurrentQuestData(ctx, t)
                } catch (e: Exception) {
                    t.element = e
                    null
                }
            }

            if (questData != null) {
                listener.onSuccess(questData)
            } else {
                listener.onFailure(t.element)
            }
        }
    }

    /**
     * Loads the information of a payment.
     *
     * @param ctx The context.
     * @param paymentId The payment id.
     * @param listener The listener which will be called with the payment info on success and on error.
     */
    @JvmStatic
    fun loadPaymentInfo(ctx: Context, paymentId: String, listener: OnResult<PaymentInfo>) {
        getCoroutineScope(ctx).launch {
            val t = Ref.ObjectRef<Throwable?>()
            val paymentInfo = withContext(Dispatchers.IO) {
                try {
                    loadPaymentInfoData(ctx, paymentId, t)
                } catch (e: Exception) {
                    t.element = e
                    null
                }
            }

            if (paymentInfo != null) {
                listener.onSuccess(paymentInfo)
            } else {
                listener.onFailure(t.element)
            }
        }
    }

    /**
     * Checks if there is a new version of this app.
     *
     * @param ctx The context.
     * @param listener The listener which will be called on success and on error.
     */
    @JvmStatic
    fun hasUpdate(ctx: Context, listener: OnResult<Boolean>) {
        getCoroutineScope(ctx).launch {
            val t = Ref.ObjectRef<Throwable?>()
            val hasUpdate = withContext(Dispatchers.IO) {
                try {
                    checkHasUpdate(ctx, t)
                } catch (e: Exception) {
                    t.element = e
                    null
                }
            }

            // False is a successful answer (no update). Only a null result, from a caught
            // exception, counts as failure.
            if (hasUpdate != null) {
                listener.onSuccess(hasUpdate)
            } else {
                listener.onFailure(t.element)
            }
        }
    }

    /**
     * Tries to open the app store page of this app, using the app store id of the whitelabel
     * (or "com.calteria.app" if none is set) as URI scheme. If no app can handle it, the
     * game page of the whitelabel is opened in a browser.
     *
     * @param ctx The context.
     * @param listener The listener which will be called on success and on error.
     */
    @JvmStatic
    fun openInAppStore(ctx: Context, listener: OnResult<Boolean>) {
        // Holds the error from whichever step failed. The single check at the end chooses between
        // onFailure and onSuccess.
        val t = Ref.ObjectRef<Throwable?>()
        val repo = InjectorUtil.provideRepository(ctx)

        getCoroutineScope(ctx).launch {
            try {
                // The whitelabel is taken from cache or loaded inside the try. A load error ends
                // in onFailure and no intent is started.
                val wl = repo.getOrLoadWhitelabel()
                val appStoreGameId = wl.androidAppStoreId ?: "com.calteria.app"
                val appStoreGameUri = Uri.parse("$appStoreGameId://details?id=${ctx.packageName}")
                val appStoreAppIntent = Intent(Intent.ACTION_VIEW, appStoreGameUri).apply {
                    // NEW_TASK lets a non-activity context start this intent.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }

                // Returns early on success, so the browser fallback is skipped and the listener is
                // called only once.
                if (ctx.tryStartActivity(appStoreAppIntent)) {
                    listener.onSuccess(true)
                    return@launch
                }

                // try to start browser

                val gameItem = repo.getOrLoadGameItem(ctx.packageName)
                // Thrown inside the try, so a missing game item reaches onFailure like any other
                // error.
                if (gameItem == null) {
                    throw Exception("GameItem (${ctx.packageName}) not found.")
                }

                // A null game page leaves the path empty, so the browser opens the whitelabel URL
                // itself.
                var gameWebPath = gameItem.gamePage ?: ""

                // appendEncodedPath adds its own '/' after a base path that lacks one and keeps a
                // trailing one, so a leading slash here would give "//". For example, "/games/x"
                // becomes "games/x".
                if (gameWebPath.startsWith("/")) {
                    gameWebPath = gameWebPath.drop(1)
                }

                val gameWebUri = Uri.parse(wl.url).buildUpon().appendEncodedPath(gameWebPath).build()
                val webIntent = Intent(Intent.ACTION_VIEW, gameWebUri).apply {
                    // NEW_TASK lets a non-activity context start this intent too.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }

                // A started browser leaves t.element null, so the check below reports
                // onSuccess(true), the same value as the app store path.
                if (ctx.tryStartActivity(webIntent)) {
                    // successfully started browser
                } else {
                    t.element = Exception("Can neither launch game appstore nor open '${gameWebUri}'")
                }

            } catch (e: Exception) {
                t.element = e
            }

            // Every path that does not return early ends here, so exactly one listener method is
            // called.
            if (t.element != null) {
                listener.onFailure(t.element)
            } else {
                listener.onSuccess(true)
            }
        }
    }

    /**
     * Activity-bound calls run in its lifecycleScope, so destroying that activity cancels pending
     * work and the listener is never called. Any other context gets a new main-thread scope that
     * nothing cancels. In both cases listener callbacks run on the main thread.
     */
    private fun getCoroutineScope(ctx: Context): CoroutineScope {
        return if (ctx is AppCompatActivity) {
            ctx.lifecycleScope
        } else {
            // This scope is not stored anywhere, so its work is never cancelled and it outlives
            // the caller.
            CoroutineScope(Dispatchers.Main)
        }
    }
}

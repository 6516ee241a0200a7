/*
 * Repository wraps an ApiService and a Storage. The constructor writes the access key and
 * whitelabel id into storage, and every property reads its value back from storage, so storage
 * holds all of the state. Whitelabel and game-item lookups sign in with a JWT fetched from the
 * access key on each call. User, payment, data-point and quest calls use the stored OAuth token
 * instead, and refresh it first if it has expired. Those token-based calls need a whitelabel
 * loaded by loadWhitelabel or getOrLoadWhitelabel, and they throw NullPointerException without
 * one; clearLocalData wipes user, token, whitelabel and game item but keeps access key, client id
 * and locale.
 */
package com.calteria.auth.repository

import com.calteria.auth.api.ApiService
import com.calteria.auth.model.BaseStatusResp
import com.calteria.auth.model.DataPoint
import com.calteria.auth.model.DataPointModel
import com.calteria.auth.model.GameItem
import com.calteria.auth.model.PaymentInfo
import com.calteria.auth.model.QuestData
import com.calteria.auth.model.RegisterUserResp
import com.calteria.auth.model.Token
import com.calteria.auth.model.User
import com.calteria.auth.model.Whitelabel
import com.calteria.auth.util.ApiOutdatedException
import com.calteria.auth.util.Constants
import java.util.Locale
import net.swiftzer.semver.SemVer

class Repository(
    accessKey: String,
    whitelabelId: String,
    private val apiService: ApiService,
    private val storage: Storage,
) {

    /**
     * Runs on every construction, so a new Repository overwrites whatever access key and
     * whitelabel id storage held before.
     */
    init {
        storage.accessKey = accessKey
        storage.setWhitelabelId(whitelabelId)
    }

    private val accessKey: String
        get() {
            return storage.accessKey
        }

    private val whitelabelId: String
        get() {
            return storage.getWhitelabelId()
        }

    var token: Token?
        get() {
            return storage.getToken()
        }
        private set(value) {
            // Assigning null deletes the stored entry rather than storing a null, so the getter
            // then returns whatever storage gives for a missing token.
            if (value != null) storage.setToken(value) else storage.removeToken()
        }

    var user: User?
        get() {
            return storage.getUser()
        }
        private set(value) {
            if (value != null) storage.setUser(value) else storage.removeUser()
        }

    var whitelabel: Whitelabel?
        get() {
            return storage.getWhitelabel()
        }
        private set(value) {
            if (value != null) storage.setWhitelabel(value) else storage.removeWhitelabel()
        }

    var clientId: String
        get() = storage.clientId
        set(clientId) {
            storage.clientId = clientId
        }

    var locale: Locale
        get() = storage.locale
        set(locale) {
            // Only the language part is checked, so a locale whose language is listed is stored
            // with its country kept, while any unlisted language falls back to plain English.
            if (Constants.SUPPORTED_LANGUAGES.contains(locale.language)) {
                storage.locale = locale
            } else {
                storage.locale = Locale.ENGLISH
            }
        }

    private suspend fun loadJwtToken(accessKey: String): String {
        return apiService.getJwtToken(accessKey).token
    }

    suspend fun loadWhitelabel(): Whitelabel {
        val whitelabelId = this@Repository.whitelabelId
        // Matches on slug against the full list; besides this NullPointerException,
        // loadWhitelabels can throw ApiOutdatedException before any matching happens.
        val whitelabel = loadWhitelabels().firstOrNull { it.slug == whitelabelId }
            ?: throw NullPointerException("The whitelabel '$whitelabelId' does not exist.")
        this.whitelabel = whitelabel
        return whitelabel
    }

    private suspend fun loadWhitelabels(): List<Whitelabel> {
        val whitelabelId = this@Repository.whitelabelId
        val jwtToken = loadJwtToken(accessKey)
        return apiService.getWhitelabels(jwtToken).also {
            // Both versions are compared as floats, e.g. a server minimum of "2.0" against a
            // client constant of "1.5" gives 1.5 < 2.0 and throws; a non-numeric string makes
            // toFloat throw NumberFormatException.
            val minVersion = it.minVersion.toFloat()
            // Fail when this client's API version is below the server's minimum
            if (Constants.API_MIN_VERSION.toFloat() < minVersion) {
                // Before throwing, the matching whitelabel's url is saved as the update URL so
                // callers catching the exception can read it from storage.
                val whitelabel = it.whitelabels.firstOrNull { whitelabel -> whitelabel.slug == whitelabelId }
                if (whitelabel != null) {
                    storage.setApiUpdateUrl(whitelabel.url)
                }
                throw ApiOutdatedException("API is outdated. Current version: ${Constants.API_MIN_VERSION}. Actual version: $minVersion.")
            }
        }.whitelabels
    }

    private suspend fun getOrRefreshToken(): Token? {
        var currentToken = token
        // A missing token returns null without a refresh; an expired one goes through
        // refreshToken, which also requires a loaded whitelabel.
        if (currentToken?.isExpired() == true) {
            currentToken = refreshToken()
        }
        return currentToken
    }

    suspend fun loadToken(code: String, grantType: String, redirectUri: String, codeVerifier: String): Token {
        // Needs a loaded whitelabel for the token endpoint and uses the stored clientId; the
        // returned token replaces the stored one.
        val tokenUrl = whitelabel?.tokenUrl ?: throw NullPointerException("The whitelabel can't be null.")
        return apiService.getToken(tokenUrl, clientId, code, grantType, redirectUri, codeVerifier).also { token = it }
    }

    /**
     * Takes tokenUrl and clientId from the caller instead of the whitelabel or storage, so it
     * works before any whitelabel is loaded.
     */
    suspend fun loadTokenByPassword(tokenUrl: String, clientId: String, username: String, password: String): Token {
        return apiService.getTokenByPassword(tokenUrl, clientId, login = username, password = password)
            .also { token = it }
    }

    suspend fun refreshToken(): Token {
        val token = token ?: throw NullPointerException("The token can't be null.")
        val whitelabel = whitelabel ?: throw NullPointerException("The whitelabel can't be null.")
        val tokenUrl = whitelabel.tokenUrl
        val refreshToken = token.refreshToken
        // The refresh token comes from the stored token, and the response overwrites it in
        // storage.
        return apiService.refreshToken(tokenUrl, clientId, refreshToken = refreshToken).also { this.token = it }
    }

    private fun removeToken() {
        storage.removeToken()
    }

    private fun removeUser() {
        storage.removeUser()
    }

    suspend fun loadUser(profileUrl: String? = null): User {
        val token = getOrRefreshToken() ?: throw NullPointerException("The token can't be null.")
        // An explicit profileUrl wins, so the whitelabel is only required when the caller passes
        // none.
        val url = profileUrl ?: whitelabel?.profileUrl ?: throw NullPointerException("The whitelabel can't be null.")
        return apiService.getUser(url, "Bearer ${token.accessToken}").also { user = it.user }.user
    }

    suspend fun registerUser(
        clientId: String,
        clientSecret: String,
        username: String,
        password: String,
        email: String,
        checkTermsOfUse: Boolean,
    ): RegisterUserResp {
        // password fills two consecutive parameters of ApiService.registerUser; the response is
        // returned without storing any token or user.
        return apiService.registerUser(
            clientId, clientSecret, username, password, password, email, checkTermsOfUse
        )
    }

    suspend fun reloadUser(): User {
        val token = getOrRefreshToken()
        val whitelabel = whitelabel
        // Unlike loadUser, this always needs the stored whitelabel because it takes the profile
        // URL from it.
        if (token == null || whitelabel == null) {
            throw NullPointerException("The token and/or whitelabel can't be null.")
        }
        return apiService
            .getUser(whitelabel.profileUrl, "Bearer ${token.accessToken}")
            .also { user = it.user }
            .user
    }

    private fun removeWhitelabel() {
        storage.removeWhitelabel()
    }

    private fun removeGameItem() {
        storage.removeGameItem()
    }

    suspend fun getOrLoadWhitelabel(): Whitelabel {
        // A stored whitelabel is returned without any network call, so the API version check in
        // loadWhitelabels only runs when nothing is cached.
        return storage.getWhitelabel() ?: loadWhitelabel()
    }

    fun clearLocalData() {
        removeUser()
        removeToken()
        removeWhitelabel()
        removeGameItem()
    }

    suspend fun proceedPayment(paymentId: String, amount: Int?): BaseStatusResp {
        val token = getOrRefreshToken() ?: throw NullPointerException("The token can't be null.")
        val whitelabel = whitelabel ?: throw NullPointerException("Whitelabel can't be null.")
        // The payments path is appended directly to the whitelabel's base url.
        val paymentsUrl = whitelabel.url + "/api/v1/payments"
        val authorization = "Bearer ${token.accessToken}"
        return apiService.proceedPayment(paymentsUrl, authorization, paymentId, amount)
    }

    suspend fun addDataPoints(dataPoints: List<DataPoint>): BaseStatusResp {
        val token = getOrRefreshToken() ?: throw NullPointerException("The token can't be null.")
        val whitelabel = whitelabel ?: throw NullPointerException("Whitelabel can't be null.")
        val dataPointsUrl = whitelabel.url + "/api/v1/me/data_point_collection"
        val authorization = "Bearer ${token.accessToken}"
        val dataPointsParams = DataPointModel(dataPoints)
        return apiService.addDataPoints(dataPointsUrl, authorization, dataPointsParams)
    }

    suspend fun getCurrentQuestData(): QuestData {
        val token = getOrRefreshToken() ?: throw NullPointerException("The token can't be null.")
        val whitelabel = whitelabel ?: throw NullPointerException("Whitelabel can't be null.")
        val questUrl = whitelabel.url + Constants.QUEST_ENDPOINT
        val authorization = "Bearer ${token.accessToken}"
        return apiService.getCurrentQuestData(questUrl, authorization)
    }

    suspend fun getPaymentInfo(paymentId: String): PaymentInfo {
        val token = getOrRefreshToken() ?: throw NullPointerException("The token can't be null.")
        val whitelabel = whitelabel ?: throw NullPointerException("Whitelabel can't be null.")
        // PAYMENT_INFO_ENDPOINT is a format template into which paymentId is substituted before
        // appending to the base url.
        val paymentsUrl = whitelabel.url + String.format(Constants.PAYMENT_INFO_ENDPOINT, paymentId)
        val authorization = "Bearer ${token.accessToken}"
        return apiService.getPaymentInfo(paymentsUrl, authorization)
    }

    suspend fun hasUpdate(appId: String, currentVersionName: String): Boolean {
        val gameItem = getOrLoadGameItem(appId)
        // Returns false when no game item is found or it has no rawVersionCode; otherwise both
        // strings must parse as semantic versions or SemVer.parse throws.
        val versionCodeRaw = gameItem?.rawVersionCode ?: return false
        val appVersion = SemVer.parse(currentVersionName)
        val versionCode = SemVer.parse(versionCodeRaw)
        // For example, an item version of "1.3.0" against a current "1.2.0" gives true, while
        // equal versions give false.
        return versionCode > appVersion
    }

    suspend fun getOrLoadGameItem(appId: String): GameItem? {
        // The stored game item takes precedence; the network is queried only when storage has
        // none.
        return storage.getGameItem() ?: loadGameItem(appId)
    }

    private suspend fun loadGameItem(appId: String): GameItem? {
        // When no item matches appId, nothing is stored and null is returned, so the next call
        // fetches the list again.
        val gameItem = getGameItems().firstOrNull { it.appId == appId }
        if (gameItem != null) {
            setGameItem(gameItem)
        }
        return gameItem
    }

    private fun setGameItem(gameItem: GameItem) {
        storage.setGameItem(gameItem)
    }

    private suspend fun getGameItems(): List<GameItem> {
        // A fresh JWT is requested on every call, and getOrLoadWhitelabel may request another if
        // the whitelabel is not yet stored.
        val jwtToken = loadJwtToken(accessKey)
        val whitelabel = getOrLoadWhitelabel()
        val itemsUrl = whitelabel.url + Constants.GAME_ITEMS_ENDPOINT
        return apiService.getGameItems(itemsUrl, jwtToken).items
    }
}

/*
 * Persists session and configuration values in one SharedPreferences instance, one key per value.
 * Model objects (user, token, whitelabel, game item) are stored as JSON strings encoded and
 * decoded with InjectorUtil.myJson, and plain strings are stored as they are. Every write goes
 * through apply(), so the in-memory preferences change at once while the disk write happens
 * asynchronously. Getters return null or a fixed default when a key is absent.
 */
package com.calteria.auth.repository

import android.content.SharedPreferences
import com.calteria.auth.model.GameItem
import com.calteria.auth.model.Token
import com.calteria.auth.model.User
import com.calteria.auth.model.Whitelabel
import com.calteria.auth.util.InjectorUtil
import java.util.Locale
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class Storage(private val prefs: SharedPreferences) {
  companion object {
    private const val PREF_USER = "com_calteria_sdk_pref_user"
    private const val PREF_TOKEN = "com_calteria_sdk_pref_token"
    private const val PREF_LOCALE = "com_calteria_sdk_pref_locale"
    private const val PREF_WHITELABEL = "com_calteria_sdk_pref_whitelabel"
    private const val PREF_CLIENT_ID = "com_calteria_sdk_pref_client_id"
    private const val PREF_API_UPDATE_URL = "com_calteria_sdk_pref_api_update_url"
    private const val PREF_API_ACCESS_KEY = "com_calteria_sdk_pref_api_access_key"
    private const val PREF_API_WHITELABEL_ID = "com_calteria_sdk_pref_api_whitelabel_id"
    private const val PREF_GAME_ITEM = "com_calteria_sdk_pref_game_item"
  }

  fun setUser(user: User) {
    prefs.edit().putString(PREF_USER, InjectorUtil.myJson.encodeToString(user)).apply()
  }

  fun getUser(): User? {
    // Returns null when nothing is stored; a stored string that is not valid JSON for User makes
    // decodeFromString throw instead.
    return prefs.getString(PREF_USER, null)?.let { InjectorUtil.myJson.decodeFromString<User>(it) }
  }

  fun removeUser() {
    prefs.edit().remove(PREF_USER).apply()
  }

  fun setToken(token: Token) {
    prefs.edit().putString(PREF_TOKEN, InjectorUtil.myJson.encodeToString(token)).apply()
  }

  fun getToken(): Token? {
    return prefs.getString(PREF_TOKEN, null)?.let { InjectorUtil.myJson.decodeFromString<Token>(it) }
  }

  fun removeToken() {
    prefs.edit().remove(PREF_TOKEN).apply()
  }

  /**
   * Only the language code is stored, so country and variant are lost: setting Locale("pt", "BR")
   * reads back as Locale("pt"). With no stored value the getter yields Locale.ENGLISH.
   */
  var locale: Locale
    get() = prefs.getString(PREF_LOCALE, null)?.let { Locale(it) } ?: Locale.ENGLISH
    set(value) = prefs.edit().putString(PREF_LOCALE, value.language).apply()

  fun setWhitelabel(whitelabel: Whitelabel) {
    prefs.edit().putString(PREF_WHITELABEL, InjectorUtil.myJson.encodeToString(whitelabel)).apply()
  }

  fun getWhitelabel(): Whitelabel? {
    return prefs.getString(PREF_WHITELABEL, null)
        ?.let { InjectorUtil.myJson.decodeFromString<Whitelabel>(it) }
  }

  fun removeWhitelabel() = prefs.edit().remove(PREF_WHITELABEL).apply()

  /**
   * Reads "" until a value is set; the non-null default is what lets the !! hold when the key is
   * absent.
   */
  var clientId: String
    get() = prefs.getString(PREF_CLIENT_ID, "")!!
    set(value) = prefs.edit().putString(PREF_CLIENT_ID, value).apply()

  /**
   * Stays null until setApiUpdateUrl has been called, and ApiIssueDialog reads it from here.
   */
  fun getApiUpdateUrl(): String? = prefs.getString(PREF_API_UPDATE_URL, null)

  fun setApiUpdateUrl(apiUpdateUrl: String) =
      prefs.edit().putString(PREF_API_UPDATE_URL, apiUpdateUrl).apply()

  var accessKey: String
    get() = prefs.getString(PREF_API_ACCESS_KEY, "")!!
    set(value) = prefs.edit().putString(PREF_API_ACCESS_KEY, value).apply()

  /**
   * Passing null to putString removes the key, so getWhitelabelId then falls back to "calteria".
   */
  fun setWhitelabelId(whitelabelId: String?) =
      prefs.edit().putString(PREF_API_WHITELABEL_ID, whitelabelId).apply()

  fun getWhitelabelId(): String = prefs.getString(PREF_API_WHITELABEL_ID, "calteria")!!

  fun setGameItem(gameItem: GameItem) {
    prefs.edit().putString(PREF_GAME_ITEM, InjectorUtil.myJson.encodeToString(gameItem)).apply()
  }

  fun getGameItem(): GameItem? {
    return prefs.getString(PREF_GAME_ITEM, null)
        ?.let { InjectorUtil.myJson.decodeFromString<GameItem>(it) }
  }

  fun removeGameItem() {
    prefs.edit().remove(PREF_GAME_ITEM).apply()
  }
}

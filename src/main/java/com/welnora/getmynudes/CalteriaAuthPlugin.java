/*
 * Exposes the CalteriaAuth SDK to a Capacitor web layer through plugin methods that either resolve
 * the call with data or start work whose outcome arrives later as a listener event. The getters
 * read the SDK's current user, token or whitelabel and resolve with it as a Gson JSON string, so
 * the JS side must parse it again. The load, reload, refresh and payment methods resolve at once
 * and later emit one named event carrying either a payload key or an "error" key. Login, signup
 * and logout launch SDK screens whose results come back through handleOnActivityResult and go out
 * as onAuthEvent.
 */
package com.welnora.getmynudes;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.calteria.auth.CalteriaAuth;
import com.calteria.auth.OnResult;
import com.calteria.auth.model.PaymentInfo;
import com.calteria.auth.model.QuestData;
import com.calteria.auth.model.Token;
import com.calteria.auth.model.User;
import com.calteria.auth.model.Whitelabel;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.gson.Gson;

import java.util.Locale;

/**
 * Declaring both SDK request codes lets Capacitor hand those activity results to
 * handleOnActivityResult below.
 */
@CapacitorPlugin(name = "CalteriaAuth", requestCodes = {CalteriaAuth.REQUEST_CODE_AUTH, CalteriaAuth.REQUEST_CODE_LOGOUT})
public class CalteriaAuthPlugin extends Plugin {

    // region utils
    private static final String BASE_ERROR_MESSAGE = "Something went wrong";
    // endregion utils

    // region events
    private static final String ON_AUTH_EVENT = "onAuthEvent";
    // The JS side must listen for these names, because the asynchronous methods report only
    // through notifyListeners and never through the call's own resolve.
    private static final String ON_RELOAD_USER_EVENT = "onReloadUserEvent";
    private static final String ON_REFRESH_TOKEN_EVENT = "onRefreshTokenEvent";
    private static final String ON_LOAD_WHITELABEL_EVENT = "onLoadWhitelabelEvent";
    private static final String ON_PROCEED_PAYMENT_EVENT = "onProceedPaymentEvent";
    private static final String ON_CURRENT_QUEST_EVENT = "onCurrentQuestEvent";
    private static final String ON_PAYMENT_INFO_EVENT = "onPaymentInfoEvent";
    // endregion events

    private void onAuth(User user, String errorMessage) {
        // When user is non-null it wins and errorMessage is ignored; otherwise only the error
        // entry is set, and that entry is null on logout.
        JSObject response = new JSObject();
        if (user != null) {
            response.put("user", new Gson().toJson(user));
        } else {
            response.put("error", errorMessage);
        }
        notifyListeners(ON_AUTH_EVENT, response);
    }

    // region CalteriaAuth methods
    @PluginMethod
    public void init(PluginCall call) {
        String clientId = call.getString("clientId");
        // A missing clientId throws AssertionError rather than calling call.reject.
        if (clientId == null) {
            throw new AssertionError();
        }
        CalteriaAuth.init(getContext(), clientId);
        call.resolve();
    }

    @PluginMethod
    public void login(PluginCall call) {
        String languageCode = call.getString("locale");
        // Both an absent and an empty locale fall back to "en", so "pt-BR" stays Brazilian
        // Portuguese while "" becomes English.
        if (TextUtils.isEmpty(languageCode)) {
            languageCode = Locale.ENGLISH.getLanguage();
        }

        // After the fallback above languageCode is at least "en", so this check cannot fire.
        if (languageCode == null) {
            throw new AssertionError();
        }
        Locale locale = Locale.forLanguageTag(languageCode);

        // Resolving only confirms that the screen was started; the login outcome arrives later as
        // onAuthEvent.
        CalteriaAuth.login(getActivity(), locale);
        call.resolve();
    }

    @PluginMethod
    public void signup(PluginCall call) {
        String languageCode = call.getString("locale");
        // Same locale handling as login: an absent or empty value becomes "en".
        if (TextUtils.isEmpty(languageCode)) {
            languageCode = Locale.ENGLISH.getLanguage();
        }

        if (languageCode == null) {
            throw new AssertionError();
        }
        Locale locale = Locale.forLanguageTag(languageCode);

        // As with login, the signup outcome is reported later through onAuthEvent, not through
        // this resolve.
        CalteriaAuth.signup(getActivity(), locale);
        call.resolve();
    }

    @PluginMethod
    public void logout(PluginCall call) {
        // The logout result comes back under REQUEST_CODE_LOGOUT and is emitted as onAuthEvent
        // with no user.
        CalteriaAuth.logout(getActivity());
        call.resolve();
    }

    @PluginMethod
    public void getUser(PluginCall call) {
        // When no user is stored, Gson serializes null to the string "null", so JS receives "null"
        // rather than a missing key.
        User user = CalteriaAuth.getUser(getContext());
        JSObject response = new JSObject();
        response.put("user", new Gson().toJson(user));
        call.resolve(response);
    }

    @PluginMethod
    public void reloadUser(PluginCall call) {
        // The reload outcome goes only to onReloadUserEvent; the call itself resolves empty before
        // the callback runs.
        CalteriaAuth.reloadUser(getContext(), new OnResult<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // The callback carries no value, so the refreshed user is read back from
                // CalteriaAuth.
                User user = CalteriaAuth.getUser(getContext());
                JSObject response = new JSObject();
                response.put("user", new Gson().toJson(user));
                notifyListeners(ON_RELOAD_USER_EVENT, response);
            }

            @Override
            public void onFailure(Throwable throwable) {
                JSObject response = new JSObject();
                response.put("error", BASE_ERROR_MESSAGE);
                // The localized message, where there is one, replaces the default text.
                if (throwable != null && throwable.getLocalizedMessage() != null) {
                    response.put("error", throwable.getLocalizedMessage());
                }
                notifyListeners(ON_RELOAD_USER_EVENT, response);
            }
        });
        call.resolve();
    }

    @PluginMethod
    public void getToken(PluginCall call) {
        // A missing token is likewise sent as the string "null".
        Token token = CalteriaAuth.getToken(getContext());
        JSObject response = new JSObject();
        response.put("token", new Gson().toJson(token));
        call.resolve(response);
    }

    @PluginMethod
    public void refreshToken(PluginCall call) {
        CalteriaAuth.refreshToken(getContext(), new OnResult<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // As in reloadUser, the callback carries no value, so the new token is read back
                // from the SDK.
                Token token = CalteriaAuth.getToken(getContext());
                JSObject response = new JSObject();
                response.put("token", new Gson().toJson(token));
                notifyListeners(ON_REFRESH_TOKEN_EVENT, response);
            }

            @Override
            public void onFailure(Throwable throwable) {
                JSObject response = new JSObject();
                response.put("error", BASE_ERROR_MESSAGE);
                // BASE_ERROR_MESSAGE remains only when the throwable is null or has no localized
                // message.
                if (throwable != null && throwable.getLocalizedMessage() != null) {
                    response.put("error", throwable.getLocalizedMessage());
                }
                notifyListeners(ON_REFRESH_TOKEN_EVENT, response);
            }
        });
        call.resolve();
    }

    @PluginMethod
    public void getWhitelabel(PluginCall call) {
        // A missing whitelabel is likewise sent as the string "null".
        Whitelabel whitelabel = CalteriaAuth.getWhitelabel(getContext());
        JSObject response = new JSObject();
        response.put("whitelabel", new Gson().toJson(whitelabel));
        call.resolve(response);
    }

    @PluginMethod
    public void loadWhitelabel(PluginCall call) {
        CalteriaAuth.loadWhitelabel(getContext(), new OnResult<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // The loaded whitelabel is read from the SDK after success, since the callback
                // carries none.
                Whitelabel whitelabel = CalteriaAuth.getWhitelabel(getContext());
                JSObject response = new JSObject();
                response.put("whitelabel", new Gson().toJson(whitelabel));
                notifyListeners(ON_LOAD_WHITELABEL_EVENT, response);
            }

            @Override
            public void onFailure(Throwable throwable) {
                JSObject response = new JSObject();
                response.put("error", BASE_ERROR_MESSAGE);
                if (throwable != null && throwable.getLocalizedMessage() != null) {
                    response.put("error", throwable.getLocalizedMessage());
                }
                notifyListeners(ON_LOAD_WHITELABEL_EVENT, response);
            }
        });
        call.resolve();
    }

    @PluginMethod
    public void proceedPayment(PluginCall call) {
        String paymentId = call.getString("paymentId");
        // Either value is null when its key is absent and is passed through unchanged, unlike
        // loadPaymentInfo, which substitutes an empty id.
        Integer amount = call.getInt("amount");
        CalteriaAuth.proceedPayment(getContext(), paymentId, amount, new OnResult<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                JSObject response = new JSObject();
                // Success carries only a true flag under "proceedPayment"; on failure that key is
                // absent and "error" is set instead.
                response.put("proceedPayment", true);
                notifyListeners(ON_PROCEED_PAYMENT_EVENT, response);
            }

            @Override
            public void onFailure(Throwable throwable) {
                JSObject response = new JSObject();
                response.put("error", BASE_ERROR_MESSAGE);
                if (throwable != null && throwable.getLocalizedMessage() != null) {
                    response.put("error", throwable.getLocalizedMessage());
                }
                notifyListeners(ON_PROCEED_PAYMENT_EVENT, response);
            }
        });
        call.resolve();
    }

    @PluginMethod
    public void loadCurrentQuest(PluginCall call) {
        // Unlike the Void callbacks, the quest data comes straight from the callback rather than
        // being read back from the SDK.
        CalteriaAuth.loadCurrentQuest(getContext(), new OnResult<QuestData>() {
            @Override
            public void onSuccess(QuestData questData) {
                JSObject response = new JSObject();
                response.put("currentQuest", new Gson().toJson(questData));
                notifyListeners(ON_CURRENT_QUEST_EVENT, response);
            }

            @Override
            public void onFailure(Throwable throwable) {
                JSObject response = new JSObject();
                response.put("error", BASE_ERROR_MESSAGE);
                if (throwable != null && throwable.getLocalizedMessage() != null) {
                    response.put("error", throwable.getLocalizedMessage());
                }
                notifyListeners(ON_CURRENT_QUEST_EVENT, response);
            }
        });
        call.resolve();
    }

    @PluginMethod
    public void loadPaymentInfo(PluginCall call) {
        String paymentId = call.getString("paymentId");
        // A missing paymentId is sent to the SDK as an empty string rather than null.
        if (paymentId == null) {
            paymentId = "";
        }
        CalteriaAuth.loadPaymentInfo(getContext(), paymentId, new OnResult<PaymentInfo>() {
            @Override
            public void onSuccess(PaymentInfo paymentInfo) {
                JSObject response = new JSObject();
                // A null PaymentInfo would reach JS as the string "null".
                response.put("paymentInfo", new Gson().toJson(paymentInfo));
                notifyListeners(ON_PAYMENT_INFO_EVENT, response);
            }

            @Override
            public void onFailure(Throwable throwable) {
                JSObject response = new JSObject();
                response.put("error", BASE_ERROR_MESSAGE);
                if (throwable != null && throwable.getLocalizedMessage() != null) {
                    response.put("error", throwable.getLocalizedMessage());
                }
                notifyListeners(ON_PAYMENT_INFO_EVENT, response);
            }
        });
        call.resolve();
    }
    // endregion CalteriaAuth methods

    // region Activity results
    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass handling runs before any event is emitted.
        super.handleOnActivityResult(requestCode, resultCode, data);
        // Any other result code, such as RESULT_CANCELED when the user backs out, emits no
        // onAuthEvent at all.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CalteriaAuth.REQUEST_CODE_AUTH: {
                    // The user is read from the SDK after the flow, and onAuth sends the error
                    // extra only when that user is null.
                    User loggedInUser = CalteriaAuth.getUser(getContext());
                    String errorMessage = data.getStringExtra(CalteriaAuth.EXTRA_ERROR);
                    onAuth(loggedInUser, errorMessage);
                    break;
                }
                case CalteriaAuth.REQUEST_CODE_LOGOUT: {
                    // Logout passes no user and no error, so listeners recognize it by the absent
                    // "user" entry.
                    onAuth(null, null);
                    break;
                }
            }
        }
    }
    // endregion Activity results
}

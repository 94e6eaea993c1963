/*
 * Builds the requests the app sends to its server through static factory methods. Each method
 * chooses a path, GET or POST and form parameters, and returns a request object for the caller to
 * queue. A URL is the base URL plus a relative path, except an absolute URL passed to fetchUrl;
 * the base URL comes from a Context and is kept in a static field shared by all calls. get and
 * post add headers carrying the session's access token, a timestamp and a signature over the exact
 * body. Methods without a Context send an empty token.
 */
package tv.talbetro.talbetro.net;

import android.content.Context;
import android.os.Parcelable;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONObject;

import java.util.HashMap;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.SessionManager;
import tv.talbetro.talbetro.encript.Hashes;
import tv.talbetro.talbetro.encript.RsaCipher;
import tv.talbetro.talbetro.model.CardIssuer;
import tv.talbetro.talbetro.model.SignUpUser;

/**
 * Builds every request to the app's server. The server's base URL is the string setting
 * server_base_url; the paths below are relative to it. A request made with a Context is signed
 * with the session's access token.
 */
public final class RequestGenerator {

    /**
     * These values equal Volley's Request.Method.GET and Request.Method.POST, which are 0 and 1.
     */
    private static final int GET = 0;
    private static final int POST = 1;

    /**
     * The base URL read last. Methods without a Context read it from their listener when that is
     * a Context, else use this one.
     */
    private static String baseUrl;

    private RequestGenerator() {
    }

    /**
     * Refreshes baseUrl whenever owner is a Context, so any call with a Context also sets the base
     * for later calls without one. When owner is not a Context, the last stored value is used. The
     * two strings are joined as they are, with nothing added between them, so the base must end
     * with whatever separator the relative paths expect.
     */
    private static String url(Object owner, String path) {
        if (owner instanceof Context) {
            baseUrl = ((Context) owner).getString(R.string.server_base_url);
        }
        return baseUrl + path;
    }

    /**
     * Looked up each time a request is built, so a token newly stored in the session is used by
     * the next request.
     */
    private static String token(Context context) {
        return SessionManager.getInstance(context).getAccessToken();
    }

    /**
     * Takes alternating keys and values: params("a", "1", "b", null) gives {a=1, b=""}, since a
     * null value becomes the empty string. An odd count of arguments throws
     * ArrayIndexOutOfBoundsException when the missing value is read. A repeated key keeps its last
     * value, and no arguments give an empty map.
     */
    private static HashMap<String, String> params(String... keysAndValues) {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1]);
        }
        return params;
    }

    /**
     * A GET of path, signed with the session's token when a Context is given.
     */
    private static RequestHandler get(Context context, Object owner, String path, RequestHandler.ErrorListener bodyListener,
                                      RequestHandler.ResponseListener errorListener, long code) {
        // A path starting with "http" is used as the full URL, so fetchUrl can pass links from the
        // server; any other path is joined to the base URL. A GET has no body, so the signature
        // covers the empty string.
        RequestHandler handler = new RequestHandler(GET, path.startsWith("http") ? path : url(owner, path),
                bodyListener, errorListener, code);
        // With a null context the token is null, which buildAuthHeaders sends as an empty token.
        handler.setHeaders(buildAuthHeaders("", context == null ? null : token(context)));
        return handler;
    }

    /**
     * A form POST of params to path, its encoded body signed with the session's token when a
     * Context is given.
     */
    private static RequestHandler post(Context context, Object owner, String path, HashMap<String, String> params,
                                       RequestHandler.ErrorListener bodyListener, RequestHandler.ResponseListener errorListener,
                                       long code) {
        // The request is built before the headers so that its encoded body can be read back; the
        // signature is then computed over exactly those bytes.
        RequestHandler handler = new RequestHandler(POST, url(owner, path), params, bodyListener, errorListener, code);
        String body;
        try {
            // An empty map signs the empty string without asking the request for its body. Any
            // failure while getting or decoding the body is rethrown unchecked as
            // IllegalStateException, so the caller gets no request.
            body = params.isEmpty() ? "" : new String(handler.getRequest().getBody(), "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        handler.setHeaders(buildAuthHeaders(body, context == null ? null : token(context)));
        return handler;
    }

    /**
     * Headers that name the access token and sign the body: X-Signature is the HMAC-SHA1 (hex) of
     * the body keyed with the timestamp followed by the token.
     */
    public static HashMap<String, String> buildAuthHeaders(String body, String accessToken) {
        // A null token is sent as an empty X-Access-Token and adds nothing to the signing key.
        String token = accessToken == null ? "" : accessToken;
        // Whole seconds since the epoch: a clock of 1234567 ms gives "1234".
        String time = String.valueOf(System.currentTimeMillis() / 1000L);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Access-Token", token);
        headers.put("X-Timestamp", time);
        try {
            // The key is the timestamp text followed by the token: time "1234" and token "abc"
            // give the key "1234abc". The signature therefore changes each second even for the
            // same body.
            headers.put("X-Signature", Hashes.hmacSha1Hex(time + token, body));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return headers;
    }

    public static Request loginRequest(Context context, String username, String password, Response.Listener<String> listener,
                                 Response.ErrorListener errorListener) {
        // Unlike the other methods, this returns a Volley Request built with the session rather
        // than a RequestHandler. It sends the device id and the screen type along with the
        // credentials.
        SessionManager session = SessionManager.getInstance(context);
        return new SettingsMultipartRequest(POST, url(context, "login"), params("username", username,
                "password", password, "device_id", session.getDeviceId(context), "screen_type", session.getScreenType()),
                listener, errorListener, session);
    }

    public static Request getHomeData(Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A GET whose JSON body is null.
        return new JsonSettingsRequest(GET, url(context, "home"), null, listener, errorListener,
                SessionManager.getInstance(context));
    }

    /**
     * Checks the server and the stored session of a user who is already logged in.
     */
    public static RequestHandler checkSerial(Context context, RequestHandler.ErrorListener bodyListener,
                                             RequestHandler.ResponseListener errorListener, int code) {
        // The Context passed twice serves both as the source of the access token and as the owner
        // from which the base URL is refreshed.
        return get(context, context, "status", bodyListener, errorListener, code);
    }

    public static RequestHandler logOut(Context context, RequestHandler.ErrorListener bodyListener,
                                        RequestHandler.ResponseListener errorListener, int code) {
        // params() with no arguments gives an empty map, so the signature covers the empty string.
        return post(context, context, "logout", params(), bodyListener, errorListener, code);
    }

    public static RequestHandler getCustomerPackageDetail(Context context, RequestHandler.ErrorListener bodyListener,
                                                          RequestHandler.ResponseListener errorListener, long code) {
        return get(context, context, "customer/package", bodyListener, errorListener, code);
    }

    /**
     * Reports the state of one download to the server.
     */
    public static RequestHandler updateDownloadState(Context context, long downloadId, int status,
                                                     RequestHandler.ErrorListener bodyListener,
                                                     RequestHandler.ResponseListener errorListener, int code) {
        // Both numbers go as decimal text: downloadId 42 and status 3 give download_id=42 and
        // status=3.
        return post(context, context, "downloads/state", params("download_id", String.valueOf(downloadId),
                "status", String.valueOf(status)), bodyListener, errorListener, code);
    }

    /**
     * Reports the state of one download, as updateDownloadState does.
     */
    public static RequestHandler updateFcmReadState(Context context, long downloadId, int status,
                                                    RequestHandler.ErrorListener bodyListener,
                                                    RequestHandler.ResponseListener errorListener, int code) {
        // Java picks this overload when the second argument is a long rather than a String. It
        // posts to downloads/state, not to messages/status.
        return updateDownloadState(context, downloadId, status, bodyListener, errorListener, code);
    }

    /**
     * Reports the read or deleted status of one message; the server answers "true".
     */
    public static RequestHandler updateFcmReadState(Context context, String fcmToken, long messageId, int status,
                                                    RequestHandler.ErrorListener bodyListener,
                                                    RequestHandler.ResponseListener errorListener) {
        // This overload takes no request code, and 0 is always passed.
        return post(context, context, "messages/status", params("fcm_token", fcmToken,
                "message_id", String.valueOf(messageId), "status", String.valueOf(status)), bodyListener, errorListener, 0);
    }

    public static RequestHandler getDownloadLimit(Context context, RequestHandler.ErrorListener bodyListener,
                                                  RequestHandler.ResponseListener errorListener, int code) {
        return get(context, context, "downloads/limit", bodyListener, errorListener, code);
    }

    /**
     * Asks which of the given server download ids (comma separated) are still valid.
     */
    public static RequestHandler validateDownloads(Context context, String downloadIds,
                                                   RequestHandler.ErrorListener bodyListener,
                                                   RequestHandler.ResponseListener errorListener, int code) {
        // downloadIds is sent as one string; a null value goes as an empty one.
        return post(context, context, "downloads/validate", params("download_ids", downloadIds), bodyListener,
                errorListener, code);
    }

    /**
     * Fetches the messages sent to the device with the given FCM token.
     */
    public static RequestHandler registerFcm(Context context, String fcmToken, RequestHandler.ErrorListener bodyListener,
                                             RequestHandler.ResponseListener errorListener) {
        // Posts only the token to messages, with a fixed request code of 0.
        return post(context, context, "messages", params("fcm_token", fcmToken), bodyListener, errorListener, 0);
    }

    /**
     * Registers the device's FCM token; the server answers "true".
     */
    public static RequestHandler updateDeviceFcm(Context context, String fcmToken,
                                                 RequestHandler.ErrorListener bodyListener,
                                                 RequestHandler.ResponseListener errorListener) {
        // Sends the same parameter as registerFcm but to the fcm path.
        return post(context, context, "fcm", params("fcm_token", fcmToken), bodyListener, errorListener, 0);
    }

    /**
     * Tells the server that this device still plays a live stream with the given token.
     */
    public static RequestHandler pingLive(String accessToken, String deviceId, String screenType,
                                          RequestHandler.ErrorListener bodyListener,
                                          RequestHandler.ResponseListener errorListener, int code) {
        // Passes no Context, so the token travels in the form body while the X-Access-Token header
        // is empty. The base URL comes from bodyListener when that is a Context, else from the
        // last stored value.
        return post(null, bodyListener, "live/ping", params("token", accessToken, "device_id", deviceId,
                "screen_type", screenType), bodyListener, errorListener, code);
    }

    /**
     * Gets a new access token for the device that logged in.
     */
    public static RequestHandler verifyLoginDevice(String deviceId, String screenType,
                                                   RequestHandler.ErrorListener bodyListener,
                                                   RequestHandler.ResponseListener errorListener, int code) {
        // Signed with an empty token header; the base URL is found as in pingLive.
        return post(null, bodyListener, "token/device", params("device_id", deviceId, "screen_type", screenType),
                bodyListener, errorListener, code);
    }

    public static RequestHandler updateLoginLog(Context context, String loginLogId,
                                                RequestHandler.ErrorListener bodyListener,
                                                RequestHandler.ResponseListener errorListener, int code) {
        // loginLogId is sent as given under login_log_id.
        return post(context, context, "login-log", params("login_log_id", loginLogId), bodyListener, errorListener,
                code);
    }

    /**
     * Live and catch-up streams of a channel on a date (yyyy-MM-dd).
     */
    public static RequestHandler getVodDrmList(Context context, int channelId, String date,
                                               RequestHandler.ErrorListener bodyListener,
                                               RequestHandler.ResponseListener errorListener, int code) {
        // channelId goes as decimal text; date is sent as given, and a null date becomes an empty
        // value.
        return post(context, context, "channels/vod", params("channel_id", String.valueOf(channelId), "date", date),
                bodyListener, errorListener, code);
    }

    /**
     * A signed GET of a URL the server handed out, such as a token URL.
     */
    public static RequestHandler fetchUrl(Context context, String url, RequestHandler.ErrorListener bodyListener,
                                          RequestHandler.ResponseListener errorListener, long code) {
        // url may be absolute, because get uses any path that starts with "http" as it is.
        return get(context, context, url, bodyListener, errorListener, code);
    }

    /**
     * Gets a new access token before a download.
     */
    public static RequestHandler verifyLogin(Context context, RequestHandler.ErrorListener bodyListener,
                                             RequestHandler.ResponseListener errorListener, int code) {
        // A GET, so the signature covers an empty body.
        return get(context, context, "token/download", bodyListener, errorListener, code);
    }

    /**
     * Creates a protected download of a VOD item.
     */
    public static RequestHandler getDownloadUrl(Context context, int vodId, int type,
                                                RequestHandler.ErrorListener bodyListener,
                                                RequestHandler.ResponseListener errorListener, int code) {
        // Shares downloads/create with getDownloadUrlById; only drm differs, "1" here and "0"
        // there.
        return post(context, context, "downloads/create", params("vod_id", String.valueOf(vodId),
                "type", String.valueOf(type), "drm", "1"), bodyListener, errorListener, code);
    }

    /**
     * Creates a download of a VOD item without DRM.
     */
    public static RequestHandler getDownloadUrlById(Context context, int vodId, int type,
                                                    RequestHandler.ErrorListener bodyListener,
                                                    RequestHandler.ResponseListener errorListener, int code) {
        return post(context, context, "downloads/create", params("vod_id", String.valueOf(vodId),
                "type", String.valueOf(type), "drm", "0"), bodyListener, errorListener, code);
    }

    /**
     * Adds a programme to the favourites, or removes it.
     */
    public static RequestHandler setVodFavorite(Context context, int vodId, boolean favorite,
                                                RequestHandler.ErrorListener bodyListener,
                                                RequestHandler.ResponseListener errorListener, int code) {
        // Shares the favorites path with setChannelFavorite. The key, vod_id or channel_id, tells
        // the two apart, and favorite goes as "1" or "0".
        return post(context, context, "favorites", params("vod_id", String.valueOf(vodId), "favorite",
                favorite ? "1" : "0"), bodyListener, errorListener, code);
    }

    /**
     * Adds a channel to the favourites, or removes it.
     */
    public static RequestHandler setChannelFavorite(Context context, int channelId, boolean favorite,
                                                    RequestHandler.ErrorListener bodyListener,
                                                    RequestHandler.ResponseListener errorListener, int code) {
        return post(context, context, "favorites", params("channel_id", String.valueOf(channelId), "favorite",
                favorite ? "1" : "0"), bodyListener, errorListener, code);
    }

    public static RequestHandler getChannelList(Context context, RequestHandler.ErrorListener bodyListener,
                                                RequestHandler.ResponseListener errorListener, int code) {
        return get(context, context, "channels", bodyListener, errorListener, code);
    }

    public static RequestHandler getRadio(Context context, RequestHandler.ErrorListener bodyListener,
                                          RequestHandler.ResponseListener errorListener) {
        return get(context, context, "radio", bodyListener, errorListener, 0);
    }

    /**
     * Movies of a cast or crew member; the server answers a JSON array.
     */
    public static RequestHandler getCastCrewRelatedMovies(Context context, int castId, int castCrewId,
                                                          RequestHandler.ErrorListener bodyListener,
                                                          RequestHandler.ResponseListener errorListener) {
        // Both ids go as decimal text, and the request code is fixed at 0.
        return post(context, context, "cast/movies", params("cast_id", String.valueOf(castId),
                "cast_crew_id", String.valueOf(castCrewId)), bodyListener, errorListener, 0);
    }

    public static RequestHandler getContact(Context context, RequestHandler.ErrorListener bodyListener,
                                            RequestHandler.ResponseListener errorListener) {
        return get(context, context, "contacts", bodyListener, errorListener, 0);
    }

    /**
     * Films grouped by genre, with the language categories.
     */
    public static RequestHandler getMovies(Context context, RequestHandler.ErrorListener bodyListener,
                                           RequestHandler.ResponseListener errorListener) {
        return get(context, context, "movies", bodyListener, errorListener, 0);
    }

    /**
     * The cast and the related films of a film; the body comes back under request code 1.
     */
    public static RequestHandler getMovieDetails(Context context, int movieId, RequestHandler.ErrorListener bodyListener,
                                                 RequestHandler.ResponseListener errorListener) {
        // The code 1 is fixed, so the listeners see code 1 for every call of this method.
        return post(context, context, "movies/details", params("movie_id", String.valueOf(movieId)), bodyListener,
                errorListener, 1);
    }

    /**
     * The customer's profile, under data.contacts.
     */
    public static RequestHandler getCustomerDetails(Context context, RequestHandler.ErrorListener bodyListener,
                                                    RequestHandler.ResponseListener errorListener, int code) {
        return get(context, context, "profile", bodyListener, errorListener, code);
    }

    public static RequestHandler getDocumentary(Context context, RequestHandler.ErrorListener bodyListener,
                                                RequestHandler.ResponseListener errorListener) {
        return get(context, context, "documentaries", bodyListener, errorListener, 0);
    }

    public static RequestHandler getSong(Context context, RequestHandler.ErrorListener bodyListener,
                                         RequestHandler.ResponseListener errorListener) {
        return get(context, context, "songs", bodyListener, errorListener, 0);
    }

    /**
     * Gets a new access token for the stream of an episode after the old one expired.
     */
    public static RequestHandler create(Context context, RequestHandler.ErrorListener bodyListener,
                                        RequestHandler.ResponseListener errorListener, long episodeId) {
        // episodeId is both sent and used as the request code, so the listener can tell which
        // episode a token belongs to.
        return post(context, context, "token/refresh", params("episode_id", String.valueOf(episodeId)), bodyListener,
                errorListener, episodeId);
    }

    public static RequestHandler getBitrateSetting(Context context, RequestHandler.ErrorListener bodyListener,
                                                   RequestHandler.ResponseListener errorListener, int code) {
        return get(context, context, "settings/bitrate", bodyListener, errorListener, code);
    }

    public static RequestHandler setBitrate(Context context, int bitrate, RequestHandler.ErrorListener bodyListener,
                                            RequestHandler.ResponseListener errorListener, int code) {
        // bitrate goes as decimal text under live_bit_rate; this POSTs to the same path that
        // getBitrateSetting reads with GET.
        return post(context, context, "settings/bitrate", params("live_bit_rate", String.valueOf(bitrate)),
                bodyListener, errorListener, code);
    }

    public static RequestHandler getCardPaymentMethods(Context context, RequestHandler.ErrorListener bodyListener,
                                                       RequestHandler.ResponseListener errorListener, long code) {
        return get(context, context, "payment/cards", bodyListener, errorListener, code);
    }

    private static HashMap<String, String> userParams(SignUpUser user) {
        // Reads mobileNumber and countryCode, which SignUpUser.update sets. update must therefore
        // have run after countryId was chosen, or these go as empty values. Nulls become empty
        // strings, and autoUpgrade goes as "1" or "0".
        return params("first_name", user.firstName, "last_name", user.lastName, "email", user.email,
                "mobile", user.mobileNumber, "country_code", user.countryCode, "postal_code", user.postalCode,
                "country_id", user.countryId, "lang_id", user.languageId, "package_id", user.packageId,
                "subscription_id", user.subscriptionId, "auto_upgrade", user.autoUpgrade ? "1" : "0");
    }

    private static HashMap<String, String> cardParams(HashMap<String, String> params, CardIssuer issuer, int cardType,
                                                      String number, String expiry, String cvc, String nameOnCard) {
        // Adds to the map it is given and returns that same map, so the user or token fields stay
        // in it. Number, expiry and CVC are encrypted first, and none of them may be null, because
        // encrypt calls getBytes on each. A null nameOnCard goes as an empty value, and issuer
        // must not be null.
        params.putAll(params("card_issuer_id", String.valueOf(issuer.id), "card_type", String.valueOf(cardType),
                "card_number", encrypt(number), "card_expiry", encrypt(expiry), "card_cvc", encrypt(cvc),
                "name_on_card", nameOnCard));
        return params;
    }

    /**
     * Encrypts a card field with the server's RSA public key, as Base64 text.
     */
    private static String encrypt(String value) {
        try {
            // The UTF-8 bytes are encrypted and the result is written as Base64 without line
            // breaks, so it fits in one form value. Any failure becomes an IllegalStateException.
            return Base64.encodeToString(RsaCipher.encryptWithPublicKey(value.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs up the user and pays for the subscription by card.
     */
    public static RequestHandler registerWithCard(Context context, SignUpUser user, CardIssuer issuer, int cardType,
                                                  String number, String expiry, String cvc, String nameOnCard,
                                                  RequestHandler.ErrorListener bodyListener,
                                                  RequestHandler.ResponseListener errorListener, int code) {
        // The map from userParams is extended with the card fields before post encodes and signs
        // it.
        return post(context, context, "register/card", cardParams(userParams(user), issuer, cardType, number, expiry,
                cvc, nameOnCard), bodyListener, errorListener, code);
    }

    /**
     * Signs up the user and pays for the subscription with a scratch card.
     */
    public static RequestHandler registerWithScratchCode(Context context, SignUpUser user, String scratchCode,
                                                         RequestHandler.ErrorListener bodyListener,
                                                         RequestHandler.ResponseListener errorListener, int code) {
        HashMap<String, String> params = userParams(user);
        // Added straight to the map rather than through params, so a null code stays null instead
        // of becoming an empty string.
        params.put("scratch_code", scratchCode);
        return post(context, context, "register/scratch", params, bodyListener, errorListener, code);
    }

    /**
     * A renewal token for the logged-in user.
     */
    public static RequestHandler getLoginToken(Context context, RequestHandler.ErrorListener bodyListener,
                                               RequestHandler.ResponseListener errorListener, int code) {
        return get(context, context, "token/renew", bodyListener, errorListener, code);
    }

    /**
     * A renewal token for the given credentials; the account may have expired.
     */
    public static RequestHandler requestSignIn(Context context, String username, String password,
                                               RequestHandler.ErrorListener bodyListener,
                                               RequestHandler.ResponseListener errorListener, int code) {
        // The credentials go in the form body; the header still carries whatever token the session
        // holds.
        return post(context, context, "token/sign-in", params("username", username, "password", password),
                bodyListener, errorListener, code);
    }

    public static RequestHandler getRenewData(Context context, String token, RequestHandler.ErrorListener bodyListener,
                                              RequestHandler.ResponseListener errorListener, int code) {
        // token goes in the form body, separate from the session token in the header.
        return post(context, context, "renew/quote", params("token", token), bodyListener, errorListener, code);
    }

    public static RequestHandler renewWithScratchCode(Context context, String token, String scratchCode,
                                                      RequestHandler.ErrorListener bodyListener,
                                                      RequestHandler.ResponseListener errorListener, int code) {
        return post(context, context, "renew/scratch", params("token", token, "scratch_code", scratchCode),
                bodyListener, errorListener, code);
    }

    public static RequestHandler renewWithCard(Context context, String token, Parcelable issuer, int cardType,
                                               String number, String expiry, String cvc, String nameOnCard,
                                               RequestHandler.ErrorListener bodyListener,
                                               RequestHandler.ResponseListener errorListener, int code) {
        // issuer is cast to CardIssuer, so any other Parcelable throws ClassCastException before
        // the request is built.
        return post(context, context, "renew/card", cardParams(params("token", token), (CardIssuer) issuer, cardType,
                number, expiry, cvc, nameOnCard), bodyListener, errorListener, code);
    }

    /**
     * Saves the profile; the server answers "true".
     */
    public static RequestHandler updateCustomerDetails(Context context, String firstName, String lastName,
                                                       String houseNo, String street, String city, String state,
                                                       String postCode, String phone, String email,
                                                       RequestHandler.ErrorListener bodyListener,
                                                       RequestHandler.ResponseListener errorListener) {
        // Each argument goes under its own form key, and null ones go as empty values.
        return post(context, context, "profile", params("first_name", firstName, "last_name", lastName,
                "home_no", houseNo, "street", street, "city", city, "state", state, "postcode", postCode,
                "telephone_no", phone, "email", email), bodyListener, errorListener, 0);
    }

    public static RequestHandler getDownloadHistory(Context context, RequestHandler.ErrorListener bodyListener,
                                                    RequestHandler.ResponseListener errorListener) {
        // Asks for the first page, 0, of the history.
        return getHistoryById(context, 0, bodyListener, errorListener);
    }

    /**
     * One page (from 0) of the download history.
     */
    public static RequestHandler getHistoryById(Context context, int page, RequestHandler.ErrorListener bodyListener,
                                                RequestHandler.ResponseListener errorListener) {
        // page goes as decimal text; 0 is the first page.
        return post(context, context, "downloads/history", params("page", String.valueOf(page)), bodyListener,
                errorListener, 0);
    }

    public static RequestHandler validateMobile(String countryCode, String mobile,
                                                RequestHandler.ErrorListener bodyListener,
                                                RequestHandler.ResponseListener errorListener, int code) {
        // Passes no Context, so the token header is empty. The base URL comes from bodyListener
        // when that is a Context, else from the last stored value, which an earlier call must have
        // set.
        return post(null, bodyListener, "signup/mobile", params("country_code", countryCode, "mobile", mobile),
                bodyListener, errorListener, code);
    }

    public static RequestHandler validateEmail(String email, RequestHandler.ErrorListener bodyListener,
                                               RequestHandler.ResponseListener errorListener, int code) {
        // Like validateMobile, this passes no Context.
        return post(null, bodyListener, "signup/email", params("email", email), bodyListener, errorListener, code);
    }

    /**
     * Asks the server to text a one-time code to the mobile number.
     */
    public static RequestHandler requestOtp(Context context, String countryCode, String mobile,
                                            RequestHandler.ErrorListener bodyListener,
                                            RequestHandler.ResponseListener errorListener, int code) {
        // requestOtp, requestOtpResend and verifyOtp take a Context and send the session's token,
        // unlike the sign-up checks that take none.
        return post(context, context, "otp/send", params("country_code", countryCode, "mobile", mobile),
                bodyListener, errorListener, code);
    }

    /**
     * Asks the server to text a new one-time code.
     */
    public static RequestHandler requestOtpResend(Context context, String countryCode, String mobile,
                                                  RequestHandler.ErrorListener bodyListener,
                                                  RequestHandler.ResponseListener errorListener, int code) {
        return post(context, context, "otp/resend", params("country_code", countryCode, "mobile", mobile),
                bodyListener, errorListener, code);
    }

    public static RequestHandler verifyOtp(Context context, String mobile, String otp,
                                           RequestHandler.ErrorListener bodyListener,
                                           RequestHandler.ResponseListener errorListener, int code) {
        // The mobile is sent without a country code.
        return post(context, context, "otp/verify", params("mobile", mobile, "code", otp), bodyListener,
                errorListener, code);
    }

    public static RequestHandler getPackageCountries(RequestHandler.ErrorListener bodyListener,
                                                     RequestHandler.ResponseListener errorListener, int code) {
        // A GET with no Context, so it is signed over an empty body with an empty token.
        return get(null, bodyListener, "signup/countries", bodyListener, errorListener, code);
    }

    public static RequestHandler getPackageLangs(String countryId, RequestHandler.ErrorListener bodyListener,
                                                 RequestHandler.ResponseListener errorListener, int code) {
        // countryId is sent as given, and a null value goes as empty.
        return post(null, bodyListener, "signup/languages", params("country_id", countryId), bodyListener,
                errorListener, code);
    }

    public static RequestHandler getPackages(String countryId, String langId, RequestHandler.ErrorListener bodyListener,
                                             RequestHandler.ResponseListener errorListener, int code) {
        return post(null, bodyListener, "signup/packages", params("country_id", countryId, "lang_id", langId),
                bodyListener, errorListener, code);
    }

    public static RequestHandler getPackageSubs(String countryId, String langId, String packageId,
                                                RequestHandler.ErrorListener bodyListener,
                                                RequestHandler.ResponseListener errorListener, int code) {
        // The three sign-up choices, country, language and package, are sent together, and each
        // null goes as empty.
        return post(null, bodyListener, "signup/subscriptions", params("country_id", countryId, "lang_id", langId,
                "package_id", packageId), bodyListener, errorListener, code);
    }
}

/*
 * Runs one login request at a time through the shared request manager and turns the XML reply into
 * an external id and a key map, which it caches and passes to registered account listeners.
 * requestLogin registers an inner request listener and remembers the returned request id. The
 * callbacks ignore other ids, unregister themselves and clear the id, which allows the next login.
 * Parse failures and request errors both reach listeners through the error callback.
 */
package com.cytavex.hss;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.hss.xml.LoginHandler;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class HSSAccountManager {

    /**
     * One instance is reused for every login; it is registered for each request and unregistered
     * when that request ends.
     */
    private AccountRequestListener requestListener = new AccountRequestListener();

    /**
     * -1 means no login is in flight; any other value is the id returned by addServiceRequest.
     */
    private int pendingRequestId = -1;
    private String externalId = null;
    private HashMap<String, String> keys = null;

    public final static int LOGIN_ERROR_OTHER = 1;
    public final static int LOGIN_ERROR_HSS = LOGIN_ERROR_OTHER + 1;
    /**
     * LOGIN_ERROR_HSS works out to 2 and reports request and parse errors; this code reports a
     * non-zero response status.
     */
    public final static int LOGIN_WRONG_CREDENTIALS = 10;

    /**
     * Keyed by the listener itself, so it acts as a set: registering the same listener twice keeps
     * one entry.
     */
    private HashMap<HSSAccountListener, HSSAccountListener> listeners = new HashMap<HSSAccountListener,HSSAccountListener>();

    private static HSSAccountManager instance = null;

    private HSSRequestManager requestManager = null;

    private HSSAccountManager()
    {
        requestManager = HSSRequestManager.getInstance();
    }

    /**
     * Turns off external general entities, external parameter entities and external DTD loading; a
     * feature the implementation rejects is skipped and the parser is built anyway.
     */
    private static SAXParser newSAXParser() throws ParserConfigurationException, SAXException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : features)
        {
            try {
                factory.setFeature(feature, false);
            } catch (Exception e) {
                // feature not recognized by this parser implementation
            }
        }
        return factory.newSAXParser();
    }

    /**
     * Created lazily on the first call, with no locking.
     */
    static HSSAccountManager getInstance()
    {
        if( instance == null )
            instance = new HSSAccountManager();
        return instance;
    }

    public void requestLogin()
    {
        // Sends null for both credentials, which go into the headers map as null values.
        requestLogin(null, null);
    }

    public void requestLogin( String user, String password )
    {
        // Calling again before the reply or error arrives throws instead of starting a second
        // request.
        if(pendingRequestId >= 0 )
            throw new IllegalStateException("A login request is already in progress");
        requestManager.registerListener(requestListener);
        HSSRequestManager rm = requestManager;
        new XmlRequestBuilder();
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("login", user);
        headers.put("password", password);
        // The callbacks compare incoming ids against this stored value.
        pendingRequestId = rm.addServiceRequest("login",
                null,
                XmlRequestBuilder.buildRequestXml("login", null, headers),
                null);


    }

    public String getI()
    {
        return HSSAuthentManager.getInstance().getInstallId();
    }

    public String getExternalI()
    {
        return externalId;
    }

    public HashMap<String, String> getKeys()
    {
        return keys;
    }

    /**
     * Only the install id is cleared; the cached keys and external id stay, and no listener is
     * called.
     */
    public void logout()
    {
        HSSAuthentManager.getInstance().clearInstallId();
    }

    public void registerListener(HSSAccountListener listener)
    {
        listeners.put(listener, listener);
    }

    public void unregisterListener(HSSAccountListener listener)
    {
        listeners.remove(listener);
    }

    private final class AccountRequestListener implements HSSRequestListener {
        @Override
        public final void onHSSRequestComplete(int request_id, byte[] response, String requestName) {
            // Replies for other request ids leave this manager unchanged.
            if( pendingRequestId == request_id )
            {
                requestManager.unregisterListener(this);
                try {

                    // parse response and extract keys ...
                    SAXParser p = newSAXParser();
                    LoginHandler lh = new LoginHandler();
                    p.parse(new ByteArrayInputStream(response), lh);
                    // Status 0 counts as success; any other status is reported as wrong
                    // credentials with a null error.
                    if( lh.getResponseStatus() == 0 )
                    {
                        // building result
                        HashMap<String, String> keys = lh.getKeys();
                        externalId = lh.getExternalId();
                        HSSAccountManager.this.keys = keys;
                        // notify listeners
                        List<HSSAccountListener> tmpListeners = new ArrayList<HSSAccountListener>(listeners.values());
                        for(HSSAccountListener l : tmpListeners)
                            l.onHSSUserLoggedIn(getI(), externalId, keys);
                    }
                    else
                    {
                        List<HSSAccountListener> tmpListeners = new ArrayList<HSSAccountListener>(HSSAccountManager.this.listeners.values());
                        for(HSSAccountListener l : tmpListeners)
                            l.onHSSUserLoggedInError(LOGIN_WRONG_CREDENTIALS, null);
                    }
                }
                catch (Exception e)
                {
                    // A parse failure is routed through the error path with code 8. That path
                    // unregisters the listener again and resets pendingRequestId itself, so the
                    // line below is skipped.
                    requestListener.onHSSRequestError(request_id, new HSSError(8, 0, e.getMessage()));
                    return;
                }
                // Cleared only after listeners have been told, so starting a new login from inside
                // a success callback hits the in-progress check; an exception thrown by a listener
                // is caught above and reported as an error.
                pendingRequestId = -1;
            }
        }

        @Override
        public final void onHSSRequestError(int request_id, HSSError error) {
            if( pendingRequestId == request_id )
            {
                requestManager.unregisterListener(this);
                // Cleared before notifying, so an error callback may start a new login right away.
                pendingRequestId = -1;
                List<HSSAccountListener> tmpListeners = new ArrayList<HSSAccountListener>(listeners.values());
                for(HSSAccountListener l : tmpListeners)
                    l.onHSSUserLoggedInError(LOGIN_ERROR_HSS, error);
            }
        }
    }
    public interface HSSAccountListener {

        void onHSSUserLoggedIn(String install_id, String external_id, HashMap<String, String> keys);
        void onHSSUserLoggedInError(int type, HSSError error);
        void onHSSUserLoggedOut(HSSError error);

    }

}

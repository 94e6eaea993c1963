package com.cytavex.tools.requests.handlers;

import android.annotation.TargetApi;
import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * This implementation of the Socket Factory enables Server Name Indication (SNI) 
 * on the sockets it creates and verifies the hostname before returning them.
 * SNI is a setting in recent TLS libraries and allows clients to tell servers 
 * which hostname it wishes to connect to over TLS.
 * This is needed because the same server may serve, and thus needs to be 
 * identified by, various hostnames that may have different SSL certificates.
 * 
 * This SocketFactory uses Android API level 17 to set the SNI hostname, 
 * and falls back to reflection on older levels.
 */
@TargetApi(17)
public class TlsSniSocketFactory implements LayeredSocketFactory {
	static final HostnameVerifier hostnameVerifier = new StrictHostnameVerifier();

	@Override
	public Socket connectSocket(Socket sock, String host, int port,
			InetAddress remoteAddr, int localPort, HttpParams params)
			throws IOException {
		// The caller's remote and local addresses are ignored: the socket always connects to the
		// resolved host and port, and any passed socket is closed.
		Socket s = createSocket(sock, host, port, true);
		return s;
	}

	@Override
	public Socket createSocket() throws IOException {
		return SSLSocketFactory.getSocketFactory().createSocket();
	}

	@Override
	public boolean isSecure(Socket sock) {
		if (sock instanceof SSLSocket) {
			SSLSocket s = (SSLSocket)sock;
			// A socket is reported secure only while it is both TLS and connected.
			return s.isConnected();
		}
		return false;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		// The incoming socket is not layered over; it is closed and replaced by a fresh TLS
		// connection.
		if (autoClose && socket != null) {
			socket.close();
		}
		
		// The 4-second handshake timeout is fixed here and does not follow the connection timeout
		// from the parameters.
		SSLCertificateSocketFactory factory = (SSLCertificateSocketFactory)SSLCertificateSocketFactory.getDefault(4 * 1000);
		SSLSocket sk = (SSLSocket)factory.createSocket(InetAddress.getByName(host), port);

        // Enables every TLS protocol the socket supports, not only its default set; SSL protocols stay off.
        sk.setEnabledProtocols(tlsProtocols(sk.getSupportedProtocols()));
        
        if (Build.VERSION.SDK_INT >= 17) {
            // SNI must be set before getSession, which starts the handshake.
            factory.setHostname(sk, host);
        } else {
            // If possible set hostname via reflection.
            try {
                // Failure leaves the socket without SNI; the hostname check below still applies.
                sk.getClass().getMethod("setHostname", String.class).invoke(sk, host);
            } catch (Exception ignored) {
            }
        }
        
        // Forces the handshake so the peer certificate can be checked before the socket is
        // returned.
        SSLSession session = sk.getSession();
        // The socket is not closed before this exception is thrown.
        if (!hostnameVerifier.verify(host, session))
            throw new SSLPeerUnverifiedException("Cannot verify hostname: " + host);
		
		return sk;
	}

	private static String[] tlsProtocols(String[] supported) {
		List<String> result = new ArrayList<String>();
		for (String p : supported) {
			if (!p.startsWith("SSL")) {
				result.add(p);
			}
		}
		return result.toArray(new String[result.size()]);
	}
}

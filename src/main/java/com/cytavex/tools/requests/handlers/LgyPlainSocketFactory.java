/*
 * Opens unencrypted sockets for Apache HTTP client connections: connectSocket reuses a passed
 * socket or creates one, optionally binds a local endpoint, connects with the params' connect
 * timeout, then applies their read timeout. When name resolution fails for a host that starts with
 * four dotted numbers followed by a dot and more text, it retries with only the numeric part.
 */
package com.cytavex.tools.requests.handlers;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class LgyPlainSocketFactory implements SocketFactory {

	@Override
	public Socket connectSocket(Socket sock, String host, int port,
			InetAddress localAddress, int localPort, HttpParams params)
			throws IOException {
		
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);

        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        Socket sk = (sock != null) ? sock : createSocket();
        // Binding happens only when a local address or a positive port is given; a negative port
        // then becomes 0, letting the system pick one.
        if ((localAddress != null) || (localPort > 0)) {

            // we need to bind explicitly
            if (localPort < 0)
                localPort = 0; // indicates "any"

            InetSocketAddress isA = new InetSocketAddress(localAddress, localPort);
            sk.bind(isA);
        }
        
        try {
        	// launch the default connect
        	sk.connect(remoteAddress, connTimeout);

        } catch (UnknownHostException unknownExc) {
        	
        	// Workaround for an "UnknownHostException" when the host is an IPv4 address
        	// followed by extra characters: retry with the bare address.
        	
        	if (host.matches("\\d+\\.\\d+\\.\\d+\\.\\d+\\..*")) {
	        	// For a host such as a.b.c.d.suffix with numeric a to d, the replacement keeps
	        	// "a.b.c.d"; any other host rethrows the original exception.
	        	host = host.replaceAll("(\\d+\\.\\d+\\.\\d+\\.\\d+)\\..*", "$1");
	        	sk.connect(new InetSocketAddress(host, port), connTimeout);
        	}
        	else 
        		throw unknownExc;
        }
        
        sk.setSoTimeout(soTimeout);
        return sk;
	}

	@Override
	public Socket createSocket() {
		
		Socket s = PlainSocketFactory.getSocketFactory().createSocket();
		return s;
	}

	@Override
	public boolean isSecure(Socket sock) {
		return false;
	}
}

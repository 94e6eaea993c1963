// Stands in for Apache HttpClient's conn.scheme.SocketFactory under a shrunk name, taking the params as b.a.a.l.g.
package b.a.a.f.c;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.http.params.HttpParams;

public interface i extends org.apache.http.conn.scheme.SocketFactory {
	Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
			b.a.a.l.g params) throws IOException;

	@Override
	default Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
			HttpParams params) throws IOException {
		return connectSocket(sock, host, port, localAddress, localPort, b.a.a.l.g.W.of(params));
	}
}

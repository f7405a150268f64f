// Stand-in for the site's "up" endpoint, https://api.callroom.example/up, which NetGuard's probe
// asks and which can't be had here. Not the real server: an HTTPS server on this machine that
// answers GET /up with 200 while it runs, and nothing else. At start it makes its own self-signed
// certificate for api.callroom.example in stubs/up.p12, which the tests' JVM trusts
// (-Djavax.net.ssl.trustStore); stubs/hosts maps the name to this machine (-Djdk.net.hosts.file).
// Start it from the project root, as root (port 443): java stubs/UpServer.java

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpServer {
  public static void main(String[] args) throws Exception {
    char[] password = "changeit".toCharArray();
    File store = new File("stubs/up.p12");
    store.delete();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
      "-keystore", store.getPath(), "-storepass", "changeit", "-alias", "up", "-keyalg", "EC",
      "-dname", "CN=api.callroom.example", "-ext", "SAN=dns:api.callroom.example", "-validity", "30")
      .inheritIO().start();
    if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(KeyStore.getInstance(store, password), password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      boolean up = "GET".equals(exchange.getRequestMethod()) && "/up".equals(exchange.getRequestURI().getPath());
      exchange.sendResponseHeaders(up ? 200 : 404, -1);
      exchange.close();
    });
    server.start();
    System.out.println("listening on https://api.callroom.example/up");
  }
}

// Stand-in for Amazon ECR's GetAuthorizationToken on https://localhost:8443.
// Run after a build: java stubs/ecr/EcrServer.java ACCESS_KEY_ID
package ecr;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.UUID;

import javax.net.ssl.SSLContext;

public class EcrServer {
  public static void main(String[] args) throws Exception {
    String keyStoreFile = "target/ecr-server.p12";
    if (!new File(keyStoreFile).exists()) {
      new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost",
          "-keystore", keyStoreFile, "-storepass", "changeit").start().waitFor();
    }
    System.setProperty("javax.net.ssl.keyStore", keyStoreFile);
    System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 8443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/", exchange -> {
      // Unlike ECR, which checks the request signature, this stub accepts any request whose
      // Authorization header names the given access key ID, on any path.
      boolean known = String.valueOf(exchange.getRequestHeaders().get("Authorization"))
          .contains("Credential=" + args[0] + "/");
      String body = known ? "{\"authorizationData\":[{\"authorizationToken\":\""
          + Base64.getEncoder().encodeToString(("AWS:" + UUID.randomUUID()).getBytes()) + "\"}]}"
          : "{\"__type\":\"UnrecognizedClientException\","
          + "\"message\":\"The security token included in the request is invalid.\"}";
      exchange.sendResponseHeaders(known ? 200 : 400, body.length());
      exchange.getResponseBody().write(body.getBytes());
      exchange.close();
    });
    server.start();
  }
}

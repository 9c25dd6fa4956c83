/*
 * Tests where the Docker credential provider gets its token: from a client config file when ECR
 * auto-authentication is off, or for a non-ECR image when it is on, and otherwise from a local
 * HTTPS imitation of ECR. ECR tokens are cached in the application directory and fetched again
 * once the cache file is backdated.
 */
package org.apache.hadoop.security.authentication;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import ecr.EcrServer;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.yarn.security.DockerCredentialTokenIdentifier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestEcrDockerClientCredentialProvider {
  private static final String ECR_IMAGE =
      "123456789012.dkr.ecr.us-east-1.amazonaws.com/team/app:1.0";
  /**
   * The token alias is the image name, a hyphen, then the application id that get passes, app_1.
   */
  private static final Text ALIAS = new Text(ECR_IMAGE + "-app_1");

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /**
   * A new provider is built on every call, and the temporary folder serves as the application's
   * private directory, where testEcr expects the token cache file.
   */
  private Credentials get(boolean ecr, String clientConfig, String image) throws Exception {
    Configuration conf = new Configuration();
    conf.setBoolean("yarn.nodemanager.runtime.linux.docker.ecr-auto-authentication.enabled", ecr);
    EcrDockerClientCredentialProvider provider = new EcrDockerClientCredentialProvider();
    provider.init(conf, clientConfig, new Path(dir.getRoot().getPath()), image, "app_1");
    return provider.getCredential();
  }

  private static String password(Token<?> token) {
    return new String(token.getPassword(), UTF_8);
  }

  @Test
  public void testClientConfigFile() throws Exception {
    File config = dir.newFile("config.json");
    FileUtils.writeStringToFile(config,
        "{\"auths\":{\"" + ECR_IMAGE + "\":{\"auth\":\"dXNlcjpwYXNz\"}}}", UTF_8);
    assertEquals("dXNlcjpwYXNz", password(get(false, config.getPath(), ECR_IMAGE).getToken(ALIAS)));
    // With the flag on but an image outside ECR, the token still comes from the config file.
    assertEquals("dXNlcjpwYXNz",
        password(get(true, config.getPath(), "example.com/app").getToken(ALIAS)));
    // With the flag off and an empty config path, the result is null credentials, not an empty
    // set.
    assertNull(get(false, "", ECR_IMAGE));
  }

  @Test
  public void testEcr() throws Exception {
    System.setProperty("aws.region", "us-east-1");
    System.setProperty("aws.accessKeyId", "AKIDTEST");
    System.setProperty("aws.secretKey", "secret");
    // The stub serves a self-signed certificate made by keytool, so the SDK must skip certificate
    // checks.
    System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
    EcrServer.main(new String[] {"AKIDTEST"});
    Token<?> token = get(true, null, ECR_IMAGE).getToken(ALIAS);
    assertEquals(DockerCredentialTokenIdentifier.KIND, token.getKind());
    File cache = new File(dir.getRoot(), "ecr-token-cache");
    // The stub returns a random password on each request, so an equal password proves the second
    // call was served from the cache.
    assertEquals(password(token), password(get(true, null, ECR_IMAGE).getToken(ALIAS)));
    // Backdating the cache makes the next call ask the stub again, which now rejects the changed
    // key and returns the message the provider's error carries.
    cache.setLastModified(0);
    System.setProperty("aws.accessKeyId", "AKIDOTHER");
    assertEquals("Failed to get ecr authorization token: The security token included in "
        + "the request is invalid.", assertThrows(IOException.class,
            () -> get(true, null, ECR_IMAGE)).getMessage());
  }
}

/*
 * Supplies Docker registry credentials for a container launch. When ECR auto-authentication is
 * enabled in the configuration and the image name matches the ECR pattern, it returns an ECR
 * authorization token, reusing a cache file in the application's private directory while that file
 * is under twelve hours old. Otherwise it reads credentials from the user's client config file.
 * init must run first, because getCredential reads only the fields init stores.
 */
package org.apache.hadoop.security.authentication;

import com.amazonaws.services.ecr.AmazonECR;
import com.amazonaws.services.ecr.AmazonECRClientBuilder;
import com.amazonaws.services.ecr.model.AmazonECRException;
import com.amazonaws.services.ecr.model.AuthorizationData;
import com.amazonaws.services.ecr.model.GetAuthorizationTokenRequest;
import com.amazonaws.services.ecr.model.GetAuthorizationTokenResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.security.token.TokenIdentifier;
import org.apache.hadoop.yarn.security.DockerCredentialTokenIdentifier;
import org.apache.hadoop.yarn.util.DockerClientConfigHandler;
import org.apache.hadoop.yarn.util.DockerClientCredentialProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EcrDockerClientCredentialProvider implements DockerClientCredentialProvider {

  private static final Logger LOG =
      LoggerFactory.getLogger(EcrDockerClientCredentialProvider.class);

  private static final String NM_DOCKER_ENABLE_ECR_AUTO_AUTHENTICATION =
      "yarn.nodemanager.runtime.linux.docker.ecr-auto-authentication.enabled";
  private static final boolean
      DEFAULT_NM_DOCKER_ENABLE_ECR_AUTO_AUTHENTICATION = false;
  /**
   * Twelve hours is 12*60*60*1000 = 43,200,000 ms; a cache file counts as fresh only while its
   * modification time is within this window.
   */
  private static final long ECR_TOKEN_LIFETIME_MS = 12 * 60 * 60 * 1000L;

  /**
   * Accepts a numeric account, ".dkr.ecr.", a region, the amazonaws.com host, a repository path
   * and an optional tag; for example "123456789012.dkr.ecr.us-east-1.amazonaws.com/app:v1"
   * matches, with "/app" as the path and ":v1" as the tag.
   */
  public static final String ECR_IMAGE_PATTERN =
      "^[0-9]+\\.dkr\\.ecr\\.[a-zA-Z0-9\\-]+.amazonaws.com([a-z0-9_./-]+)(:[\\w.-]+)?$";
  private static final Pattern ecrImagePattern =
      Pattern.compile(ECR_IMAGE_PATTERN);

  private Configuration conf;
  private String clientConfig;
  private Path nmApplicationPrivateDir;
  private String imageName;
  private String applicationId;

  @Override
  public void init(Configuration conf, String clientConfig,
            Path nmApplicationPrivateDir, String imageName, String applicationId) {
    this.conf = conf;
    this.clientConfig = clientConfig;
    this.nmApplicationPrivateDir = nmApplicationPrivateDir;
    this.imageName = imageName;
    this.applicationId = applicationId;
  }

  @Override
  public Credentials getCredential() throws IOException {
    boolean enableEcrAutoAuthentication =
        conf.getBoolean(NM_DOCKER_ENABLE_ECR_AUTO_AUTHENTICATION,
      DEFAULT_NM_DOCKER_ENABLE_ECR_AUTO_AUTHENTICATION);
    try {
      // Both conditions are needed for the ECR path; an ECR image with the flag off falls through
      // to the config file.
      if (enableEcrAutoAuthentication && checkEcrImageName(imageName)) {
        File ecrTokenCachePath = new File(nmApplicationPrivateDir + "/ecr-token-cache");
        return getEcrCredential(ecrTokenCachePath, imageName, applicationId);
      } else {
        // For normal user specified config file
        if (clientConfig != null && !clientConfig.isEmpty()) {
          Path configFile = new Path(clientConfig);
          return DockerClientConfigHandler
            .readCredentialsFromConfigFile(configFile, conf, applicationId);
        }
      }
    } catch (IOException e) {
      throw e;
    }
    // Reached when neither the ECR path nor a non-empty config file applies, so callers get no
    // credentials.
    return null;
  }

  private Credentials getEcrCredential(File ecrTokenCachePath,
                                       String ecrImageName, String applicationId) throws IOException {
    Credentials credentials = new Credentials();
    String registryCred = null;

    // A file modified 13 hours ago gives lastModified below now minus 43,200,000, so the cache is
    // skipped and a new token is fetched.
    if (ecrTokenCachePath.exists() && ecrTokenCachePath.lastModified()
        > System.currentTimeMillis() - ECR_TOKEN_LIFETIME_MS) {
      registryCred = FileUtils
          .readFileToString(ecrTokenCachePath, StandardCharsets.UTF_8);
    }
    // An empty cache file is treated like a missing one and also triggers a fetch.
    if (registryCred == null || registryCred.isEmpty()) {
      try {
        AmazonECR ecr = AmazonECRClientBuilder.standard().build();
        GetAuthorizationTokenRequest tokenRequest =
            new GetAuthorizationTokenRequest();

        GetAuthorizationTokenResult getAuthTokenResult =
            ecr.getAuthorizationToken(tokenRequest);
        // Only the first authorization entry returned is used.
        AuthorizationData authData = getAuthTokenResult.getAuthorizationData().get(0);
        registryCred = authData.getAuthorizationToken();
      } catch (AmazonECRException e) {
        throw new IOException("Failed to get ecr authorization token: " +
            e.getErrorMessage());
      }
      if (registryCred == null || registryCred.isEmpty()) {
        throw new IOException("Failed to get ecr authorization token");
      }
      // Rewriting the file gives it a fresh modification time, which restarts the twelve-hour
      // window checked above.
      FileUtils.deleteQuietly(ecrTokenCachePath);
      FileUtils.writeStringToFile(ecrTokenCachePath, registryCred,
          StandardCharsets.UTF_8);
    }

    TokenIdentifier tokenId = new DockerCredentialTokenIdentifier(
        ecrImageName, applicationId);

    // The token password carries the raw registry authorization string, and the service field
    // carries the image name.
    Token<DockerCredentialTokenIdentifier> token =
        new Token(tokenId.getBytes(),
      registryCred.getBytes(StandardCharsets.UTF_8),
      tokenId.getKind(), new Text(ecrImageName));

    // The alias joins the image name and application id with a hyphen, so each image and
    // application pair gets its own entry.
    credentials.addToken(new Text(ecrImageName + "-" + applicationId), token);
    LOG.info("Got token from AmazonECR");
    return credentials;
  }

  private boolean checkEcrImageName(String imageName) {
    // matches() must cover the whole name, so the pattern's anchors and this call together reject
    // names with extra text.
    return ecrImagePattern.matcher(imageName).matches();
  }
}

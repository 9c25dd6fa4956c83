package org.apache.hadoop.security.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.Credentials;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestEcrDockerClientCredentialProvider {
  private static final String ECR_IMAGE =
      "123456789012.dkr.ecr.us-east-1.amazonaws.com/team/app:1.0";
  private static final String ECR_KEY =
      "yarn.nodemanager.runtime.linux.docker.ecr-auto-authentication.enabled";

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private Credentials get(boolean ecr, String clientConfig, String image)
      throws Exception {
    Configuration conf = new Configuration();
    conf.setBoolean(ECR_KEY, ecr);
    EcrDockerClientCredentialProvider provider =
        new EcrDockerClientCredentialProvider();
    provider.init(conf, clientConfig, new Path(dir.getRoot().getPath()),
        image, "application_1_0001");
    return provider.getCredential();
  }

  @Test
  public void testClientConfigFile() throws Exception {
    File config = dir.newFile("config.json");
    FileUtils.writeStringToFile(config, "{\"auths\":{\"" + ECR_IMAGE
        + "\":{\"auth\":\"dXNlcjpwYXNz\"}}}", StandardCharsets.UTF_8);
    for (Credentials credentials : new Credentials[] {
        get(false, config.getPath(), ECR_IMAGE),
        get(true, config.getPath(), "registry.example.com/app:2")}) {
      assertEquals("dXNlcjpwYXNz", new String(credentials.getAllTokens()
          .iterator().next().getPassword(), StandardCharsets.UTF_8));
    }
    assertNull(get(false, "", ECR_IMAGE));
  }
}

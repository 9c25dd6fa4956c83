// Stand-in for the NodeManager's Docker runtime.
package org.apache.hadoop.yarn.server.nodemanager;

import java.io.File;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hadoop.yarn.util.DockerClientConfigHandler;
import org.apache.hadoop.yarn.util.DockerClientCredentialProvider;

public class DockerCredentialRunner {
  public static void main(String[] args) throws Exception {
    Configuration conf = new Configuration();
    String[] rest = new GenericOptionsParser(conf, args).getRemainingArgs();
    DockerClientCredentialProvider provider = ReflectionUtils.newInstance(conf.getClass(
        "yarn.nodemanager.runtime.linux.docker.docker-client-credential-provider.class",
        null, DockerClientCredentialProvider.class), conf);
    provider.init(conf, rest.length > 3 ? rest[3] : null, new Path(rest[1]), rest[0], rest[2]);
    Credentials credentials = provider.getCredential();
    if (credentials == null) {
      System.out.println("No Docker credentials for " + rest[0]);
      return;
    }
    File configJson = new File(rest[1], "config.json");
    DockerClientConfigHandler.writeDockerCredentialsToPath(configJson, credentials);
    Files.copy(configJson.toPath(), System.out);
  }
}

// Stand-in for the NodeManager's interface of this plug-in.
package org.apache.hadoop.yarn.util;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.Credentials;

public interface DockerClientCredentialProvider {
  void init(Configuration conf, String clientConfig,
      Path nmApplicationPrivateDir, String imageName, String applicationId);

  Credentials getCredential() throws IOException;
}

package com.ibm.xtq.xslt.jaxp;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

/**
 * A default implementation for resolving URI to a Result object.
 */
public class ResultURIResolverDefaultImpl implements ResultURIResolver {

  /**
   * Just return the href directly (pre-pended with base),
   * and create a StreamResult.
   */
  public Result resolve(String href, String base) {
    StreamResult result = new StreamResult();
    
    result.setWriter(null);

    String uri = null;
    
    if (base == null || base.length() == 0) {
      uri = href;
    } else {
      uri = base + href;
    }
    
    // Make sure we have a "file:" prefix.
    if (!uri.startsWith("file:")) {
      uri = "file://" + uri;
    }
    
    result.setSystemId(uri);
    
    // FileOutputStream takes a path, not the URI: drop its "file://" or "file:" prefix.
    String fileName = uri.substring(uri.startsWith("file://") ? "file://".length() : "file:".length());
    FileOutputStream fos;
    try {
      fos = new FileOutputStream(fileName);
    }
    catch (FileNotFoundException fnfe) {
      throw new RuntimeException(fnfe);
    }
    
    result.setOutputStream(fos);
    return result;
  }
 
}

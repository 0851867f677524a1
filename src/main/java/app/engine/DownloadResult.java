package app.engine;

import java.net.URL;

/**
 * One address download handed to RequestQueue: the worker fills data and then the HTTP status.
 * A status of -1 means the download is still running; -2 means it failed before a reply.
 */
public final class DownloadResult {

   public final URL url;
   public volatile byte[] data;
   public volatile int status = -1;

   public DownloadResult(URL url) {
      this.url = url;
   }
}

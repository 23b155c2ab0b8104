package player.metrics;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * {@link DataSource} wrapper which counts the bytes read and records the uri and the response
 * headers of the last {@link #open}.
 */
public final class ByteCountingDataSource implements DataSource {
  private final DataSource upstream;

  /**
   * Accumulates across every open until resetBytesRead; it is not cleared by open or close.
   */
  private long bytesRead;
  private Uri lastOpenedUri;
  private Map<String, List<String>> lastResponseHeaders;

  public ByteCountingDataSource(DataSource dataSource) {
    upstream = Assertions.checkNotNull(dataSource);
    lastOpenedUri = Uri.EMPTY;
    lastResponseHeaders = Collections.emptyMap();
  }

  public long getBytesRead() {
    return bytesRead;
  }

  public Uri getLastOpenedUri() {
    return lastOpenedUri;
  }

  public Map<String, List<String>> getLastResponseHeaders() {
    return lastResponseHeaders;
  }

  /**
   * Only the counter is cleared; the last uri and headers are kept.
   */
  public void resetBytesRead() {
    bytesRead = 0;
  }

  @Override
  public void addTransferListener(TransferListener transferListener) {
    Assertions.checkNotNull(transferListener);
    upstream.addTransferListener(transferListener);
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    // These are set before the upstream open, so if it throws, the getters report the requested
    // uri and no headers instead of those of a previous open.
    lastOpenedUri = dataSpec.uri;
    lastResponseHeaders = Collections.emptyMap();
    long bytesToBeRead = upstream.open(dataSpec);
    // Once open succeeds, both are replaced by what upstream getUri() and getResponseHeaders()
    // report; checkNotNull fails on a null getUri().
    lastOpenedUri = Assertions.checkNotNull(getUri());
    lastResponseHeaders = getResponseHeaders();
    return bytesToBeRead;
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws IOException {
    int result = upstream.read(buffer, offset, readLength);
    // -1 marks the end of the input
    if (result != -1) {
      bytesRead += result;
    }
    return result;
  }

  @Override
  public Uri getUri() {
    return upstream.getUri();
  }

  @Override
  public void close() throws IOException {
    upstream.close();
  }

  @Override
  public Map<String, List<String>> getResponseHeaders() {
    return upstream.getResponseHeaders();
  }
}

package player.metrics;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import player.util.NullChecks;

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
    upstream = NullChecks.checkNotNull(dataSource);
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
    NullChecks.checkNotNull(transferListener);
    upstream.addTransferListener(transferListener);
  }

  @Override
  public long open(DataSpec dataSpec) {
    // These are set before the upstream open, so if it throws, the getters report the requested
    // uri and no headers instead of those of a previous open.
    lastOpenedUri = dataSpec.a;
    lastResponseHeaders = Collections.emptyMap();
    long bytesToBeRead = upstream.open(dataSpec);
    // Once open succeeds, both are replaced by what upstream q() and l() report; checkNotNull
    // fails on a null q().
    lastOpenedUri = NullChecks.checkNotNull(q());
    lastResponseHeaders = l();
    return bytesToBeRead;
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) {
    int result = upstream.read(buffer, offset, readLength);
    // -1 marks the end of the input
    if (result != -1) {
      bytesRead += result;
    }
    return result;
  }

  @Override
  public Uri q() {
    return upstream.q();
  }

  @Override
  public void close() {
    upstream.close();
  }

  @Override
  public Map<String, List<String>> l() {
    return upstream.l();
  }
}

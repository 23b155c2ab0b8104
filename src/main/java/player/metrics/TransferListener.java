/*
 * Callback contract for data transfer phases on a DataSource. Each call carries the source, the
 * DataSpec and a network flag, and onBytesTransferred adds a byte count. This type is separate
 * from the ExoPlayer TransferListener that ByteCountingDataSource imports.
 */
package player.metrics;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

/**
 * A listener of events relating to the transfer of data.
 */
public interface TransferListener {

  void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork);

  void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork);

  void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred);

  void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork);

}

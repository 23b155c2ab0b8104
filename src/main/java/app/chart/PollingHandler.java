/*
 * Polls a target's state on the main thread by asking the app's connection manager for it, then
 * rescheduling itself. After a success it waits the configured interval, which is never below 15
 * s, and after a failure it waits a fixed 15 s. start begins the cycle; stop clears the flag and
 * any pending message.
 */
package app.chart;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galvoza.IACEApp;

import app.device.IotConnection;

public class PollingHandler extends Handler {
	private boolean running;
	private String target;
	private int intervalMs;


	public PollingHandler(String topic) {
		super(Looper.getMainLooper());
		this.target = topic;
		this.intervalMs = 15000;
	}

	public PollingHandler(String topic, int pollingIntervalMS) {
		super(Looper.getMainLooper());
		this.target = topic;
		// For example, 5000 becomes 15000, while 30000 stays 30000.
		this.intervalMs = Math.max(pollingIntervalMS, 15000);
	}

	public void start() {
		running = true;

		sendEmptyMessage(0);
	}

	public void stop() {
		running = false;
		this.removeCallbacksAndMessages(null);
	}

	@Override
	public void handleMessage(Message msg) {
		// A requestState callback that arrives after stop can still schedule a message, and this
		// check discards it.
		if( ! running ) {
			return;
		}

		IACEApp.getInstance().getConnectionManager().requestState(target, new IotConnection.PublishCallback() {
			@Override
			public void onFailure() {
				sendEmptyMessageDelayed(0, 15000);
			}

			@Override
			public void onSuccess() {
				sendEmptyMessageDelayed(0, intervalMs);
			}
		});
	}
}

/*
 * Contract for a source that exposes a label, directly and as LiveData, and accepts listeners.
 */
package app.device.state;

import androidx.lifecycle.LiveData;

public interface DeviceStateProvider {
   void addListener(DeviceStateProvider.StateListener listener);

   LiveData<String> observeLabel();

   String getLabel();

   public interface StateListener {
   }
}

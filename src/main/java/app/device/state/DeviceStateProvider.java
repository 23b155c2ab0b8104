package app.device.state;

import app.async.LiveValue;

/**
 * Lets callers register state listeners and read the label, either once or as a live value.
 */
public interface DeviceStateProvider {
   void addListener(DeviceStateProvider.StateListener listener);

   LiveValue<String> observeLabel();

   String getLabel();

   public interface StateListener {
   }
}

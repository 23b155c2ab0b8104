/*
 * Adds to Callback a notice that a connect completed, carrying a flag and an info string.
 */
package app.client;

public interface ConnectionCallback extends Callback
{
    void onConnectComplete(boolean flag, String info);
}

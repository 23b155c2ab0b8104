/*
 * Token subtype with no extra members, used by Callback to report a completed delivery.
 */
package app.client;

public interface DeliveryToken extends Token
{
}

/*
 * Receives the outcome of an operation tracked by a Token: success, or failure with its cause.
 */
package app.client;

public interface ActionListener
{
    void onSuccess(Token token);

    void onFailure(Token token, Throwable cause);
}

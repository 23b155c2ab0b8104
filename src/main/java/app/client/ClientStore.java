/*
 * String-keyed store of ClientValue entries with string puts, key enumeration, removal, clearing
 * and closing through AutoCloseable.
 */
package app.client;

import java.util.Enumeration;

public interface ClientStore extends AutoCloseable
{
    boolean containsKey(String key);

    void putString(String key, String value);

    Enumeration keys();

    void remove(String key);

    void put(String key, ClientValue value);

    ClientValue get(String key);

    void clear();

    @Override
    void close();
}

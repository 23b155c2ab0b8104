package encoding.fields;

import java.io.Writer;

/**
 * ObjectEncoder translates an object either to a {@link Writer} or to a string.
 */
public interface ObjectEncoder {

  void encode(Object requestData, Writer writer) throws java.io.IOException;

  /**
   * Same as encode, but returns the result as a String instead of writing it.
   */
  String encodeToString(Object requestData);

}

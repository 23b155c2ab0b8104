package encoding.fields;

/**
 * Encoder for values of type {@code T}.
 */
public interface TypedEncoder<T> {

  /**
   * Both arguments are typed Object, so T is not checked by this signature.
   */
  void encode(Object requestData, Object context);

}

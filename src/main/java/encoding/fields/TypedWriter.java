package encoding.fields;

/**
 * Writer for values of type {@code T}.
 */
public interface TypedWriter<T> {

  /**
   * Both arguments are typed Object, so T is not checked by this signature.
   */
  void encode(Object object, Object context);

}

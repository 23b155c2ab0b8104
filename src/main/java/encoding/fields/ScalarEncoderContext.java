package encoding.fields;

/**
 * ScalarEncoderContext encodes single values.
 */
public interface ScalarEncoderContext {

  /** Adds an string value to an encoder. */
  ScalarEncoderContext addString(String value);

  /** Adds an boolean value to an encoder. */
  ScalarEncoderContext addBoolean(boolean value);
}

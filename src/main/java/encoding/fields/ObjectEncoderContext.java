package encoding.fields;

/**
 * ObjectEncoderContext collects the fields of an object, each one described by a
 * {@link FieldDescriptor}.
 */
public interface ObjectEncoderContext {

  /** Adds a field with of type Object to the context */
  ObjectEncoderContext addObject(FieldDescriptor field, Object value);

  /** Adds a field with of type int to the context */
  ObjectEncoderContext addInt(FieldDescriptor field, int value);

  /** Adds a field with of type long to the context */
  ObjectEncoderContext addLong(FieldDescriptor field, long value);

  /** Adds a field with of type boolean to the context */
  ObjectEncoderContext addBoolean(FieldDescriptor field, boolean value);

}

package encoding.fields;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * FieldDescriptor describes the name and the properties of a field.
 */
public final class FieldDescriptor {
  private final String name;

  /**
   * Keyed by annotation type, so a descriptor holds at most one property per annotation type.
   */
  private final Map<Class<?>, Object> properties;

  private FieldDescriptor(String name, Map<Class<?>, Object> properties) {
    this.name = name;
    this.properties = properties;
  }

  /** Creates an instance of FieldDescriptor.Builder with given name. */
  public static Builder builder(String name) {
    return new Builder(name);
  }

  /** Creates an instance of FieldDescriptor with given name and no properties. */
  public static FieldDescriptor of(String name) {
    return new FieldDescriptor(name, Collections.emptyMap());
  }

  /** Returns name of the field. */
  public String getName() {
    return name;
  }

  /**
   * Returns a property of given Type, keyed by its annotation type.
   */
  @SuppressWarnings("unchecked")
  public <T extends Annotation> T getProperty(Class<T> annotationType) {
    // Returns null when no property of that type was added. The cast holds because addProperty
    // stores each annotation under its own annotationType.
    return (T) properties.get(annotationType);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof FieldDescriptor)) return false;

    FieldDescriptor that = (FieldDescriptor) o;

    // Descriptors with the same name but different properties are not equal.
    return name.equals(that.name) && properties.equals(that.properties);
  }

  @Override
  public int hashCode() {
    return 31 * name.hashCode() + properties.hashCode();
  }

  @Override
  public String toString() {
    // Only property values are printed; the annotation-type keys are left out.
    return "FieldDescriptor{" + "name=" + name + ", properties=" + properties.values() + "}";
  }

  public static final class Builder {
    private final String name;

    /**
     * Allocated on the first addProperty; null here builds an empty map.
     */
    private Map<Class<?>, Object> properties = null;

    Builder(String name) {
      this.name = name;
    }

    public FieldDescriptor build() {
      // The copy keeps later addProperty calls on this builder from changing descriptors already
      // built.
      return new FieldDescriptor(
          name, properties == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(properties)));
    }

    public <T extends Annotation> Builder addProperty(T property) {
      if (properties == null) {
        properties = new HashMap<>();
      }
      // A second annotation of the same type replaces the first.
      properties.put(property.annotationType(), property);
      return this;
    }
  }
}

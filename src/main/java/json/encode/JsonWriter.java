/*
 * Serializes a value to JSON through android.util.JsonWriter by recursive dispatch on the runtime
 * type. Encoders receive this instance as their context; the add methods write a field name and
 * recurse through write, so nested objects share one stream and one set of encoder maps. IO
 * failures inside those callbacks become unchecked EncodingExceptions, while write and finish pass
 * IOException straight to the caller. Call finish after the top-level write so buffered output
 * reaches the Writer.
 */
package json.encode;

import com.google.firebase.encoders.EncodingException;

import encoding.fields.FieldDescriptor;
import encoding.fields.ObjectEncoderContext;
import encoding.fields.ScalarEncoderContext;
import encoding.fields.TypedEncoder;
import encoding.fields.TypedWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

/**
 * Writes one value as JSON: numbers, collections and maps directly, other values through the
 * encoder registered for their exact class (value encoders first), else the fallback encoder.
 */
final class JsonWriter implements ObjectEncoderContext, ScalarEncoderContext {
    private final android.util.JsonWriter json;
    private final Map<Class<?>, TypedEncoder<?>> objectEncoders;
    private final Map<Class<?>, TypedWriter<?>> valueEncoders;
    private final TypedEncoder<Object> fallbackEncoder;

    JsonWriter(Writer writer, Map<Class<?>, TypedEncoder<?>> objectEncoders,
               Map<Class<?>, TypedWriter<?>> valueEncoders, TypedEncoder<Object> fallbackEncoder, boolean indent) {
        json = new android.util.JsonWriter(writer);
        if (indent) {
            // Without setIndent the output is compact on a single line; with it, each nesting
            // level is indented by two spaces.
            json.setIndent("  ");
        }
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    /** An inline object adds its fields to the object being written instead of opening its own. */
    void write(Object o, boolean inline) throws IOException {
        if (o == null) {
            json.nullValue();
        } else if (o instanceof Number) {
            // Numbers are written directly, so an encoder registered for a Number class is never
            // consulted.
            json.value((Number) o);
        } else if (o instanceof Collection) {
            json.beginArray();
            for (Object item : (Collection<?>) o) {
                write(item, false);
            }
            json.endArray();
        } else if (o instanceof Map) {
            json.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                // Keys of any type become names through String.valueOf; for example, an Integer
                // key 5 yields the name "5".
                json.name(String.valueOf(entry.getKey()));
                write(entry.getValue(), false);
            }
            json.endObject();
        } else if (valueEncoders.containsKey(o.getClass())) {
            valueEncoders.get(o.getClass()).encode(o, this);
        } else {
            TypedEncoder<?> encoder = objectEncoders.containsKey(o.getClass()) ? objectEncoders.get(o.getClass()) : fallbackEncoder;
            // With inline=true no object is opened here, so the caller must already have one open
            // to receive the encoder's named fields.
            if (!inline) {
                json.beginObject();
            }
            encoder.encode(o, this);
            if (!inline) {
                json.endObject();
            }
        }
    }

    void finish() throws IOException {
        json.flush();
    }

    /**
     * Writes the name, then delegates to write: boxed ints and longs take the Number branch, while
     * a boxed boolean is resolved through the encoder maps like any other object. These methods
     * declare no IOException, so it is wrapped.
     */
    private JsonWriter field(FieldDescriptor field, Object value) {
        try {
            json.name(field.getName());
            write(value, false);
        } catch (IOException e) {
            throw new EncodingException("Couldn't write field " + field.getName(), e);
        }
        return this;
    }

    @Override
    public ObjectEncoderContext addObject(FieldDescriptor field, Object value) {
        return field(field, value);
    }

    @Override
    public ObjectEncoderContext addInt(FieldDescriptor field, int value) {
        return field(field, value);
    }

    @Override
    public ObjectEncoderContext addLong(FieldDescriptor field, long value) {
        return field(field, value);
    }

    @Override
    public ObjectEncoderContext addBoolean(FieldDescriptor field, boolean value) {
        return field(field, value);
    }

    /**
     * Writes a bare value with no name, matching the value-encoder branch of write, which opens no
     * object around the encoder.
     */
    @Override
    public ScalarEncoderContext addString(String value) {
        try {
            json.value(value);
        } catch (IOException e) {
            throw new EncodingException("Couldn't write a string", e);
        }
        return this;
    }

    @Override
    public ScalarEncoderContext addBoolean(boolean value) {
        try {
            json.value(value);
        } catch (IOException e) {
            throw new EncodingException("Couldn't write a boolean", e);
        }
        return this;
    }
}

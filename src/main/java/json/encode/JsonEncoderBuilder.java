/*
 * Collects per-type encoders for JSON serializers, keeping object encoders in one map and scalar
 * value encoders in another. String, Boolean and Date value encoders are registered at
 * construction. Registering a type in either map removes it from the other, so each type has at
 * most one kind of encoder. buildSerializer returns an encoder that, on each call, passes both
 * maps, the fallback encoder and the indent flag to a new JsonWriter, writes the object and then
 * finishes.
 */
package json.encode;

import com.google.firebase.encoders.EncodingException;

import encoding.fields.ObjectEncoder;
import encoding.fields.ObjectEncoderContext;
import encoding.fields.ScalarEncoderContext;
import encoding.fields.TypedEncoder;
import encoding.fields.TypedWriter;

import config.Configurator;
import config.EncoderRegistry;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class JsonEncoderBuilder implements EncoderRegistry<JsonEncoderBuilder> {
    /**
     * This is the default fallback: an object of a type with no registered encoder fails with an
     * EncodingException that names its class.
     */
    private static final TypedEncoder<Object> unknownTypeEncoder = (o, context) -> { throwUnknownType(o, (ObjectEncoderContext) context); };

    private static void throwUnknownType(Object o, ObjectEncoderContext context) {
        throw new EncodingException(
                "Couldn't find encoder for type "
                        + o.getClass().getCanonicalName());
    }

    private static final class DateEncoder implements TypedWriter {
        /**
         * The literal 'Z' is correct only because the zone is set to UTC below. For example, new
         * Date(0) formats as 1970-01-01T00:00:00.000Z.
         */
        private static final DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        static {
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void encode(Object o, Object o1) {
            encodeDate((Date) o, (ScalarEncoderContext) o1);
        }

        public void encodeDate(Date date, ScalarEncoderContext context) {
            String formatted;
            // SimpleDateFormat keeps internal state while formatting, so the one shared instance
            // is locked for each call.
            synchronized (isoFormat) {
                formatted = isoFormat.format(date);
            }
            context.addString(formatted);
        }
    }

    private static final TypedWriter<String> stringEncoder = (s, context) -> encodeString((String) s, (ScalarEncoderContext) context);

    private static void encodeString(String s, ScalarEncoderContext context) {
        context.addString(s);
    }

    private static final TypedWriter<Boolean> booleanEncoder = (bool, context) -> encodeBoolean((Boolean) bool, (ScalarEncoderContext) context);

    private static void encodeBoolean(Boolean bool, ScalarEncoderContext context) {
        context.addBoolean(bool);
    }

    private static final DateEncoder dateEncoder = new DateEncoder();

    private final Map<Class<?>, TypedEncoder<?>> objectEncoders = new HashMap<>();
    private final Map<Class<?>, TypedWriter<?>> valueEncoders = new HashMap<>();
    private TypedEncoder<Object> fallbackEncoder = unknownTypeEncoder;
    private boolean indent = false;

    public JsonEncoderBuilder() {
        // These go through the same methods as caller registrations, so a later registration for
        // String, Boolean or Date replaces them.
        registerValueEncoder(String.class, stringEncoder);
        registerValueEncoder(Boolean.class, booleanEncoder);
        registerValueEncoder(Date.class, dateEncoder);
    }

    public ObjectEncoder buildSerializer() {
        return new ObjectEncoder() {
            @Override
            public void encode(Object o, Writer writer) throws IOException {
                // A fresh JsonWriter per call means separate encode calls share no writer state,
                // and finish runs only after write returns.
                JsonWriter jsonWriter =
                        new JsonWriter(writer, objectEncoders, valueEncoders, fallbackEncoder, indent);
                jsonWriter.write(o, false);
                jsonWriter.finish();
            }

            @Override
            public String encodeToString(Object o) {
                StringWriter stringWriter = new StringWriter();
                try {
                    // An IOException is swallowed and whatever text was written so far is
                    // returned, while the unchecked EncodingException still propagates.
                    encode(o, stringWriter);
                } catch (IOException ignored) {
                }
                return stringWriter.toString();
            }
        };
    }

    public JsonEncoderBuilder configure(Configurator configurator) {
        // Hands this builder to the configurator so it can register encoders in bulk, and returns
        // this for chaining.
        configurator.configure(this);
        return this;
    }

    public JsonEncoderBuilder setIndent(boolean indent) {
        this.indent = indent;
        return this;
    }

    @Override
    public<T> JsonEncoderBuilder registerObjectEncoder(Class<T> type, TypedEncoder<? super T> encoder) {
        objectEncoders.put(type, encoder);
        // Dropping the type from the value map keeps it in one map only; for example, registering
        // an object encoder for Date.class replaces the built-in ISO date writer.
        valueEncoders.remove(type);
        return this;
    }

    public<T> JsonEncoderBuilder registerValueEncoder(Class<T> type, TypedWriter<? super T> encoder) {
        valueEncoders.put(type, encoder);
        objectEncoders.remove(type);
        return this;
    }
}

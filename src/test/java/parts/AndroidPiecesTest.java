/*
 * Drives each library piece that needs Android classes through its public calls under Robolectric,
 * with a bare Application, and checks one result per piece. The tests share no state and can run
 * in any order. Only the drawing test needs native graphics, so that the bitmap receives real
 * pixels.
 */
package parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import androidx.customview.view.AbsSavedState;
import colorutil.ColorUtils;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.camera.controller.CameraController;
import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import encoding.fields.FieldDescriptor;
import encoding.fields.ObjectEncoderContext;
import java.util.Arrays;
import java.util.Date;
import json.encode.JsonEncoderBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import player.metrics.ByteCountingDataSource;
import state.SavedState;

/** The library pieces that need Android classes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AndroidPiecesTest {

    /**
     * Fixed field values, so the whole expected JSON can be written out literally.
     */
    static final class Reading {
        final String name = "temp";
        final int value = 21;
        final boolean on = true;
    }

    @Test
    public void encodesAnObjectToJsonThroughItsFields() {
        // Fields come out in the order the encoder adds them, so reordering the add calls changes
        // the expected string. Date(0) is the epoch, expected as an ISO-8601 UTC string with
        // milliseconds, and the list is expected as a JSON array.
        String json = new JsonEncoderBuilder()
                .registerObjectEncoder(Reading.class, (r, ctx) -> ((ObjectEncoderContext) ctx)
                        .addObject(FieldDescriptor.of("name"), ((Reading) r).name)
                        .addInt(FieldDescriptor.of("value"), ((Reading) r).value)
                        .addBoolean(FieldDescriptor.of("on"), ((Reading) r).on)
                        .addObject(FieldDescriptor.of("at"), new Date(0))
                        .addObject(FieldDescriptor.of("tags"), Arrays.asList("a", "b")))
                .buildSerializer().encodeToString(new Reading());
        assertEquals("{\"name\":\"temp\",\"value\":21,\"on\":true,\"at\":\"1970-01-01T00:00:00.000Z\",\"tags\":[\"a\",\"b\"]}", json);
    }

    @Test
    public void countsTheBytesRead() throws Exception {
        // Ten zero bytes read four at a time come back as 4, 4 and 2, then -1. The total must
        // therefore be 10, not the 12 of three full buffers.
        ByteCountingDataSource source = new ByteCountingDataSource(new ByteArrayDataSource(new byte[10]));
        source.open(new DataSpec(Uri.parse("data://x")));
        byte[] buffer = new byte[4];
        // The loop has no body: only the counting done inside each read matters.
        while (source.read(buffer, 0, 4) != -1) { }
        source.close();
        assertEquals(10, source.getBytesRead());
    }

    @Test
    public void savedStateKeepsChildStatesThroughAParcel() {
        // AbsSavedState refuses a null super state, so EMPTY_STATE is passed when there is no
        // parent state.
        SavedState state = new SavedState(AbsSavedState.EMPTY_STATE);
        Bundle child = new Bundle();
        child.putInt("n", 3);
        state.childStates.put("child", child);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewind first: writing leaves the position at the end, and the creator reads from the
        // current position.
        parcel.setDataPosition(0);
        SavedState restored = SavedState.CREATOR.createFromParcel(parcel);
        assertEquals(3, restored.childStates.get("child").getInt("n"));
    }

    @Test
    public void convertsAndBlendsColors() {
        assertEquals(Color.GREEN, ColorUtils.hsvToColor(new float[] {120, 1, 0.5f}));
        // Two layers at alpha 128/255, about 0.502 each, combine as a + b(1 - a). That gives about
        // 0.752, which is 192 of 255.
        assertTrue(Color.alpha(ColorUtils.compositeColors(0x80FF0000, 0x800000FF)) == 192);
    }

    /**
     * Native mode makes the Canvas really rasterize, so getPixel reads what the view drew.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraControllerDrawsItsCirclesInTheColorsItIsGiven() {
        CameraController pad = new CameraController(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.innerFillColor, "#FF0000").addAttribute(R.attr.outerFillColor, "#0000FF").build());
        // Without a layout the view is 0 by 0 and would draw nothing.
        pad.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(bitmap));
        // The sample points lie 0, 200 and 400 pixels right of the centre. They land in the inner
        // circle, in the outer circle, and outside both, where the new bitmap is still transparent
        // zero.
        assertEquals(Color.RED, bitmap.getPixel(540, 960));
        assertEquals(Color.BLUE, bitmap.getPixel(740, 960));
        assertEquals(0, bitmap.getPixel(940, 960));
    }
}

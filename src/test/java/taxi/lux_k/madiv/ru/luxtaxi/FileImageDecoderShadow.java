/*
 * Swaps the decoder's file-descriptor entry for its stream entry, so ImageView can show a picture
 * from a file or content uri under the test runtime.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: Robolectric's image decoder reads no image from a file descriptor on SDK 34 and
 * later, which ImageView.setImageURI of a file or content uri needs; here it reads it as a stream,
 * as Android's own fallback does. Registered by the tests that show such a picture.
 */
@Implements(ImageDecoder.class)
public class FileImageDecoderShadow extends ShadowImageDecoder {

    /**
     * Wraps the descriptor in a FileInputStream and hands it to ImageDecoder's private static
     * createFromStream by reflection; length is not passed on, as the decoder reads the stream
     * itself.
     */
    @Implementation(minSdk = 34)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) {
        return ReflectionHelpers.callStaticMethod(ImageDecoder.class, "createFromStream",
                from(InputStream.class, new FileInputStream(fd)), from(boolean.class, true),
                from(boolean.class, preferAnimation), from(ImageDecoder.Source.class, source));
    }
}

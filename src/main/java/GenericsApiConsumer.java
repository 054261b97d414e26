/*
 * Closes the passed GenericsApi's closeable, then returns a new GenericsApi wrapping a 100-byte
 * zero-filled in-memory stream.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GenericsApiConsumer {
    public GenericsApi<InputStream> field;

    public GenericsApi<InputStream> call(GenericsApi<InputStream> genericsApi) throws IOException {
        genericsApi.closeable.close();
        return new GenericsApi<>(new ByteArrayInputStream(new byte[100]));
    }
}

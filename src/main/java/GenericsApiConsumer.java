import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GenericsApiConsumer {
    public GenericsApi<InputStream> field;

    public GenericsApi<InputStream> call(GenericsApi<InputStream> genericsApi) throws IOException {
        InputStream is = genericsApi.closeable;
        // The caller's stream is closed here, so the caller must not read it after this call.
        is.close();
        byte[] buf = new byte[100];
        is = new ByteArrayInputStream(buf);
        // The returned wrapper holds a new in-memory stream over a 100-byte buffer.
        GenericsApi<InputStream> result = new GenericsApi<InputStream>(is);
        return result;
    }
}

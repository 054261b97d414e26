/*
 * Wraps one public Closeable of a bounded type, set by the constructor.
 */
import java.io.Closeable;

public class GenericsApi<T extends Closeable> {
    public T closeable;

    public GenericsApi(T closeable) {
        this.closeable = closeable;
    }
}

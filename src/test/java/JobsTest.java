/*
 * Checks small job classes by capturing what they print to standard output and comparing it line
 * by line. It also checks that GenericsApiConsumer closes the stream it is given and returns a
 * wrapper whose stream reads back as 100 zero bytes.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;
import org.junit.jupiter.api.Test;

class JobsTest {

    /**
     * Returns the job's output split on line terminators, so a trailing newline adds no empty
     * element: "Hello world\nGood buy\n" gives two lines.
     */
    private static List<String> printed(Runnable job) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            job.run();
        } finally {
            // Restoring in finally means a job that throws cannot leave later tests printing into
            // this buffer.
            System.setOut(out);
        }
        return buffer.toString().lines().toList();
    }

    @Test
    void testLdcPrintsItsConstants() {
        assertEquals(List.of("12345", "3.14", "123456789", "3.14159265358", "class TestLDC", "Hello, world!",
                "MethodHandle(String[])void", "(String[])void", "Dynamic Constant value."),
                printed(() -> TestLDC.main()));
    }

    @Test
    void consumerClosesTheStreamAndWrapsAZeroedBuffer() throws Exception {
        boolean[] closed = {false};
        // A one-byte stream whose close only sets a flag, so the test can see whether close was
        // called.
        InputStream given = new ByteArrayInputStream(new byte[1]) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        GenericsApi<InputStream> result = new GenericsApiConsumer().call(new GenericsApi<>(given));
        assertTrue(closed[0]);
        assertArrayEquals(new byte[100], result.closeable.readAllBytes());
    }

    @Test
    void phantomDeclarationPrintsHello() {
        assertEquals(List.of("Hello world"), printed(() -> new PhantomDeclaration().run()));
    }

    @Test
    void virtualInstructionsPrintsHelloThenItsFinallyLine() {
        assertEquals(List.of("Hello world", "Good buy"), printed(() -> new VirtualInstructions().run()));
    }
}

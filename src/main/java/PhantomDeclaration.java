/**
 * Holds an int set to zero; run prints a fixed greeting.
 */
public class PhantomDeclaration {
    int x = 0;
    public void run() {
        System.out.println("Hello world");
    }
}

/**
 * Prints a greeting, calls an empty method, then prints a farewell from a finally block.
 */
class VirtualInstructions {
    public void run() {
        try {
            System.out.println("Hello world");
            doSmth();
        } finally {
            System.out.println("Good buy");
        }
    }

    private void doSmth() {}
}

// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form;

/** The answer to a confirm box; the positive button (Yes or OK) answers Yes. */
public enum MessageBoxResult {
    Yes(1), No(2);

    private final int value;

    MessageBoxResult(int value) { this.value = value; }

    public int getValue() { return value; }
}

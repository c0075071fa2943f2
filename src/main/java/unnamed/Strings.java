package unnamed;

public final class Strings {

    /** Null-safe equality: two nulls are equal. */
    public static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}

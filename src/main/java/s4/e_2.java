package s4;

/**
 * Marker type of synthetic constructors that take default arguments; never instantiated.
 */
public final class e_2 {
    private e_2() {
    }
}

// Do-nothing stand-in for the absent protector's runtime loader: the protected methods it would have
// loaded have Java bodies in this tree, so there is nothing to load.
package np.dcc.protect;

public final class EntryPoint {
    private EntryPoint() {
    }

    /**
     * Does nothing: there is no protected code to load.
     */
    public static void stub(int index) {
    }
}

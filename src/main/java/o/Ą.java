package o;

/**
 * A purchase result: whether the billing service answered paid.
 */
public final class Ą {
    private final boolean paid;

    public Ą(boolean paid) {
        this.paid = paid;
    }

    /** True when the purchase failed. */
    public boolean \u02ee\u0348() {
        return !paid;
    }
}

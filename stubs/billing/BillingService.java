package billing;

import android.content.Context;
import android.os.Handler;

import java.util.function.Consumer;

/**
 * Stand-in for the store's billing service, which is not part of this project. It answers every
 * purchase unpaid, a moment later on the main thread; only a test's own call of setPaid makes it
 * answer paid.
 */
public final class BillingService {
    private static boolean paid = false;

    /** For a test only: whether the purchases from now on are answered paid. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    /** Buys the item: the answer, true when paid, reaches answer on the main thread. */
    public static void purchase(Context context, String id, Consumer<Boolean> answer) {
        new Handler(context.getMainLooper()).post(() -> answer.accept(paid));
    }
}

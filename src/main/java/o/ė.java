package o;

import android.content.Context;

import app.engine.AppContext;
import app.engine.BufferHolder;
import app.engine.EngineCore;
import app.engine.PurchaseCallback;

import billing.BillingService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The billing helper: takes the engine's purchase requests ({"operation":"purchase","id":...})
 * to the billing service and holds the operation in progress until the service's answer has
 * reached PurchaseCallback, or until it is ended.
 */
public final class ė implements EngineCore {
    private final Context context;
    /** Whether a purchase waits for the service's answer: the operation in progress. */
    private boolean waiting = false;
    /** The item being bought. */
    private String id = null;

    public ė(AppContext context) {
        this.context = context;
    }

    @Override
    public void onMessage(BufferHolder message) {
        try {
            JSONObject request = new JSONObject(new String(message.data, 0, message.size));
            if (!"purchase".equals(request.optString("operation"))) return;
            id = request.getString("id");
        } catch (JSONException e) {
            return;
        }
        waiting = true;
        BillingService.purchase(context, id, paid -> {
            // An operation that was ended gets no answer.
            if (waiting) {
                try {
                    new PurchaseCallback(this).onPurchaseFinished(new Ą(paid), null);
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public void onPingText(String text) {}

    @Override
    public void onErrorText(String text) {}

    /** Sets whether a purchase waits for its answer. */
    public static boolean \u02ee\u0348(ė helper, boolean waiting) {
        return helper.waiting = waiting;
    }

    /** The item being bought. */
    public static Object \u02ee\u0348(ė helper) {
        return helper.id;
    }

    /** Sets the item being bought. */
    public static String \u9ded(ė helper, String id) {
        return helper.id = id;
    }

    /** The number of operations in progress: 1 while a purchase waits for its answer, else 0. */
    public static int ȃ(ė helper) {
        return helper.waiting ? 1 : 0;
    }

    /** Ends the operation in progress. */
    public void \u9ded() {
        waiting = false;
    }
}

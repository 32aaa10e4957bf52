/*
 * Reports a finished purchase to the engine through a chain of reflective calls. The first call
 * passes the callback and false, and a check on result decides success. A static lookup on the
 * callback supplies the id that is posted with operation purchase_done on
 * vire.engine.in_app_billing_lua. Two further calls on the callback follow.
 */
package app.engine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the end of an in-app purchase and reports the result to the engine.
 */
public final class PurchaseCallback implements PurchaseListener {
    private EngineCore callback;
    
    public PurchaseCallback(EngineCore commandCallback) {
        callback = commandCallback;
    }
    
    @Override
    public void onPurchaseFinished(Object result, Object purchase) throws Throwable {
        new StringBuilder("Purchase finished: ").append(result).append(", purchase: ").append(purchase);
        
        // success stays true unless the reflective check on result returns true.
        boolean success = true;
        
        try {
            ((Boolean)Class.forName("o.\u0117")
                    .getDeclaredMethod("\u02ee\u0348", Class.forName("o.\u0117"), Boolean.TYPE)
                    .invoke((Object)null, new Object[] {callback, false})).booleanValue();
        }
        catch(Throwable e) {
            // For an InvocationTargetException, the cause is the exception the called method
            // itself threw.
            throw e.getCause();
        }
        
        try {
            if(((Boolean)Class.forName("o.\u0104").getMethod("\u02ee\u0348").invoke(result)).booleanValue()) {
                success = false;
                new StringBuilder("Error purchasing: ").append(result);
            }
        }
        catch(Throwable e) {
            throw e.getCause();
        }
        
        try {
            JSONObject json = new JSONObject().put("operation", "purchase_done").put("ok", success);
            Object id;
            try {
                id = Class.forName("o.\u0117").getDeclaredMethod("\u02ee\u0348", Class.forName("o.\u0117")).invoke((Object)null, new Object[] {callback});
            }
            catch(Throwable e) {
                throw e.getCause();
            }
            // Posted as kind 42, and the id goes in as whatever object the lookup returned.
            EventBus.post("vire.engine.in_app_billing_lua", 42, json.put("id", id).toString());
        }
        catch(JSONException e) {
            // A JSONException skips the post, but the two calls below still run.
            e.getMessage();
        }
        
        try {
            Class.forName("o.\u0117").getDeclaredMethod("\u9ded", Class.forName("o.\u0117"), String.class).invoke((Object)null, new Object[] {callback, null});
        }
        catch(Throwable e) {
            throw e.getCause();
        }
        
        try {
            Class.forName("o.\u0117").getMethod("\u9ded").invoke(callback);
        }
        catch(Throwable e) {
            throw e.getCause();
        }
    }
}

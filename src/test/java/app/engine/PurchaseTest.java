/*
 * Checks how a purchase request on the billing topic is answered: unpaid unless BillingService is
 * set paid, and not at all when the launcher is destroyed before the answer runs.
 */
package app.engine;

import static org.junit.Assert.assertEquals;

import billing.BillingService;

import java.util.Arrays;
import java.util.Collections;

import o.ė;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static final String BILLING = "vire.engine.in_app_billing";
    private static final String REQUEST = "{\"operation\":\"purchase\",\"id\":\"gold\"}";

    @Test
    public void purchaseIsAnsweredUnpaidUnlessTheServiceIsSetPaid() {
        AppContext launcher = Launch.start();
        Launch.send(BILLING, REQUEST);
        assertEquals(0, ė.ȃ((ė) launcher.engine));

        // setPaid is static, so it is reset in finally to keep other tests unpaid.
        BillingService.setPaid(true);
        try {
            Launch.send(BILLING, REQUEST);
        } finally {
            BillingService.setPaid(false);
        }
        assertEquals(Arrays.asList("{\"operation\":\"purchase_done\",\"ok\":false,\"id\":\"gold\"}",
                "{\"operation\":\"purchase_done\",\"ok\":true,\"id\":\"gold\"}"), Launch.posted(BILLING + "_lua"));
    }

    @Test
    public void destroyEndsAPurchaseLeftInProgress() {
        AppContext launcher = Launch.start();
        // deliver without an idle leaves the UI thread's work queued, so the request is still open
        // when the activity is destroyed.
        EventBus.deliver(BILLING, REQUEST); // its answer is still to come
        assertEquals(1, ė.ȃ((ė) launcher.engine));
        Launch.controller.destroy();
        Launch.idle();
        assertEquals(0, ė.ȃ((ė) launcher.engine));
        assertEquals(Collections.emptyList(), Launch.posted(BILLING + "_lua"));
    }
}

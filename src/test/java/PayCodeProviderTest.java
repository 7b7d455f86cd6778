/*
 * Checks that PayCodeProvider.buildPayOrder turns its five string parameters into a PayOrder for
 * each of the three dcn.bin candidates, fills defaults for null act and model ids, and refuses
 * malformed parameters. Because the clock picks the candidate, orderTo calls buildPayOrder again
 * and again until the wanted destination comes up, and each test then asserts on that order's
 * getters. The refusal test breaks one field per row and compares the IllegalArgumentException
 * message exactly.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * PayCodeProvider reads dcn.bin through Object's class; surefire patches src/main/resources into
 * java.base so that a plain JVM finds it. dcn.bin holds three candidates, picked by the clock: the
 * long form, the short form (destination X...) and the base-62 id (DJSMSShortCode1 1).
 */
public class PayCodeProviderTest {
    /**
     * Tries up to 500 builds with a 1 ms sleep between them, so the clock moves on and a candidate
     * it does not pick now can come up on a later try. If none matches, it throws an
     * AssertionError naming the destination.
     */
    static PayOrder orderTo(String destination, String actid, String mobiletypeid) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            PayOrder order = PayCodeProvider.buildPayOrder("123", "456", actid, mobiletypeid, "4");
            if (order.getDestination().equals(destination)) {
                return order;
            }
            Thread.sleep(1);
        }
        throw new AssertionError("no order to " + destination);
    }

    @Test
    public void eachCandidateOfDcnBinBuildsItsOrder() throws InterruptedException {
        PayOrder order = orderTo("5550100", "01", "002");
        // The long form puts PAY before 123, 456, act id 01 and model id 002, as the expected
        // string shows.
        assertEquals("PAY1234560100200", order.getCode());
        assertEquals("Game credit", order.getDescription());
        assertEquals(4, order.getQuantity());
        assertEquals(1, order.getMessageCount());
        assertEquals("", order.getSecondaryCode());

        // The short form sends to 5550101 but keeps a primary destination of 5550199 and a FREE
        // secondary code ending in -4.
        order = orderTo("5550101", "01", "002");
        assertEquals("BUY", order.getCode());
        assertEquals("5550199", order.getPrimaryDestination());
        assertEquals("FREE1234560100299-4", order.getSecondaryCode());
        assertEquals(5, order.getQuantity());

        order = orderTo("5550102", "01", "002");
        assertEquals("ORD0pneh", order.getCode());
        assertEquals("Extra lives", order.getDescription());
    }

    @Test
    public void missingActAndModelIdsTakeDefaults() throws InterruptedException {
        // Null act and model ids yield zeros where 01 and 002 stood: 0100200 becomes 0000000.
        assertEquals("PAY1234560000000", orderTo("5550100", null, null).getCode());
    }

    @Test
    public void badParametersAreRefusedWithTheirMessage() {
        // Each row holds vendor id, game id, act id, model id, amount and the expected message;
        // amount 4 passes above, while 3 and 100 are refused.
        String[][] cases = {
            {"12", "456", "01", "002", "4", "无效厂商、游戏ID！"},
            {"123", "45a", "01", "002", "4", "无效厂商、游戏ID！"},
            {"123", "456", "1", "002", "4", "无效动作ID！"},
            {"123", "456", "01", "02", "4", "无效机型ID！"},
            {"123", "456", "01", "002", "3", "无效计费金额！"},
            {"123", "456", "01", "002", "100", "无效计费金额！"},
        };
        for (String[] c : cases) {
            try {
                PayCodeProvider.buildPayOrder(c[0], c[1], c[2], c[3], c[4]);
                // fail throws an AssertionError, which the IllegalArgumentException catch does not
                // take, so an accepted row fails the test.
                fail("accepted " + String.join(",", c));
            } catch (IllegalArgumentException e) {
                assertEquals(c[5], e.getMessage());
            }
        }
    }
}

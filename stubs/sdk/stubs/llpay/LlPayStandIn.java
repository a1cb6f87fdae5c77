/*
 * Stands in for the LianLian payment SDK. The vendor's secure-pay library is not part of this
 * build, so no payment can really be made: every payment answers "not paid" (a result the app
 * treats as a failed payment). Only test code may switch the answer to "paid", through
 * setPaidForTests(true). Nothing here talks to a bank or to the network.
 */
package stubs.llpay;

import org.json.JSONException;
import org.json.JSONObject;

public final class LlPayStandIn {

    /** Result code of a completed payment. */
    public static final String RET_CODE_PAID = "0000";
    /** Result code of a payment that was not made (this stand-in's only answer in the app). */
    public static final String RET_CODE_NOT_PAID = "9999";

    private static volatile boolean paid = false;

    private LlPayStandIn() {
    }

    /**
     * For tests only: with true, later payments answer "paid"; false restores "not paid".
     */
    public static void setPaidForTests(boolean answerPaid) {
        paid = answerPaid;
    }

    /**
     * Takes the order as a JSON object string and answers at once with the result JSON string:
     * {@code ret_code}, {@code ret_msg}, {@code result_pay}, plus the order's {@code no_order} and
     * {@code money_order} when present.
     */
    public static String pay(String orderJson) {
        JSONObject order;
        try {
            order = new JSONObject(orderJson == null ? "" : orderJson);
        } catch (JSONException e) {
            order = null;
        }
        JSONObject result = new JSONObject();
        try {
            if (order != null && paid) {
                result.put("ret_code", RET_CODE_PAID);
                result.put("ret_msg", "交易成功");
                result.put("result_pay", "SUCCESS");
            } else {
                result.put("ret_code", RET_CODE_NOT_PAID);
                result.put("ret_msg", order == null ? "订单信息有误，未支付" : "支付未完成");
                result.put("result_pay", "FAILURE");
            }
            if (order != null) {
                if (order.has("no_order")) {
                    result.put("no_order", order.optString("no_order"));
                }
                if (order.has("money_order")) {
                    result.put("money_order", order.optString("money_order"));
                }
            }
        } catch (JSONException e) {
            // put with String keys and values does not throw.
        }
        return result.toString();
    }
}

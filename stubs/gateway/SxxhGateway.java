package gateway;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * 替身网关的陕西信合部分：代替陕西信合的下单、查询、退款和对账接口，只用于测试和示例。
 * 请求体为 json {"transData": "k=v&k=v", "signature": transData 的 SHA256withRSA 签名（Base64）}，按 merchId 取商户公钥验签。
 */
class SxxhGateway implements HttpHandler {

	/**
	 * 订单，key 为 merchOrderId
	 */
	private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/sxxh/".length());
		JSONObject req = new JSONObject(GatewayStub.body(ex));
		Map<String, String> trans = GatewayStub.pairs(req.optString("transData"), false);
		String answer;
		if (!GatewayStub.rsaVerify(req.optString("transData"), req.optString("signature"),
				String.valueOf(GatewayStub.key("sxxh." + trans.get("merchId") + ".publicKey")))) {
			answer = new JSONObject().put("retCode", "100004").put("retMsg", "验签失败").toString();
		} else if ("pay".equals(path)) {
			answer = pay(trans).toString();
		} else if ("download".equals(path)) {
			StringBuilder sb = new StringBuilder();
			for (Map<String, String> order : orders.values()) {
				if (order.get("merchDate").equals(trans.get("chkDate"))) {
					sb.append(order.get("merchOrderId")).append('|').append(order.get("txnAmt")).append('|')
							.append(order.get("txnSeq")).append('|').append(txnStat(order)).append('\n');
				}
			}
			answer = sb.toString();
		} else {
			Map<String, String> order = orders.get(String.valueOf(trans.get("query".equals(path) ? "merchOrderId" : "primMerchOrderId")));
			String data;
			if (order == null) {
				data = "retCode=100002&retMsg=订单不存在";
			} else if ("query".equals(path)) {
				String stat = txnStat(order);
				data = "retCode=000000&retMsg=" + ("02".equals(stat) ? "交易成功" : "订单未支付") + "&merchOrderId=" + order.get("merchOrderId")
						+ "&txnSeq=" + order.get("txnSeq") + "&txnStat=" + stat;
			} else {
				// The refund amount is not checked and the order is not marked, so a later query
				// still reports the order by PAID alone. Repeated refunds of one order, or refunds
				// of an unpaid order, all succeed, unlike on a real platform.
				data = "retCode=000000&retMsg=退款成功&merchOrderId=" + trans.get("refundMerchOrderId") + "&txnSeq="
						+ GatewayStub.nextSeq() + "&txnStat=02";
			}
			answer = new JSONObject().put("transData", data).toString();
		}
		GatewayStub.reply(ex, "application/json", answer);
	}

	private JSONObject pay(Map<String, String> trans) {
		String id = trans.get("merchOrderId");
		if (id == null || trans.get("txnAmt") == null) {
			return new JSONObject().put("retCode", "100001").put("retMsg", "缺少merchOrderId或txnAmt");
		}
		if (orders.containsKey(id)) {
			return new JSONObject().put("retCode", "100003").put("retMsg", "订单号重复");
		}
		Map<String, String> order = new HashMap<>();
		for (String k : new String[] { "merchOrderId", "txnAmt", "merchDate", "merchReserved" }) {
			order.put(k, String.valueOf(trans.get(k)));
		}
		order.put("txnSeq", GatewayStub.nextSeq());
		orders.put(id, order);
		return new JSONObject().put("retCode", "000000").put("url", "http://127.0.0.1:" + GatewayStub.PORT + "/sxxh/qr/" + order.get("txnSeq"));
	}

	/**
	 * 交易状态：01 未支付，02 已支付（只由测试代码置为已支付）
	 */
	private static String txnStat(Map<String, String> order) {
		return GatewayStub.PAID.contains(order.get("merchOrderId")) ? "02" : "01";
	}
}

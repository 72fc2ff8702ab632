package gateway;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * 替身网关的 CNPC 部分：代替 CNPC 支付平台，只用于测试和示例。
 * /cnpc/pay、/cnpc/query、/cnpc/refund、/cnpc/close 从查询串取参数，应答 json {result, data, msg}。
 */
class CnpcGateway implements HttpHandler {

	/**
	 * 各地址必需的参数
	 */
	private static final Map<String, String[]> REQUIRED = new HashMap<>();

	static {
		REQUIRED.put("pay", new String[] { "payAmount", "payItemType", "terminalCode", "orgUnitId" });
		REQUIRED.put("query", new String[] { "outTradeNo", "payItemType" });
		REQUIRED.put("refund", new String[] { "outTradeNo", "tradeNo", "refundAmount", "refundNo" });
		REQUIRED.put("close", new String[] { "outTradeNo", "payItemType" });
	}

	/**
	 * 订单，key 为平台生成的 outTradeNo
	 */
	private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/cnpc/".length());
		Map<String, String> params = GatewayStub.pairs(ex.getRequestURI().getQuery(), false);
		GatewayStub.reply(ex, "application/json", answer(path, params).toString());
	}

	private JSONObject answer(String path, Map<String, String> params) {
		JSONObject res = new JSONObject().put("result", false);
		if (!REQUIRED.containsKey(path)) {
			return res.put("msg", "不支持的接口：" + path);
		}
		for (String name : REQUIRED.get(path)) {
			if (params.get(name) == null || params.get(name).isEmpty()) {
				return res.put("msg", "缺少参数：" + name);
			}
		}
		if ("pay".equals(path)) {
			Map<String, String> order = new HashMap<>(params);
			order.put("outTradeNo", "CNPC" + GatewayStub.nextSeq());
			order.put("tradeNo", GatewayStub.nextSeq());
			orders.put(order.get("outTradeNo"), order);
			JSONObject data = new JSONObject().put("outTradeNo", order.get("outTradeNo"))
					.put("qrCodeUrl", "http://127.0.0.1:" + GatewayStub.PORT + "/cnpc/qr/" + order.get("tradeNo"));
			return res.put("result", true).put("data", data);
		}
		Map<String, String> order = orders.get(params.get("outTradeNo"));
		if (order == null) {
			return res.put("msg", "订单不存在");
		}
		if ("query".equals(path)) {
			if (order.get("state") != null || !GatewayStub.PAID.contains(order.get("outTradeNo"))) {
				return res.put("msg", order.get("state") != null ? order.get("state") : "订单未支付");
			}
			order.putIfAbsent("tradeTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			JSONObject data = new JSONObject().put("outTradeNo", order.get("outTradeNo"))
					.put("tradeAmount", order.get("payAmount")).put("tradeNo", order.get("tradeNo"))
					.put("tradeTime", order.get("tradeTime"));
			return res.put("result", true).put("data", data);
		}
		// Only tradeNo is checked here. refundAmount is never compared with payAmount, and the
		// order need not be in PAID, so refunds that a real payment platform would reject succeed
		// in this stub.
		if ("refund".equals(path)) {
			if (!order.get("tradeNo").equals(params.get("tradeNo"))) {
				return res.put("msg", "交易流水号不符");
			}
			order.put("state", "订单已退款");
		} else {
			order.put("state", "订单已关闭");
		}
		return res.put("result", true).put("msg", "成功");
	}
}

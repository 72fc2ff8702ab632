package gateway;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * 替身网关的工行部分：代替工行开放平台的二维码下单接口，只用于测试和示例。
 * 表单请求按 app_id 取商户公钥验签（地址的路径 + "?" + 按参数名排序的其他参数，SHA256withRSA），
 * 应答 {"response_biz_content": {...}, "sign": "..."}，签名针对所发 response_biz_content 的原文。
 */
class IcbcGateway implements HttpHandler {

	/**
	 * 订单，key 为 out_trade_no
	 */
	private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		// Every path under /icbc/ is handled as the same QR order call, unlike the real open
		// platform, which serves separate APIs at separate addresses. The path still matters
		// because it is part of the signed text.
		Map<String, String> params = GatewayStub.pairs(GatewayStub.body(ex), true);
		JSONObject res = new JSONObject().put("return_code", 400017).put("msg_id", String.valueOf(params.get("msg_id")));
		String publicKey = GatewayStub.key("icbc." + params.get("app_id") + ".publicKey");
		String signed = ex.getRequestURI().getPath() + "?" + GatewayStub.sortedPairs(params, "sign", true);
		if (publicKey == null || params.get("sign") == null || !GatewayStub.rsaVerify(signed, params.get("sign"), publicKey)) {
			res.put("return_msg", "签名验证失败");
		} else {
			JSONObject biz = new JSONObject(params.get("biz_content"));
			String tradeNo = biz.optString("out_trade_no");
			if (tradeNo.isEmpty() || orders.containsKey(tradeNo)) {
				res.put("return_code", 400011).put("return_msg", tradeNo.isEmpty() ? "缺少out_trade_no" : "订单号重复");
			} else {
				String seq = GatewayStub.nextSeq();
				orders.put(tradeNo, biz.put("qrcode_seq", seq));
				res.put("return_code", 0).put("return_msg", "success").put("out_trade_no", tradeNo)
						.put("qrcode", "http://127.0.0.1:" + GatewayStub.PORT + "/icbc/qr/" + seq);
			}
		}
		String content = res.toString();
		try {
			String sign = GatewayStub.rsaSign(content, GatewayStub.key("icbc.gatewayPrivateKey"));
			GatewayStub.reply(ex, "application/json", "{\"response_biz_content\":" + content + ",\"sign\":\"" + sign + "\"}");
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}

package gateway;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * 替身网关的威富通部分：代替威富通支付平台，只用于测试和示例。
 * 一个地址接收 xml 请求，按 service 下单、查询、退款、关单；请求用商户密钥（MD5）或商户公钥（RSA_1_256）验签，
 * 应答按请求的 sign_type 签名（无 sign_type 时为 MD5）。
 */
class WftGateway implements HttpHandler {

	private static final String RSA_1_256 = "RSA_1_256";

	/**
	 * 订单，key 为 out_trade_no
	 */
	private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> res = new HashMap<>();
		try {
			Map<String, String> req = parse(GatewayStub.body(ex));
			res.put("status", "0");
			res.put("mch_id", req.get("mch_id"));
			if (!signOk(req)) {
				res.put("status", "400");
				res.put("message", "签名错误");
			} else {
				answer(req, res);
			}
			if (req.get("sign_type") != null) {
				res.put("sign_type", req.get("sign_type"));
			}
			res.put("nonce_str", GatewayStub.nextSeq());
			res.put("sign", sign(res, req.get("mch_id")));
		} catch (Exception e) {
			res.put("status", "500");
			res.put("message", String.valueOf(e.getMessage()));
		}
		GatewayStub.reply(ex, "text/xml", toXml(res));
	}

	private void answer(Map<String, String> req, Map<String, String> res) {
		String service = req.get("service");
		Map<String, String> order = orders.get(String.valueOf(req.get("out_trade_no")));
		if ("pay.weixin.native".equals(service) || "pay.alipay.native".equals(service) || "pay.weixin.jspay".equals(service)) {
			if (order != null) {
				fail(res, "订单号重复");
				return;
			}
			order = new HashMap<>();
			for (String k : new String[] { "out_trade_no", "total_fee", "attach", "body", "device_info", "sub_appid", "sub_openid" }) {
				if (req.get(k) != null) {
					order.put(k, req.get(k));
				}
			}
			order.put("trade_type", service);
			order.put("transaction_id", GatewayStub.nextSeq());
			orders.put(req.get("out_trade_no"), order);
			res.put("result_code", "0");
			if ("pay.weixin.jspay".equals(service)) {
				res.put("pay_info", payInfo(req, order).toString());
			} else {
				res.put("code_url", "http://127.0.0.1:" + GatewayStub.PORT + "/wft/qr/" + order.get("transaction_id"));
			}
		} else if (order == null) {
			fail(res, service == null ? "缺少service" : "订单不存在");
		} else if ("unified.trade.query".equals(service)) {
			res.put("result_code", "0");
			res.putAll(order);
			res.put("openid", order.get("sub_openid"));
			res.remove("sub_openid");
			res.remove("state");
			res.put("fee_type", "CNY");
			res.put("trade_state", state(order));
			if ("SUCCESS".equals(res.get("trade_state"))) {
				order.putIfAbsent("time_end", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
				res.put("time_end", order.get("time_end"));
				res.put("cash_fee", order.get("total_fee"));
			}
		} else if ("unified.trade.refund".equals(service)) {
			// Any existing order is refunded here, paid or not, and refund_fee is not checked
			// against total_fee. So this stub lets through refunds that a real payment platform
			// would refuse.
			order.put("state", "REFUND");
			res.put("result_code", "0");
			res.put("out_trade_no", order.get("out_trade_no"));
			res.put("out_refund_no", req.get("out_refund_no"));
			res.put("refund_fee", req.get("refund_fee"));
			res.put("refund_id", GatewayStub.nextSeq());
		} else if ("unified.trade.close".equals(service)) {
			order.put("state", "CLOSED");
			res.put("result_code", "0");
			res.put("out_trade_no", order.get("out_trade_no"));
		} else {
			res.put("status", "400");
			res.put("message", "不支持的接口：" + service);
		}
	}

	private static String state(Map<String, String> order) {
		if (order.get("state") != null) {
			return order.get("state");
		}
		return GatewayStub.PAID.contains(order.get("out_trade_no")) ? "SUCCESS" : "NOTPAY";
	}

	private static void fail(Map<String, String> res, String msg) {
		res.put("result_code", "1");
		res.put("err_code", "FAIL");
		res.put("err_msg", msg);
	}

	/**
	 * 公众号调起支付的参数
	 */
	private JSONObject payInfo(Map<String, String> req, Map<String, String> order) {
		JSONObject info = new JSONObject();
		info.put("appId", order.get("sub_appid"));
		info.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
		info.put("nonceStr", GatewayStub.nextSeq());
		info.put("package", "prepay_id=wx" + order.get("transaction_id"));
		info.put("signType", RSA_1_256.equals(req.get("sign_type")) ? "RSA" : "MD5");
		Map<String, String> fields = new HashMap<>();
		for (String k : info.keySet()) {
			fields.put(k, info.getString(k));
		}
		info.put("paySign", GatewayStub.md5Hex(GatewayStub.sortedPairs(fields, null, false) + "&key="
				+ GatewayStub.key("wft." + req.get("mch_id") + ".secretKey")).toUpperCase());
		return info;
	}

	private static boolean signOk(Map<String, String> req) {
		String sign = req.get("sign");
		String mch = req.get("mch_id");
		if (sign == null || GatewayStub.key("wft." + mch + ".secretKey") == null) {
			return false;
		}
		if (RSA_1_256.equals(req.get("sign_type"))) {
			String publicKey = GatewayStub.key("wft." + mch + ".publicKey");
			return publicKey != null && GatewayStub.rsaVerify(GatewayStub.sortedPairs(req, "sign", false), sign, publicKey);
		}
		return sign.equals(md5(req, mch));
	}

	private static String sign(Map<String, String> res, String mch) throws Exception {
		if (RSA_1_256.equals(res.get("sign_type"))) {
			return GatewayStub.rsaSign(GatewayStub.sortedPairs(res, "sign", false), GatewayStub.key("wft.platPrivateKey"));
		}
		return md5(res, mch);
	}

	private static String md5(Map<String, String> params, String mch) {
		return GatewayStub.md5Hex(GatewayStub.sortedPairs(params, "sign", false) + "&key=" + GatewayStub.key("wft." + mch + ".secretKey")).toUpperCase();
	}

	private static Map<String, String> parse(String xml) throws IOException {
		Map<String, String> map = new HashMap<>();
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			NodeList nodes = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
					.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node n = nodes.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					map.put(n.getNodeName(), n.getTextContent());
				}
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		return map;
	}

	private static String toXml(Map<String, String> map) {
		StringBuilder sb = new StringBuilder("<xml>");
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (e.getValue() != null) {
				sb.append('<').append(e.getKey()).append("><![CDATA[").append(e.getValue()).append("]]></").append(e.getKey()).append('>');
			}
		}
		return sb.append("</xml>").toString();
	}
}

package gateway;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * 替身网关的建行部分：代替建行的退款、退款查询和对账单下载接口，只用于测试和示例。
 * 表单参数按 merId 取商户密钥验签：参数按 key 排序拼成 k=v&k=v，拼接 "&key=" + 密钥后取 MD5（小写十六进制）。
 */
class CcbGateway implements HttpHandler {

	/**
	 * 已退款的记录，key 为 qid
	 */
	private final Map<String, JSONObject> refunds = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/ccb/".length());
		Map<String, String> params = GatewayStub.pairs(GatewayStub.body(ex), true);
		if ("refundQuery".equals(path)) {
			GatewayStub.reply(ex, "text/xml", refundQuery(params));
			return;
		}
		JSONObject res = new JSONObject().put("respCode", "01");
		if (!signOk(params)) {
			res.put("respMsg", "签名错误");
		} else if ("refund".equals(path)) {
			refund(params, res);
		} else if ("download".equals(path)) {
			download(params, res);
		} else {
			res.put("respMsg", "不支持的接口：" + path);
		}
		GatewayStub.reply(ex, "application/json", res.toString());
	}

	/**
	 * Each qid can be refunded only once, but refAmount is stored without being checked against
	 * any order or paid amount. So this stub accepts refunds for unknown or unpaid trades, which a
	 * real bank platform would refuse.
	 */
	private void refund(Map<String, String> params, JSONObject res) {
		String qid = params.get("qid");
		if (qid == null || refunds.containsKey(qid)) {
			res.put("respMsg", qid == null ? "缺少qid" : "该交易已退款");
			return;
		}
		String date = params.getOrDefault("orderTime", new SimpleDateFormat("yyyyMMdd").format(new Date()));
		JSONObject record = new JSONObject().put("orderNumber", params.get("orderNumber")).put("qid", qid)
				.put("refAmount", params.get("refAmount")).put("refundDate", date.substring(0, Math.min(8, date.length())));
		refunds.put(qid, record);
		res.put("respCode", "00").put("respMsg", "退款成功").put("orderNumber", record.get("orderNumber")).put("qid", qid);
	}

	private void download(Map<String, String> params, JSONObject res) {
		String fileName = params.get("fileName");
		if (fileName == null || fileName.isEmpty()) {
			res.put("respMsg", "缺少fileName");
			return;
		}
		JSONArray records = new JSONArray();
		if ("03".equals(params.get("billType"))) {
			for (JSONObject record : refunds.values()) {
				if (record.getString("refundDate").equals(params.get("billDate"))) {
					records.put(record);
				}
			}
		}
		res.put("respCode", "00").put("respMsg", "成功").put("fileName", fileName).put("billType", params.get("billType"))
				.put("fileContent", Base64.getEncoder().encodeToString(records.toString().getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * 退款查询，应答 xml，根节点下为结果字段及签名
	 */
	private String refundQuery(Map<String, String> params) {
		Map<String, String> res = new TreeMap<>();
		JSONObject record = refunds.get(String.valueOf(params.get("qid")));
		boolean ok = signOk(params) && record != null;
		res.put("respCode", ok ? "00" : "01");
		res.put("respMsg", ok ? "退款成功" : signOk(params) ? "未查到退款" : "签名错误");
		res.put("orderNumber", String.valueOf(params.get("orderNumber")));
		res.put("qid", String.valueOf(params.get("qid")));
		res.put("signature", sign(res, params.get("merId")));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
		for (Map.Entry<String, String> e : res.entrySet()) {
			sb.append('<').append(e.getKey()).append('>').append(e.getValue()).append("</").append(e.getKey()).append('>');
		}
		return sb.append("</response>").toString();
	}

	private static boolean signOk(Map<String, String> params) {
		return GatewayStub.key("ccb." + params.get("merId") + ".signkey") != null
				&& sign(params, params.get("merId")).equals(params.get("signature"));
	}

	private static String sign(Map<String, String> params, String merId) {
		return GatewayStub.md5Hex(GatewayStub.sortedPairs(params, "signature", true) + "&key=" + GatewayStub.key("ccb." + merId + ".signkey"));
	}
}

/*
 * Places a QR-code order for branch wft through the WftQRCodePay bean, then queries it through the
 * WftOrderQuery bean using the f_out_trade_no from the order reply. Both beans come from one
 * Spring context that scans com.telvalia. Both calls read the same wft entry in config.json, so
 * the query can only run after the order has been placed.
 */
import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.telvalia.swiftpass.WftOrderQuery;
import com.telvalia.swiftpass.WftQRCodePay;

/**
 * 示例：按调用方的方式扫描 com.telvalia，向威富通（config.json 中的 wft 分公司）下扫码单并查询。
 * 先运行替身网关，见 README。
 */
public class PayExample {

	public static void main(String[] args) {
		// try-with-resources closes the context and its beans when main returns or throws.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.telvalia")) {
			JSONObject order = new JSONObject();
			order.put("f_filiale", "wft");
			order.put("pay_way", "wx");
			order.put("money", 1050);
			order.put("body", "天然气缴费");
			// attach is a nested JSON object that travels with the order and carries the branch
			// and user id.
			order.put("attach", new JSONObject().put("f_filiale", "wft").put("f_userinfo_id", "10086"));
			JSONObject pay = context.getBean(WftQRCodePay.class).getqrcode(order);
			System.out.println("下单结果：" + pay);

			JSONObject query = new JSONObject();
			query.put("f_filiale", "wft");
			// getString throws JSONException if the order reply has no f_out_trade_no, so the
			// query step never runs for such a reply.
			query.put("f_out_trade_no", pay.getString("f_out_trade_no"));
			System.out.println("查询结果：" + context.getBean(WftOrderQuery.class).query(query));
		}
	}
}

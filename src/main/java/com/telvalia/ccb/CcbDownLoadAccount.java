/*
 * Handles the bank's asynchronous notice that a statement file has been generated. When the notice
 * reports success, it builds and signs a download request and posts it. It then base64-decodes the
 * returned file content, writes it into the branch's statement directory, reads it back as JSON
 * and branches on the bill type. The branch configuration loaded at the start of
 * buildFileAsynResponse is kept in a field that getDownFileMap and writeFile read, so those
 * helpers only work once it is set. writeFile reports its outcome as an integer code, where 0
 * means the file was written.
 */
package com.telvalia.ccb;

import com.telvalia.ccb.util.HttpClientUtil;
import com.telvalia.ccb.util.Tool;
import com.telvalia.config.Config;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class CcbDownLoadAccount {
	
	/**
	 * 日志
	 */
	static Logger log = Logger.getLogger(CcbDownLoadAccount.class);
	
	/**
	 * Null until the first notification arrives; it is overwritten on every call and read by both
	 * private helpers.
	 */
	JSONObject config = null;
	/**
	 * 通知下载对账单 buildFileAsynResponse
	 */
	public synchronized void buildFileAsynResponse(JSONObject data) {
		// The per-branch configuration supplies the signing key, URLs, merchant id and storage
		// directory for every later step. It is held in a field of this shared component, so
		// notifications are handled one at a time.
		config = Config.getConfig(data.getString("f_filiale"));
		Map<String, String> map = Maps.newHashMap();
		// Parses the notification text into key/value pairs; a fileStatus of "1" is the only value
		// that leads to a download, and anything else is logged as a generation failure.
		Tool.convertRetToMap(data.toString(), map);
		if("1".equals(map.get("fileStatus"))){
			String billDate = map.get("billDate");
			String billType = map.get("billType");
			String fileName = map.get("fileName");
			log.debug("对账单异步通知：" + data.toString());
			// 生成对账单成功,发起对账单下载请求
			map = getDownFileMap(billDate, billType, fileName);
			// 签名
			map = Tool.addSign(map, config.getString("signkey"));
			log.debug("发起下载文件请求map参数集合：" + map.toString());
			// 发送http请求
			String res = HttpClientUtil.httpPost(config.getString("downloadUrl"), map, "UTF-8");
			// A blank reply from the bank ends processing silently, with nothing logged.
			if (StringUtils.isNotBlank(res)) {
				Map<String, String> responseMap = Maps.newHashMap();
				Tool.convertRetToMap(res, responseMap);
				// Only respCode "00" carries file content; any other code logs respMsg and stops.
				if ("00".equals(responseMap.get("respCode"))) {
					// 下载成功
					String respFileName = responseMap.get("fileName");
					String fileContent = responseMap.get("fileContent");
					String respBillType = responseMap.get("billType");
					log.debug(respFileName + ":对账单下载成功");
					// 将文件内容写出到文件
					byte[] base64RespByte = new Base64().decode(fileContent);
					// Only code 0 goes on to read the file. Code 1 means the file already existed,
					// 2 means the path was outside the directory or could not be opened, 3 means
					// an I/O error and 4 means the directory could not be created.
					int condition = writeFile(respFileName, base64RespByte);
					if (condition == 0) {
						// 从文件中读取对账单
						String path = new File(config.getString("accountFileUrl"), respFileName).getPath();
						JSONArray array = Tool.readFileToJSON(path);
						log.debug("从"+path +"读取的JSONArray："+array);
						if (array != null) {
							// The transaction and refund branches only log for now, and bill type
							// "01" is deliberately skipped.
							if ("02".equals(respBillType)) {
								// 交易对账单
								log.debug(respFileName + "：为交易对账单，savePayDetailToDB()");
							} else if ("03".equals(respBillType)) {
								// 退款对账单
								log.debug(respFileName + "：为退款对账单，saveRefundDetailToDB()");
							} else if ("01".equals(respBillType)) {
								// 手续费对账单（暂不处理）

							}

						}

					}

				} else {
					// 下载失败
					log.debug("对账单下载失败,respMsg=" + responseMap.get("respMsg"));
				}
			}
		}else{
			log.debug("对账单生成失败");
		}
	}

	/**
	 * 获取对账单下载map
	 * 
	 * @param billDate
	 * @param billType
	 * @param fileName
	 * @return
	 */
	private Map<String, String> getDownFileMap(String billDate, String billType, String fileName) {
		// A TreeMap keeps the request keys in sorted order before the map is handed to
		// Tool.addSign.
		Map<String, String> map = Maps.newTreeMap();
		map.put("version", "2.0");
		map.put("charset", "UTF-8");
		map.put("signMethod", "MD5");
		map.put("transCode", "F002");
		map.put("merId", config.getString("merchId"));
		map.put("billDate", billDate);
		map.put("billType", billType);
		map.put("fileType", "01");
		// A 14-digit local timestamp taken at the moment the request is built.
		map.put("transTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		map.put("fileName", fileName);
		return map;
	}
	
	/**
	 * 将文件内容写出到文件
	 * @param fileName
	 * @param bytes
	 */
	private int writeFile(String fileName, byte[] bytes) {
		String accountFileUrl = config.getString("accountFileUrl");
		// Without the trailing separator, a directory "/data/bills" plus the name "a.txt" would
		// concatenate to "/data/billsa.txt".
		if (!accountFileUrl.endsWith(File.separator)) {
			accountFileUrl += File.separator;
		}
		File dir = new File(accountFileUrl);
		try {
			File base = dir.getCanonicalFile();
			File target = new File(accountFileUrl + fileName).getCanonicalFile();
			// Canonical paths resolve ".." and links, so a name such as "../x" lands outside the
			// base and returns 2. An empty name resolves to the base itself and is rejected the
			// same way.
			if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
				log.debug(fileName + ":写出失败，原因：文件路径不在对账单目录内");
				return 2;
			}
		} catch (IOException e) {
			log.debug(fileName + ":写出失败，原因：读写错误异常..." + e.getMessage());
			e.printStackTrace();
			return 3;
		}
		if (dir.exists()) {
			File f = new File(accountFileUrl + fileName);
			// An existing file is never overwritten.
			if (f.exists()) {
				log.debug(fileName + ":写出失败，原因：文件已存在");
				return 1;
			}
		} else {
			if (!dir.mkdirs()) {
				log.debug(fileName + ":写出失败，原因：创建文件失败");
				return 4;
			}
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(accountFileUrl + fileName);
			out.write(bytes);
			out.flush();
			log.debug(fileName + ":写出成功");
			return 0;
		} catch (FileNotFoundException e) {
			log.debug(fileName + ":写出失败，原因：未找到文件");
			e.printStackTrace();
			return 2;
		} catch (IOException e) {
			log.debug(fileName + ":写出失败，原因：读写错误异常..." + e.getMessage());
			e.printStackTrace();
			return 3;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
					// A failed close throws even after a successful write, replacing the return
					// value of 0 and propagating out of buildFileAsynResponse.
					throw new RuntimeException("关闭输出流失败");
				}
			}
		}
	}

	
	
}

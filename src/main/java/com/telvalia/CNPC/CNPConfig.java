package com.telvalia.CNPC;

/**
 * @Package com.telvalia.CNPC       
 * @Description: API配置信息类
 */
public class CNPConfig {
    
    /**
     * 关闭订单请求地址
     */
    private String closeUrl;
	
    /**
     * 撤销请求地址
     */
	private String reverseUrl;
	
    /**
     * 退款请求地址
     */
	private String refundUrl;
	
	/**
     * 统一下单（获取二维码）请求地址
     */
	private String getQRUrl;
	
	/**
     * 订单查询地址
     */
	private String queryOrderUrl;

	/**
	 * 获取
	 * @return String closeUrl
	 */
	public String getCloseUrl() {
		// Every URL stays null until its setter is called; no default or check applies.
		return closeUrl;
	}

	/**
	 * 设置
	 * @param closeUrl 
	 */
	public void setCloseUrl(String closeUrl) {
		this.closeUrl = closeUrl;
	}

	/** 
	 * @Description:获取
	 * @return String reverseUrl
	 */
	public String getReverseUrl() {
		return reverseUrl;
	}

	/**
	 * @Description:设置
	 * @param reverseUrl
	 */
	public void setReverseUrl(String reverseUrl) {
		this.reverseUrl = reverseUrl;
	}

	/** 
	 * @Description:获取
	 * @return String refundUrl
	 */
	public String getRefundUrl() {
		return refundUrl;
	}

	/**
	 * @Description:设置
	 * @param refundUrl
	 */
	public void setRefundUrl(String refundUrl) {
		this.refundUrl = refundUrl;
	}

	/** 
	 * @Description:获取
	 * @return String getQRUrl
	 */
	public String getGetQRUrl() {
		// The field is named getQRUrl, so bean naming gives this odd getGetQRUrl/setGetQRUrl pair;
		// renaming either method changes the bean property name.
		return getQRUrl;
	}

	/**
	 * @Description:设置
	 * @param getQRUrl
	 */
	public void setGetQRUrl(String getQRUrl) {
		this.getQRUrl = getQRUrl;
	}

	/** 
	 * @Description:获取
	 * @return String queryOrderUrl
	 */
	public String getQueryOrderUrl() {
		return queryOrderUrl;
	}

	/**
	 * @Description:设置
	 * @param queryOrderUrl
	 */
	public void setQueryOrderUrl(String queryOrderUrl) {
		this.queryOrderUrl = queryOrderUrl;
	}

	/** 
	 * @Description:重写toString方法
	 * @return String
	 */
	@Override
	public String toString() {
		// Delegates to Object, so this prints the class name and hash code, not any of the
		// configured URLs.
		return super.toString();
	}
	
}

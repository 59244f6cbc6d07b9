/*
 * Turns the JSON reply of an order request into a WapOrderResponse, checking an RSA signature
 * before the nested order body is read. A reply whose status is not "ok" returns at once with only
 * status, error code and message filled in. Otherwise the secure mode must be RSA. The status,
 * secure mode and raw rsp_data text are then joined by SignStringBuilder and checked by
 * RsaVerifier against GlobalConfig.publicKey, and only after that is rsp_data parsed into a
 * ResponseBody.
 */
package com.brivovia.payment.sdk.entity;

import android.text.TextUtils;

import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.crypto.RsaVerifier;
import com.brivovia.payment.lib.sign.SignStringBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WapOrderResponse {

	private static String Tag = "WapOrderResponse";
	
	private String status;
	private String secure_mode;
	private String sign;
	private String errorMsg;
	private String errorCode;
	
	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	private ResponseBody rsp_data;
	
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSecure_mode() {
		return secure_mode;
	}

	public void setSecure_mode(String secure_mode) {
		this.secure_mode = secure_mode;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public ResponseBody getRsp_data() {
		return rsp_data;
	}

	public void setRsp_data(ResponseBody rsp_data) {
		this.rsp_data = rsp_data;
	}

	public static class ResponseBody{
		private String trade_id;
		private String order_time;
		private String order_amt;
		private String pay_url;
		
		
		public String getTrade_id() {
			return trade_id;
		}
		public void setTrade_id(String trade_id) {
			this.trade_id = trade_id;
		}
		public String getOrder_time() {
			return order_time;
		}
		public void setOrder_time(String order_time) {
			this.order_time = order_time;
		}
		public String getOrder_amt() {
			return order_amt;
		}
		public void setOrder_amt(String order_amt) {
			this.order_amt = order_amt;
		}
		public String getPay_url() {
			return pay_url;
		}
		public void setPay_url(String pay_url) {
			this.pay_url = pay_url;
		}
	}
	
	/**
	 * Any missing key makes org.json's getString throw JSONException to the caller; a wrong secure
	 * mode, a failed signature check or an empty body throw a plain Exception instead.
	 */
	public static WapOrderResponse parse(String rsp_str) throws JSONException,Exception{
		WapOrderResponse ret = new WapOrderResponse();
		
		JSONObject json = new JSONObject(rsp_str);
		
		String replyStatus = json.getString("status");
		//step1,判断是否是成功的类型  取status
		if(json.getString("status")==null||!replyStatus.equalsIgnoreCase("ok")){
			//服务器返回的状态不是ok，按失败处理
			Logs.d(Tag, "Order Server return error. status is not ok."+"msg:"+json.getString("error_msg"));
			// The comparison ignores case, so "OK" also counts as success; a reply such as
			// {"status":"fail","error_code":"E1","error_msg":"x"} returns here with status "fail"
			// and no rsp_data.
			ret.setStatus(replyStatus==null?"error":replyStatus);
			ret.setErrorCode(json.getString("error_code"));
			ret.setErrorMsg(json.getString("error_msg"));
			
			return ret;
		}
		//step2,校验签名 对status,secure_mode,sign不做处理,只校验和构造rsp_data
		String secure_mode = json.getString("secure_mode");
		if(!secure_mode.equalsIgnoreCase("RSA")){//约定校验加密方式
			throw new Exception("Valify SecureMode "+secure_mode+" Error");
		}
		
		String sign = json.getString("sign");
		String rsp_data = json.getString("rsp_data");
		
		Map<String,String> map = new HashMap<String,String> ();
		//使用json,获取加密签名内容         status,secure_mode,rsp_data
		map.put("status", replyStatus);
		map.put("secure_mode", secure_mode);
		// rsp_data is signed as its raw string, so the verifier must get the text exactly as
		// received; parsing and re-serialising it first could change key order or spacing and
		// break the check.
		map.put("rsp_data", rsp_data);		
		String plain = SignStringBuilder.build(map);
		Logs.d(Tag, plain);
		boolean isSuccess = RsaVerifier.verify(plain, sign,GlobalConfig.publicKey);
		if(!isSuccess){
			throw new Exception("Verify Signature Error");
		}
		ret.setStatus(json.getString("status"));
		ret.setSecure_mode(json.getString("secure_mode"));
		ret.setSign(json.getString("sign"));
		
		//step3 校验成功 构造Body对象
		String result = json.getString("rsp_data");
		if(TextUtils.isEmpty(result)){
			throw new Exception("Empty Body");
		}
		// rsp_data holds a second JSON document encoded as a string, so it is parsed again here,
		// and all four body keys are required.
		JSONObject body = new JSONObject(result);
		
		ResponseBody ret_body = new ResponseBody();
		// The body is attached before its fields are filled, but any getString failure below
		// throws, so a caller never receives a half-filled object.
		ret.setRsp_data(ret_body);

		ret_body.setTrade_id(body.getString("trade_id"));
		ret_body.setOrder_time(body.getString("order_time"));
		ret_body.setOrder_amt(body.getString("order_amt"));
		ret_body.setPay_url(body.getString("pay_url"));
		
		return ret;
	}
}

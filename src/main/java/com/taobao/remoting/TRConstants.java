/*
 * Maps result codes 0 to 5 to short texts. Any other code gets a message that contains the number,
 * so a String is returned for every input.
 */
package com.taobao.remoting;

/**
 * 结果码
 */
public class TRConstants {

	public static String getResultCodeMsg(int resultCode) {
		switch (resultCode) {
		case 0:
			return "成功";
		case 1:
			return "错误";
		case 2:
			return "超时";
		case 3:
			return "组内没有连接";
		case 4:
			return "写缓存已满";
		case 5:
			return "反序列化失败";
		default:
			return "未知结果码[" + resultCode + "]";
		}
	}
}

package com.taobao.remoting;

import java.util.List;

/**
 * 服务器管理：同一地址只创建一个服务器
 */
public interface ServerManager {

	/**
	 * @param bindIp 为空时绑定任意地址
	 * @return 出错时返回null
	 */
	Server getServer(String bindIp, int port, List<IOEventListener> listeners,
			List<RequestProcessor<?>> processors);
}

/*
 * Maps message keys to Chinese log templates that use MessageFormat placeholders ({0}, {1}, ...).
 * The templates are exposed both as a ListResourceBundle through getContents and through the
 * static getLog helper. The public constants are the keys callers pass to getLog. getLog looks the
 * key up in logBundle, which ResourceBundle.getBundle loads under this class's own name, and fills
 * the placeholders with the given arguments.
 */
package com.taobao.remoting.locale;

import java.text.MessageFormat;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * 日志输出信息国际化（参数化）
 */
public class LogResources extends ListResourceBundle
{

    /**
     * 资源文件包
     */
    private static final ResourceBundle logBundle = ResourceBundle
                                                          .getBundle(LogResources.class.getName());

    // 连接类相关日志
    /*
     * 连接创建失败
     */
    public final static String CONNECT_FAIL       = "connectFail";

    /*
     * 连接创建操作被取消
     */
    public final static String CONNECT_CANCEL     = "connectCancelled";

    /*
     * 获取连接失败
     */
    public final static String GET_CONNECT_FAIL   = "getConnectFail";

    /*
     * 关闭连接
     */
    public final static String INIT_CLOSE_CONNECTION       = "initCloseConnection";

    /**
     * Takes only the connection as {0}; unlike INIT_CLOSE_CONNECTION its template has no reason
     * slot, so a second argument passed to getLog is ignored by MessageFormat.
     */
    public final static String NON_INIT_CLOSE_CONNECTION   = "nonInitCloseConnection";

    /*
     * 请求发送失败
     */
    public final static String REQUEST_SEND_FAIL  = "requestSendFail";

    /*
     * 响应超时
     */
    public final static String RESP_TIMEOUT       = "respTimeout";

    /*
     * 响应被丢弃（由于连接关闭）
     */
    public final static String RESP_LOST_BY_CLOSED = "respLostBecauseConnectionClosed";

    /*
     * 连接上等待响应超时
     */
    public final static String CONNECTION_RESP_TIMEOUT         = "connectionRespTimeout";

    /*
     * 响应状态错误
     */
    public final static String CONNECTION_RESP_ERROR           = "connectionRespError";
    /**
     * Same text as CONNECTION_RESP_ERROR plus a fifth argument {4} for the stack trace; with fewer
     * than five arguments MessageFormat leaves the literal {4} in the output.
     */
    public final static String CONNECTION_RESP_ERROR_STACK     = "connectionRespErrorWithStack";
    /**
     * The template for this key takes one argument, the connection being closed after the write
     * timeout.
     */
    public final static String CONNECTION_WRITE_TIMEOUT        = "connectionWriteTimeoutException";

    /*
     * 连接异常
     */
    public final static String CONNECTION_EXCEPTION            = "connectionException";

    /*
     * 无效的响应接受者
     */
    public final static String NO_RESP_RECEIVER                = "noResponseReceiver";

    /*
     * 错误的序列化协议类型
     */
    public final static String INVALID_SERIALIZE               = "invalidSerializeType";

    /*
     * 连接归组计算结果空
     */
    public final static String INVALID_CONNECTION_GROUPING     = "invalidConnectionGrouping";

    /*
     * 超过最大允许读空闲时间
     */
    public final static String MAX_READ_IDLE_CLIENT            = "clientExceedsMaxReadIdle";
    /**
     * Both idle keys take the idle limit in seconds as {0}; only the text tells client side from
     * server side.
     */
    public final static String MAX_READ_IDLE_SERVER            = "serverExceedsMaxReadIdle";

    /*
     * 不能在IO线程执行callback
     */
    public final static String IO_THREAD_CANNOT_CALLBACK       = "ioThreadCannotCallback";

    /*
     * 不能在IO线程执行业务请求处理
     */
    public final static String IO_THREAD_CANNOT_DO_REQUEST     = "ioThreadCannotDoRequest";

    /*
     * 业务请求没有找到处理器
     */
    public final static String REQUEST_PROCESSOR_NOT_FOUND     = "requestProcessorNotFound";

    /*
     * 服务器启动结果
     */
    public final static String SERVER_START_SUCCESS            = "serverStartSuccess";
    /**
     * This template has no placeholder, so any arguments passed with it are ignored.
     */
    public final static String SERVER_START_FAIL               = "serverStartFail";

    /*
     * 服务器关闭结果
     */
    public final static String SERVER_STOP_SUCCESS             = "serverStopSuccess";

    /*
     * 服务器连接组为空
     */
    public final static String SERVER_EMPTY_GROUP              = "server_group_empty";

    /*
     * 重连相关日志
     */
    public final static String RECONNECT_THREAD_RUN            = "reconnectThreadStart";
    /**
     * The exit message takes no arguments, while the start message above takes the task as {0}.
     */
    public final static String RECONNECT_THREAD_EXIT           = "reconnectThreadExit";

    /**
     * Each of the four reconnect task keys below takes the task as its single {0} argument.
     */
    public final static String RECONNECT_NEW_TASK              = "reconnectNewTask";
    public final static String RECONNECT_TASK_RETRY            = "reconnectTaskRetry";
    public final static String RECONNECT_TASK_SUCCESS          = "reconnectTaskSuccess";
    public final static String RECONNECT_TASK_CANCELLED        = "reconnectTaskCancelled";

    /*
     * 连接超时扫描线程睡眠时间过长
     */
    public final static String TIMEOUTSCAN_SLEEP_TOO_LONG      = "timeoutScanSleepTooLong";
    
    /*
     * 连续多次发送ID相同的消息
     */
    public final static String DUPLICATE_MSG_ID                = "duplicateMsgId";
    
    /*
     * RequestProcessor实现不当, 多次创建Executor
     */
    public final static String INCORRECT_IMPL_REQUESTPROCESSOR = "incorrectImplRequestProcessor";
    
    /*
     * ResponseCallback实现不当, 多次创建Executor
     */
    public final static String INCORRECT_IMPL_RESPONSECALLBACK = "incorrectImplResponseCallback";

    /*
     * 资源内容
     */
    private final static Object[][] contents = {
            { CONNECT_FAIL, "连接创建失败[{0}]." },
            { CONNECT_CANCEL, "连接创建操作被取消[{0}]." },
            { GET_CONNECT_FAIL, "获取连接失败[{0}]." },
            { INIT_CLOSE_CONNECTION, "########## [init-close] 主动关闭连接[{0}]，原因:{1}" },
            { NON_INIT_CLOSE_CONNECTION, "########## [non-init-close] 被动关闭连接[{0}]" },
            { REQUEST_SEND_FAIL, "请求发送失败，失败原因[{0}], {1}." },
            { RESP_TIMEOUT, "响应超时." },
            { RESP_LOST_BY_CLOSED, "由于连接关闭, 导致请求的响应丢失." },
            { CONNECTION_RESP_TIMEOUT, "等待响应超时, 等待时间=[{0}]ms." },
            { CONNECTION_RESP_ERROR, "异常响应[{0}], {1}.\n业务请求: [{2}].\n原因: {3}" },
            { CONNECTION_RESP_ERROR_STACK, "异常响应[{0}], {1}.\n业务请求: [{2}].\n原因: {3}\n异常堆栈:\n[{4}]." },
            { CONNECTION_WRITE_TIMEOUT, "########## 出现写超时错误, 关闭连接[{0}]." },
            { CONNECTION_EXCEPTION, "连接[{0}]上出现错误[{1}]." },
            { NO_RESP_RECEIVER, "未找到响应requestId=[{0}]的消息接收者, 响应来自[{1}], 业务响应类型[{2}]." },
            { INVALID_SERIALIZE, "非法的序列化类型[{0}]." },
            { MAX_READ_IDLE_CLIENT, "读IDLE持续时间超过[{0}]s, 关闭客户端连接." },
            { MAX_READ_IDLE_SERVER, "读IDLE持续时间超过[{0}]s, 关闭服务端连接." },
            { REQUEST_PROCESSOR_NOT_FOUND, "未找到请求类[{0}]的处理器." },
            { IO_THREAD_CANNOT_CALLBACK, "不能由IO线程来回调上层业务, 回调被取消, 请求ID为[{0}]." },
            { IO_THREAD_CANNOT_DO_REQUEST, "不能由IO线程来处理请求，业务请求[ID={0}]被取消[{1}]." },
            { INVALID_CONNECTION_GROUPING, "由归组请求[{0}]计算得到的组名为NULL, 因此断开连接[{1}]." },
            { SERVER_START_SUCCESS, "服务器成功启动: {0}" },
            { SERVER_START_FAIL, "服务器启动失败" },
            { SERVER_STOP_SUCCESS, "服务器成功关闭: {0}" },
            { SERVER_EMPTY_GROUP, "组[{0}]内没有可用连接." },
            { RECONNECT_THREAD_RUN, "重连线程启动，任务[{0}]." },
            { RECONNECT_THREAD_EXIT, "重连线程退出." },
            { RECONNECT_NEW_TASK, "重连任务启动[{0}]." },
            { RECONNECT_TASK_RETRY, "重试重连任务[{0}]." },
            { RECONNECT_TASK_SUCCESS, "重连任务成功[{0}]." },
            { RECONNECT_TASK_CANCELLED, "重连任务取消[{0}]." },
            { TIMEOUTSCAN_SLEEP_TOO_LONG, "########## 响应超时扫描线程实际睡眠消耗[{0}]ms." },
            { DUPLICATE_MSG_ID, "########## 连续发送多个具有相同ID[{0}]的消息." },
            { INCORRECT_IMPL_REQUESTPROCESSOR, "########## 错误的RequestProcessor实现，多次创建Executor:[{0}]." },
            { INCORRECT_IMPL_RESPONSECALLBACK, "########## 错误的ResponseCallback实现，多次创建Executor:[{0}]." } };

    /*
     * 返回资源内容
     * 
     * @see java.util.ListResourceBundle#getContents()
     */
    protected Object[][] getContents()
    {
        // Returns the shared static array itself. ListResourceBundle builds its key lookup from it
        // on the first lookup, which only comes after static initialization. So contents is
        // already set even though logBundle is declared and created before it.
        return contents;
    }

    /**
     * 返回格式化后的日志信息
     * 
     * @param key
     *            日志消息的资源key值
     * @param args
     *            需要填入模板的参数
     * @return 消息内容
     */
    public static String getLog(String key, Object... args)
    {
        // Example: getLog(CONNECTION_RESP_TIMEOUT, 3000) finds the wait-timeout template and
        // replaces {0} with 3000 formatted by the default locale's number format, e.g. 3,000 where
        // grouping is used.
        try {
            // getString throws MissingResourceException for an unknown key and
            // NullPointerException for a null key; both land in the catch below.
            String pattern = logBundle.getString(key);
            // Templates are MessageFormat patterns, so a single quote added to a template would
            // start quoted literal text and must be doubled. Extra arguments beyond the template's
            // indices are ignored.
            return MessageFormat.format(pattern, args);
        } catch (Exception e) {
            // Failures are not rethrown, including IllegalArgumentException from a malformed
            // pattern. The stack trace goes to standard error and the caller gets a fallback
            // string holding the exception message, so a logging call does not abort the calling
            // code.
            e.printStackTrace();
            return "没有找到日志资源:" + e.getMessage();
        }
    }

}

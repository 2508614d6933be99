/*
 * Shared constants. They cover endpoint variable keys (EPVN_ and EPV_ prefixes), sender type codes
 * (SD_TYPE_), protocol packet type codes (PDST_), the text encoding and the log format for
 * exceptions. PDST codes above 127, such as 0xA1, need a (byte) cast and are stored as negative
 * bytes: 0xA1 becomes -95.
 */
package cn.melmera.alarmbox;

/**
 * 常量定义
 * 
 */
public final class Constant {

    /**
     * 内部输入源
     */
    public static final byte DT_PUBLIC_INPUT = 0;

    /**
     * 编码
     */
    public static final String ENCODE = "utf-8";

    /**
     * 字段名称列表
     */
    public static final String EPVN_FIELD_NAME_LIST = "field_name_list";

    /**
     * Key under which an endpoint stores the alarm field info map.
     */
    public static final String EPVN_ALARM_FIELD_INFO_MAP = "alarmFieldInfoMap";

    /**
     * 当前的handler名字
     */
    public static final String EPVN_CURRENT_HANDLER = "current_handler_name";

    /**
     * 活动告警列表
     */
    public static final String EPVN_ALIVE_ALARM_LIST = "alive_alarm_list";

    /**
     * 最近一次活动告警所在索引
     */
    public static final String EPVN_ALIVE_ALARM_LIST_INDEX = "alive_alarm_list_index";

    /**
     * 指定接收指定级别的告警
     */
    public static final String EPVN_REAL_TIME_ALARM = "real_time_alarm_";

    /**
     * The key and the value for readiness are the same string, ep_ready.
     */
    public static final String EPVN_EP_READY = "ep_ready";

    /**
     * Value stored under EPVN_EP_READY.
     */
    public static final String EPV_EP_READY = "ep_ready";

    /**
     * 活动告警开始时间
     */
    public static final String EPV_ALIVE_BEGIN_TIME = "ep_alive_begin_time";

    /**
     * Sender type codes are 1, 2, 3, 4, 5, 7, 8 and 16. Alarmbox builds its two Manager instances
     * with 16 and 8.
     */
    public static final byte SD_TYPE_SMS = 1;
    public static final byte SD_TYPE_EMAIL = 2;
    public static final byte SD_TYPE_ALARM_WINDOW = 4;
    public static final byte SD_TYPE_COMPLEX = 7;
    public static final byte SD_TYPE_SOCKET = 3;
    /**
     * Sender type code 5, listed after 3 rather than in numeric order.
     */
    public static final byte SD_TYPE_ALARM_UPDATE = 5;
    /**
     * 自动提问接口
     */
    public static final byte SD_TYPE_AUTO_QUESTION = 16;

    /**
     * 通知通告
     */
    public static final byte SD_TYPE_SHEET = 8;

    // 解析协议类型

    /**
     * 用户信息类型
     */
    public static final byte PDST_USER_INFO = 1;
    /**
     * 返回结果类型
     */
    public static final byte PDST_RESULT = 2;
    /**
     * 心跳包类型
     */
    public static final byte PDST_HEARTBEAT = 3;
    /**
     * 告警信息返回列表(返回alarm_id, add_time, alarm_title)
     */
    public static final byte PDST_ALARM_INFO_LIST = (byte) 0xA1;
    /**
     * 告警ID返回列表(只返回alarm_id)
     */
    public static final byte PDST_ALARM_NUM_LIST = (byte) 0xA0;
    /**
     * 请求ID列表
     */
    public static final byte PDST_REQUEST_NUM_LIST = (byte) 0x80;
    /**
     * 请求生效告警列表
     */
    public static final byte PDST_REQUEST_ALIVE_LIST = (byte) 0x81;
    /**
     * 准备就绪信息
     */
    public static final byte PDST_READY_INFO = (byte) 0x82;
    /**
     * 告警字段列表 服务端->客户端
     */
    public static final byte PDST_FIELD_INFO_LIST = (byte) 0x84;
    /**
     * 字段分段信息列表类型
     */
    public static final byte PDST_SEGMENT_INFO_LIST = (byte) 0x83;
    /**
     * 原始告警信息类型
     */
    public static final byte PDST_ORIALARM = 64;
    /**
     * 告警id列表
     */
    public static final byte PDST_ALARM_ID_LIST = 65;
    /**
     * 告警文件发送
     */
    public static final byte PDST_ALARM_FILE = 66;
    /**
     * 原始告警信息列表类型
     */
    public static final byte PDST_ORI_ALARM_LIST = 67;
    /**
     * 需要清除的通道列表
     */
    public static final byte PDST_CLEAN_FLOWNO_LIST = 68;
    /**
     * 需要清除的通道
     */
    public static final byte PDST_CLEAN_FLOWNO = 69;
    /**
     * 后台输出的错误信息格式
     */
    public static final String OUTPUT_EXCP_STR = "class:{}, msg:{}";

}

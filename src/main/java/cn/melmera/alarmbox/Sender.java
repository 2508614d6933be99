package cn.melmera.alarmbox;

/**
 * 消息sender,不同业务的消息由各自的sender发送
 */
public interface Sender
{
	/**
	 * @param server,当前的server对象(允许使用其他sender)
	 * @param sendInfo,原始消息对象
	 * @return 成功发送的消息数
	 */
	int send(Server server,SendInfo sendInfo);
	
	/**
	 * Byte code naming which kind of message this sender handles.
	 */
	byte getType();
}

/*
 * Stand-in for the client interface of the SMC gateway web service (SMS and e-mail), which this
 * machine cannot reach. See README, "Stand-ins".
 */
package cn.melmera.smc;

import java.rmi.RemoteException;

public interface SmcService {

	int deliver(String username, String password, int type, int srcId, int level, String toUser, int count,
			String content, String sendTime) throws RemoteException;

	int deliverEmail(String username, String password, int srcId, int level, String toUser, String content,
			String cc, String title, byte[] attachment, String attachmentName) throws RemoteException;
}

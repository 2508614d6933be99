/*
 * Stand-in for the work-order system's stored procedure sp_task_question_dispose, which this
 * machine lacks: stubs/h2-stubs.sql makes it an H2 alias of call(), which records each call in
 * the table stub_task_question_dispose. See README, "Stand-ins".
 */
package workorder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class TaskQuestionDispose {

	public static void call(Connection connection, String sendMan, String alarmIds, String startTime,
			String endTime) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(
				"insert into stub_task_question_dispose (send_man, alarm_ids, start_time, end_time) values (?, ?, ?, ?)")) {
			ps.setString(1, sendMan);
			ps.setString(2, alarmIds);
			ps.setString(3, startTime);
			ps.setString(4, endTime);
			ps.executeUpdate();
		}
	}
}

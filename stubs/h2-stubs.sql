-- Stand-in for the work-order system's stored procedure sp_task_question_dispose (see README, "Stand-ins"):
-- an H2 alias of workorder.TaskQuestionDispose.call that records each call.
CREATE TABLE stub_task_question_dispose (
	send_man VARCHAR2(64),
	alarm_ids VARCHAR2(4000),
	start_time VARCHAR2(19),
	end_time VARCHAR2(19)
);
CREATE ALIAS sp_task_question_dispose FOR "workorder.TaskQuestionDispose.call";

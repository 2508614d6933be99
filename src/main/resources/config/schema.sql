-- Alarmbox schema (Oracle DDL; the H2 stand-in takes it in MODE=Oracle)
CREATE SEQUENCE SEQ_MOD_ALARM START WITH 1 INCREMENT BY 1;

CREATE TABLE mod_alarm (
	alarm_id NUMBER(20) PRIMARY KEY,
	alarm_id_org VARCHAR2(64),
	alarm_id_platform VARCHAR2(64),
	alarm_disstate NUMBER(4),
	alarm_grade NUMBER(4),
	alarm_grade_org NUMBER(4),
	alarm_int_id NUMBER(10),
	alarm_state NUMBER(4) DEFAULT 0,
	alarm_text VARCHAR2(4000),
	alarm_type NUMBER(10),
	alarm_type_org NUMBER(10),
	alarm_sub_type NUMBER(10),
	cancel_man VARCHAR2(64),
	cancel_time DATE,
	city_id NUMBER(10),
	config_man VARCHAR2(64),
	config_time DATE,
	event_time DATE,
	alarm_time DATE,
	locateinfo VARCHAR2(512),
	ne_name VARCHAR2(256),
	ne_sys_id VARCHAR2(64),
	ne_type NUMBER(10),
	netype_org NUMBER(10),
	ne_level NUMBER(4),
	omcid VARCHAR2(64),
	probablecause VARCHAR2(512),
	title_text VARCHAR2(512),
	vendor VARCHAR2(64),
	scene_id NUMBER(10),
	sms_content VARCHAR2(512)
);

-- routing strategies: nesql yields rows [x, ne_sys_id, receivers]
CREATE TABLE mod_alarm_strategy (
	strategy_id NUMBER(10) PRIMARY KEY,
	city_id NUMBER(10),
	vendor VARCHAR2(64),
	omcid VARCHAR2(64),
	alarm_type NUMBER(10),
	alarm_type2 NUMBER(10),
	alarm_grade NUMBER(10),
	alarm_int_id NUMBER(10),
	ne_type NUMBER(10),
	ne_name VARCHAR2(256),
	send_mode NUMBER(10),
	rcv_user VARCHAR2(1000),
	isauto_expbase NUMBER(4),
	isvalid NUMBER(4),
	ne_level NUMBER(4),
	ne_sys_id VARCHAR2(64),
	nesql VARCHAR2(2000),
	weekend NUMBER(4),
	weektime VARCHAR2(200)
);

CREATE TABLE mod_alarm_strategyrlt (
	id NUMBER(20) PRIMARY KEY,
	alarm_id NUMBER(20),
	rcv_user VARCHAR2(64),
	send_state INTEGER DEFAULT 0,
	strategy_type INTEGER DEFAULT 0,
	send_times NUMBER(10) DEFAULT 0,
	state NUMBER(4) DEFAULT 0
);

CREATE TABLE sec_userinfo (
	loginname VARCHAR2(64) PRIMARY KEY,
	umobilecode VARCHAR2(32),
	email VARCHAR2(128)
);

-- question bank, filled from mod_alarm by the FieldMapping.xml mapping mod_msg_question
CREATE TABLE mod_msg_question (
	alarm_id NUMBER(20),
	title VARCHAR2(512),
	content VARCHAR2(4000),
	ne_name VARCHAR2(256),
	alarm_grade NUMBER(4),
	alarm_time DATE,
	create_time DATE
);

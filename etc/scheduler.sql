-- Tables of the scheduler database that DBManager reads and writes.
-- Load: mariadb bralevo < etc/scheduler.sql
CREATE TABLE IF NOT EXISTS files_tb (
	filename VARCHAR(255) NOT NULL,
	file_site VARCHAR(255) NOT NULL,
	size BIGINT
);
CREATE TABLE IF NOT EXISTS clusters_tb (
	cluster VARCHAR(255) NOT NULL PRIMARY KEY,
	no_of_errors INT NOT NULL DEFAULT 0,
	activity_rate DOUBLE NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS history_tb (
	component_id VARCHAR(64),
	filename VARCHAR(255),
	file_site VARCHAR(255),
	exec_site VARCHAR(255),
	ftt BIGINT,
	jpt BIGINT,
	used INT
);
CREATE TABLE IF NOT EXISTS bandwidth_tb (
	source VARCHAR(255) NOT NULL,
	latency DOUBLE
);
CREATE TABLE IF NOT EXISTS submission_tb (
	subtime BIGINT,
	jobno INT,
	userid VARCHAR(255),
	runner VARCHAR(255),
	compcount INT,
	jobsize INT
);
CREATE TABLE IF NOT EXISTS place_tb (
	placetime BIGINT,
	jobno INT,
	PT INT,
	coal INT,
	priority VARCHAR(32)
);
CREATE TABLE IF NOT EXISTS rundetails_tb (
	EST BIGINT,
	JLT BIGINT,
	jobno INT,
	CT INT,
	L DOUBLE,
	active_time BIGINT,
	JT INT,
	finish_time BIGINT
);
CREATE TABLE IF NOT EXISTS nodestats_tb (
	ctime BIGINT,
	cluster VARCHAR(255),
	total INT,
	used INT,
	reserved INT
);

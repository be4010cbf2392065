-- Loads on a fresh server and again on a loaded one: mariadb -uroot < src/main/resources/schema.sql
CREATE DATABASE IF NOT EXISTS endline;
USE endline;
-- Template of the line tables endline_<first 12 code characters>.
CREATE TABLE IF NOT EXISTS endline_test (
	track VARCHAR(16),
	phone VARCHAR(13),
	sensor1 VARCHAR(16),
	sensor2 VARCHAR(16),
	sensor3 VARCHAR(16),
	sensor4 VARCHAR(16),
	radio_station VARCHAR(16),
	battery VARCHAR(16),
	FLAG INT,
	time DATETIME(3)
);
-- Faulty rows, copied from the line tables with the full code as track.
CREATE TABLE IF NOT EXISTS endline_breakdown LIKE endline_test;
CREATE TABLE IF NOT EXISTS endline_HEBJHEBDYQZ0 (
	value1 VARCHAR(16),
	value2 VARCHAR(16),
	value3 VARCHAR(16),
	value4 VARCHAR(16),
	value5 VARCHAR(16),
	value6 VARCHAR(16),
	value7 VARCHAR(16),
	time DATETIME(3)
);

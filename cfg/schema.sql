-- Database, table and user named in cfg/sensorDBParser
CREATE DATABASE IF NOT EXISTS sensorparser;
CREATE TABLE IF NOT EXISTS sensorparser.sensor_data (
	id INT AUTO_INCREMENT PRIMARY KEY,
	id_wasp VARCHAR(64),
	id_secret VARCHAR(64),
	frame_type INT,
	frame_number INT,
	sensor VARCHAR(64),
	value TEXT,
	sync INT,
	raw TEXT
);
CREATE USER IF NOT EXISTS 'parser'@'localhost' IDENTIFIED BY 'parser';
GRANT ALL PRIVILEGES ON sensorparser.* TO 'parser'@'localhost';

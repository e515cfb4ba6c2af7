-- Tables of DatabaseListener. Its INSERTs give no column list, so each table has exactly these
-- five columns in this order. time is DATETIME: the nearest-time queries take its distance in
-- seconds with TIMESTAMPDIFF.
CREATE TABLE IF NOT EXISTS alarm (id VARCHAR(255), cameraID VARCHAR(255), time DATETIME, millisec INT, message TEXT);
CREATE TABLE IF NOT EXISTS event (id VARCHAR(255), componentID VARCHAR(255), time DATETIME, millisec INT, message TEXT);
CREATE TABLE IF NOT EXISTS image (id VARCHAR(255), cameraID VARCHAR(255), time DATETIME, millisec INT, path VARCHAR(1024));

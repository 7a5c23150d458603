-- Metadata schema of Perseus 5100: just the tables and columns that the programs read and write (MySQL dialect).
CREATE TABLE IF NOT EXISTS bdi_tbl_34 (      -- tasks
  bdi_attrib_560 INT PRIMARY KEY,            -- task id
  bdi_attrib_562 TEXT,                       -- task input (JSON)
  bdi_attrib_574 VARCHAR(255),
  bdi_attrib_56 VARCHAR(255),
  bdi_attrib_568 DATETIME,                   -- last update
  bdi_attrib_569 INT,                        -- status: 100 success, 25 failed
  bdi_attrib_572 TEXT,                       -- error message
  bdi_attrib_578 INT
);
CREATE TABLE IF NOT EXISTS bdi_tbl_1161 (    -- sources
  bdi_attrib_8000 INT,                       -- source id
  bdi_attrib_170 INT,                        -- platform id
  bdi_attrib_223 INT,                        -- database id
  bdi_attrib_8005 INT,                       -- table format
  bdi_attrib_8006 TEXT,                      -- dynamic file name pattern (JSON)
  bdi_attrib_8007 VARCHAR(1024)              -- static file name
);
CREATE TABLE IF NOT EXISTS bdi_tbl_1071 (    -- tables
  bdi_attrib_1100 INT,                       -- table id
  bdi_attrib_8000 INT,                       -- source id
  bdi_attrib_1767 VARCHAR(1024),
  bdi_attrib_1768 VARCHAR(1024),             -- remote folder
  bdi_attrib_1775 INT
);
CREATE TABLE IF NOT EXISTS bdi_tbl_1020 (    -- databases and their connections
  bdi_attrib_223 INT,                        -- database id
  bdi_attrib_170 INT,                        -- platform id
  bdi_attrib_224 TEXT,                       -- connection (enciphered JSON)
  bdi_attrib_248 TEXT,                       -- SFTP connection (enciphered JSON)
  bdi_attrib_242 VARCHAR(16),                -- data access type
  bdi_attrib_247 INT,                        -- batch service
  bdi_attrib_295 VARCHAR(255),
  bdi_attrib_296 VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS bdi_tbl_1018 (    -- service connections
  bdi_attrib_170 INT,
  bdi_attrib_3000 TEXT                       -- connection (enciphered JSON)
);
CREATE TABLE IF NOT EXISTS bdi_tbl_1043 (    -- file layout
  bdi_attrib_8000 INT,
  bdi_attrib_883 INT                         -- header flag
);
CREATE TABLE IF NOT EXISTS bdi_tbl_1420 (    -- lookups
  bdi_attrib_1801 VARCHAR(255),
  bdi_attrib_1802 VARCHAR(255),
  bdi_attrib_1803 INT
);
CREATE TABLE IF NOT EXISTS bdi_tbl_1430 (    -- compression and encryption of a source
  bdi_attrib_8000 INT,
  bdi_attrib_8300 INT,                       -- compression flag
  bdi_attrib_8301 INT,                       -- compression type
  bdi_attrib_8303 INT,                       -- encryption flag
  bdi_attrib_8315 INT                        -- encryption type
);
CREATE TABLE IF NOT EXISTS bdi_tbl_420 (     -- lookups of types to extensions
  bdi_attrib_1800 VARCHAR(255),
  bdi_attrib_1801 VARCHAR(255),
  bdi_attrib_1802 INT,
  bdi_attrib_1804 VARCHAR(255)               -- extension
);
CREATE TABLE IF NOT EXISTS bdi_tbl_47 (      -- staging keys
  bdi_attrib_1038 VARCHAR(255),              -- access key
  bdi_attrib_1039 VARCHAR(255),              -- secret key
  bdi_attrib_1053 VARCHAR(64)                -- region
);
CREATE TABLE IF NOT EXISTS bdi_tbl_18 (      -- staging buckets
  bdi_attrib_170 INT,
  bdi_attrib_215 VARCHAR(1024)               -- s3://bucket/
);
CREATE TABLE IF NOT EXISTS bdi_tbl_19 (
  bdi_attrib_170 INT,
  bdi_attrib_173 INT
);
CREATE TABLE IF NOT EXISTS bdi_tbl_41 (      -- platforms
  bdi_attrib_800 INT,                        -- platform id
  bdi_attrib_807 INT,                        -- batch type
  bdi_attrib_708 INT,                        -- data access type
  bdi_attrib_709 INT                         -- auto delete
);
CREATE TABLE IF NOT EXISTS bdi_tbl_71 (
  bdi_attrib_1100 INT,
  bdi_attrib_1768 VARCHAR(1024),             -- remote folder
  bdi_attrib_1702 TEXT                       -- connection (enciphered JSON)
);
CREATE TABLE IF NOT EXISTS bdiapp_task (
  task_id INT PRIMARY KEY,
  service_id INT,
  end_dt DATETIME,
  task_status INT
);

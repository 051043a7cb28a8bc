-- The settings table that PropertyUtils reads through DbConfigUtils, in the config database
-- (CONFIG_DB_*): one row a setting of an application (APP_ID). A row is read again
-- c_expire_seconds after it was loaded; 0 or less means 60 seconds.
CREATE TABLE IF NOT EXISTS tb_config (
    c_appid VARCHAR(64) NOT NULL,
    c_key VARCHAR(255) NOT NULL,
    c_value TEXT,
    c_expire_seconds INT NOT NULL DEFAULT 0,
    PRIMARY KEY (c_appid, c_key)
);

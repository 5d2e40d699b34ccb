-- The groupware tables that the alert server reads; H2 stands in for the groupware database.
CREATE TABLE IF NOT EXISTS users (
    user_id      VARCHAR(64) PRIMARY KEY,
    name         VARCHAR(100),
    name_eng     VARCHAR(100),
    deptname     VARCHAR(100),
    deptname_eng VARCHAR(100),
    posname      VARCHAR(100),
    pos_name_eng VARCHAR(100),
    email        VARCHAR(255)
);

-- the desktop client host of each signed-in user, and the user's key for click-and-view
CREATE TABLE IF NOT EXISTS user_cache_info (
    user_id     VARCHAR(64),
    client_name VARCHAR(255),
    user_key    VARCHAR(255)
);

-- which users received which mail message id
CREATE TABLE IF NOT EXISTS msg_recipients (
    msg_id  VARCHAR(255),
    user_id VARCHAR(64)
);

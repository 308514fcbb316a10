-- The table that node ids are generated from (NodeServer's id table, database `test`).
CREATE TABLE IF NOT EXISTS node_id (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    stub CHAR(1) NOT NULL UNIQUE
);

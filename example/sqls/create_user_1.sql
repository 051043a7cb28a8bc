-- version 1: the user table
CREATE TABLE t_user (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(64) NOT NULL
);
INSERT INTO t_user(name) VALUES ('alice');
